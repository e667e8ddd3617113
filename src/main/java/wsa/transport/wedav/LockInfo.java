package wsa.transport.wedav;

import java.util.Date;

/**
 * A WebDAV lock on one resource: who holds it, from where, since when and until when.
 */
public class LockInfo {

	private String path;

	private String owner;

	private String remoteAddr;

	private Date creationDate;

	/** expiry time in epoch milliseconds */
	private long expiresAt;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public long getExpiresAt() {
		return expiresAt;
	}

	public void setExpiresAt(long expiresAt) {
		this.expiresAt = expiresAt;
	}
}

package wsa.security;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

/**
 * The logged-in user kept in the session registry. Two users are equal when their user codes are
 * equal.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;

	private String userCode;

	private String userName;

	private int userType;

	private String customerCode;

	private String email;

	private String orgId;

	private String orgName;

	private String remoteAddr;

	private String localAddr;

	private Locale locale = Locale.getDefault();

	/** the login time */
	private Date lastAccessedTime;

	/** the time of the last request, never null */
	private Date lastRequest = new Date();

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public String getCustomerCode() {
		return customerCode;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public String getLocalAddr() {
		return localAddr;
	}

	public void setLocalAddr(String localAddr) {
		this.localAddr = localAddr;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Date getLastAccessedTime() {
		return lastAccessedTime;
	}

	public void setLastAccessedTime(Date lastAccessedTime) {
		this.lastAccessedTime = lastAccessedTime;
	}

	public Date getLastRequest() {
		return lastRequest;
	}

	/**
	 * Marks now as the time of the user's last request.
	 */
	public void refreshLastRequest() {
		this.lastRequest = new Date();
	}

	/**
	 * Writes all fields in a fixed order. The first three entries are a long (the last request
	 * time), an object (the user id) and a Long object (the last accessed time), the layout that
	 * JavaSerializer.deserializeAccessedTime reads.
	 */
	public void writeObjectData(ObjectOutputStream stream) throws IOException {
		stream.writeLong(lastRequest.getTime());
		stream.writeObject(userId);
		stream.writeObject(lastAccessedTime == null ? null : Long.valueOf(lastAccessedTime.getTime()));
		stream.writeObject(userCode);
		stream.writeObject(userName);
		stream.writeInt(userType);
		stream.writeObject(customerCode);
		stream.writeObject(email);
		stream.writeObject(orgId);
		stream.writeObject(orgName);
		stream.writeObject(remoteAddr);
		stream.writeObject(localAddr);
		stream.writeObject(locale);
	}

	/**
	 * Reads the fields in the order writeObjectData wrote them.
	 */
	public void readObjectData(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		lastRequest = new Date(stream.readLong());
		userId = (String) stream.readObject();
		Long accessed = (Long) stream.readObject();
		lastAccessedTime = accessed == null ? null : new Date(accessed.longValue());
		userCode = (String) stream.readObject();
		userName = (String) stream.readObject();
		userType = stream.readInt();
		customerCode = (String) stream.readObject();
		email = (String) stream.readObject();
		orgId = (String) stream.readObject();
		orgName = (String) stream.readObject();
		remoteAddr = (String) stream.readObject();
		localAddr = (String) stream.readObject();
		locale = (Locale) stream.readObject();
	}

	@Override
	public int hashCode() {
		return userCode == null ? 0 : userCode.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof User))
			return false;
		User other = (User) obj;
		if (userCode == null)
			return other.userCode == null;
		return userCode.equals(other.userCode);
	}
}

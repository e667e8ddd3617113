/*
 * Plain serializable data for one file store entry; setters accept any value, so nothing keeps
 * type within the codes 0 to 3 or size non-negative.
 */
package wsa.upload;

import java.io.Serializable;

/**
 * 文件存储中的一个条目（文件或目录），由 FileStore.listFiles 返回。
 */
public class VirtualFile implements Serializable {
	/**
	 * Serialized data is checked against this value when read back, so keep it in step with the
	 * fields.
	 */
	private static final long serialVersionUID = 1L;

	/** 所在路径（存储内的相对路径） */
	private String contextPath;
	private String name;
	/** 大小，字节 */
	private long size;
	/** 0: 文件, 1: 目录, 2: 符号链接, 3: 未知 */
	private int type;
	/** 最后修改时间，毫秒 */
	private long timestamp;

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}

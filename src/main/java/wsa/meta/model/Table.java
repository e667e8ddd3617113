/*
 * Holds per-table settings: the table name, flags for caching and audit logging, and a local cache
 * lifetime, through plain getters and setters with no checks.
 */
package wsa.meta.model;

import java.io.Serializable;

public class Table implements Serializable {
	private String tableName;
	private boolean cache;
	/**
	 * Stored exactly as given, with no range check; a new instance starts at 0.
	 */
	private int localCacheTtl; // 本地缓存的过期时间
	private boolean auditLog;

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public boolean isAuditLog() {
		return auditLog;
	}

	public void setAuditLog(boolean auditLog) {
		this.auditLog = auditLog;
	}

	public int getLocalCacheTtl() {
		return localCacheTtl;
	}

	public void setLocalCacheTtl(int localCacheTtl) {
		this.localCacheTtl = localCacheTtl;
	}

}

/*
 * Serializable description of one configured operation. It holds the namespace and operation names
 * with their descriptions, the connector, the SQL text or table name, hook and service class
 * names, method, transaction setting, forward view and scope list. Most members are plain
 * accessors, and two carry rules. addScope ignores null, creates the list on first use and sets
 * scopeable, although setScopeable can change that flag later. setForwardView adds a leading slash
 * to a non-null path.
 */
package wsa.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The class to keep the information about operation.
 *
 */
public class WSOperation implements Serializable {
	private String namespace;
	private String namespaceDesc;
	private String operation;
	private String operationDesc;
	private String connectorName;
	private String sql;
	private String tableName;
	private String beforeClass;
	private String afterClass;
	private String serviceClass;
	private boolean mainable;
	private String method;
	private boolean globable;
	private String transaction;
	private String forwardView;
	private boolean scopeable;
	/**
	 * Stays null until addScope receives a non-null scope, so getScopes may return null.
	 */
	private List<ScopeInfo> scopes;

	public void addScope(ScopeInfo scopeNo) {
		if (scopeNo == null)
			return;

		if (this.scopes == null)
			this.scopes = new ArrayList<ScopeInfo>();

		// Adding a scope marks the operation scopeable without a separate setScopeable call.
		this.scopeable = true;
		this.scopes.add(scopeNo);
	}

	public List<ScopeInfo> getScopes() {
		return this.scopes;
	}

	public String getServiceClass() {
		return serviceClass;
	}

	public void setServiceClass(String serviceClass) {
		this.serviceClass = serviceClass;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getBeforeClass() {
		return beforeClass;
	}

	public void setBeforeClass(String beforeClass) {
		this.beforeClass = beforeClass;
	}

	public String getAfterClass() {
		return afterClass;
	}

	public void setAfterClass(String afterClass) {
		this.afterClass = afterClass;
	}

	public boolean isMainable() {
		return mainable;
	}

	public void setMainable(boolean mainable) {
		this.mainable = mainable;
	}

	public boolean isGlobable() {
		return globable;
	}

	public void setGlobable(boolean globable) {
		this.globable = globable;
	}

	public void setScopeable(boolean scopeable) {
		this.scopeable = scopeable;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getTransaction() {
		return transaction;
	}

	public void setTransaction(String transaction) {
		this.transaction = transaction;
	}

	public boolean isScopeable() {
		return scopeable;
	}

	public String getConnectorName() {
		return connectorName;
	}

	public void setConnectorName(String connectorName) {
		this.connectorName = connectorName;
	}

	public String getNamespaceDesc() {
		return namespaceDesc;
	}

	public void setNamespaceDesc(String namespaceDesc) {
		this.namespaceDesc = namespaceDesc;
	}

	public String getOperationDesc() {
		return operationDesc;
	}

	public void setOperationDesc(String operationDesc) {
		this.operationDesc = operationDesc;
	}

	public String getForwardView() {
		return forwardView;
	}

	public void setForwardView(String forwardView) {
		// A view such as list.jsp is stored as /list.jsp; an empty string becomes / and null stays
		// null.
		if (forwardView != null && !forwardView.startsWith("/"))
			forwardView = "/" + forwardView;
		this.forwardView = forwardView;
	}
}

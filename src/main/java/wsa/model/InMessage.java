/*
 * Carries one client request: the namespace and operation it targets, an SQL string, a table name,
 * data-scope entries and a list of key-value rows, on top of whatever SmartObject stores. The
 * constructors pass capacity, ordering or an initial map through to SmartObject. Scope entries are
 * added one at a time to a list created on first use. clear empties the superclass state, the
 * scopes and every row, then drops both lists.
 */
package wsa.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 输入消息内容（客户端传入的内容）
 */
public class InMessage extends SmartObject {

    /** 消息所对应的命名空间，相当于SOAP消息中的命名空间 */
    protected String namespace;

    /** 消息所对应的具体的操作名称，相当于SOAP消息中的method */
    protected String operation;

    // 需要执行的sql语句
    private String sql;

    // 本次操作所涉及的tableName
    private String tableName;

    // 本次操作所涉及的范围信息
    private List<ScopeInfo> dataScopes;

    // 递交过来的多条key-value对数据
    private List<HashMap<String, Object>> data;

    public InMessage() {
    }

    /**
     * This constructor calls no sized or ordered SmartObject constructor, so the superclass's
     * no-argument constructor runs implicitly.
     */
    public InMessage(String namespace, String operation) {
	this.namespace = namespace;
	this.operation = operation;
    }

    public InMessage(String namespace, String operation, int initialCapacity) {
	super(initialCapacity);
	this.namespace = namespace;
	this.operation = operation;
    }

    public InMessage(HashMap<String, Object> map) {
	super(map);
    }

    public InMessage(boolean ordered) {
	super(ordered);
    }

    public InMessage(int initialCapacity) {
	super(initialCapacity);
    }

    public InMessage(int initialCapacity, boolean ordered) {
	super(initialCapacity, ordered);
    }

    public List<HashMap<String, Object>> getData() {
	return data;
    }

    public void setData(List<HashMap<String, Object>> data) {
	this.data = data;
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

    public List<ScopeInfo> getDataScopes() {
	return dataScopes;
    }

    /**
     * The list starts null, so getDataScopes returns null until the first call here.
     */
    public void addDataScope(ScopeInfo scopeInfo) {
	if (this.dataScopes == null) {
	    this.dataScopes = new ArrayList<ScopeInfo>();
	}
	this.dataScopes.add(scopeInfo);
    }

    /**
     * 销毁
     */
    @Override
    public void clear() {
	super.clear();
	if (dataScopes != null) {
	    dataScopes.clear();
	    dataScopes = null;
	}

	if (data != null) {
	    // Each row map is emptied before the outer list, so any other holder of these same row
	    // maps also sees them empty.
	    for (Map<String, Object> so : data) {
		so.clear();
	    }
	    data.clear();
	    data = null;
	}
    }

}

/*
 * Holds what the Java bean template needs for one column: two names derived from the column name
 * by DbNameConverter, plus a Java type and a title that the caller fills in afterwards.
 */
package tools;

import util.DbNameConverter;

/**
 * Column封装类.
 */
public class BeanInfo {
    
    private String javaType;
    private String varName;   //字段对应的javaBean属性变量名
    private String colNameToVarName;
    private String title;
    
    /**
     * Both names are fixed here; javaType and title stay null until their setters are called.
     */
    public BeanInfo(String columnName) {
        colNameToVarName = DbNameConverter.colNameToVarName(columnName);
        varName = DbNameConverter.uncapcolNameToVarName(columnName);
    }
    
    public String getJavaType() {
        return javaType;
    }

    public void setJavaType(String javaType) {
        this.javaType = javaType;
    }
    
    public String getColNameToVarName() {
        return colNameToVarName;
    }
    
    public String getVarName() {
        return varName;
    }
    
    public String getTitle() {
        return title;
    }

    
    public void setTitle(String title) {
        this.title = title;
    }

}

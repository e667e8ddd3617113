<#-- JavaGenerator: a bean for table ${tablename}. Receives packagename, importObjects (types to
     import), tablename, classname and columns (javaType, varName, colNameToVarName, title). -->
package ${packagename};
<#if importObjects?has_content>

<#list importObjects as type>
import ${type};
</#list>
</#if>

/**
 * A row of table ${tablename}.
 */
public class ${classname} implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
<#list columns as col>

    /** ${col.title} */
    private ${col.javaType} ${col.varName};
</#list>
<#list columns as col>

    public ${col.javaType} get${col.colNameToVarName}() {
        return ${col.varName};
    }

    public void set${col.colNameToVarName}(${col.javaType} ${col.varName}) {
        this.${col.varName} = ${col.varName};
    }
</#list>
}

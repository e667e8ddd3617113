<#-- TableConstantsGenerator: the table and column names of the tables with one name prefix.
     Receives packagename, classname and tables (tableName, columns: columnName, comment,
     typeCode, columnSize, decimalDigits). -->
package ${packagename};

/**
 * Table and column names as constants: one nested class a table, named as the table, holding
 * its columns, and a TABLE_NAME_NAME constant with the table's name.
 */
public final class ${classname} {

    private ${classname}() {
    }
<#list tables as table>

    public static final String ${table.tableName}_NAME = "${table.tableName}";

    public static final class ${table.tableName} {
<#list table.columns as col>
        /** ${col.comment} (java.sql.Types ${col.typeCode?c}, size ${col.columnSize?c}, scale ${col.decimalDigits?c}) */
        public static final String ${col.columnName} = "${col.columnName}";
</#list>
    }
</#list>
}

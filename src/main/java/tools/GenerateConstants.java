/*
 * Names the keys read from generator.properties, the template file names kept under the freemarker
 * directory, and related file names used by the generators.
 */
package tools;

public final class GenerateConstants {
    
    /**
     * These four values match the literal keys the generators read from the connector's properties
     * file; the user and password found there are decrypted with CipherUtils before use.
     */
    public static final String DRIVER_CLASS_PROPERTY = "driver-class";
    public static final String DRIVER_URL_PROPERTY = "driver-url";
    public static final String USER_PROPERTY = "user";
    public static final String PASSWORD_PROPERTY = "password";
    
    public static final String CONFIG_FILE = "generator.properties";
    public static final String CONFIG_PATH = "freemarker";
    public static final String JS_TEMPLATE="js.ftl";
            
    public static final String JAVA_TEMPLATE = "sql2java.ftl";
    public static final String TEMPLATE_HTML = "html.ftl";
    public static final String TEMPLATE_TABLECONSTANTS = "tableconstants.ftl";
    
    /**
     * The generators trim the values of table_name, java_file_path and package_name, and resolve
     * webapp_file_path against the working directory.
     */
    public static final String WEBAPP_BASE_PATH  = "webapp_file_path";
    public static final String JAVA_BASE_PATH = "java_file_path";
    
    public static final String PACKAGE_NAME = "package_name";
    public static final String TO_TMP_DIR = "to_tmp_dir";
    public static final String HTML_MAIN_FILE_NAME = "main.html";
    public static final String TABLE_NAME = "table_name";
    public static final String NAMESPACE = "namespace";
    public static final String WEB_CONTEXT_PATH = "web_context_path";
    
    
}

/*
 * Shared FreeMarker helpers for the table-driven generators: generate loads a template from its
 * own directory, fills it with a data map and writes the result to a file, while the small string
 * helpers turn packages into paths and change the case of a first letter.
 */
package tools;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 代码生成帮助基类
 */
public class BaseGenerator {
    
    private static Log log = LogFactory.getLog(BaseGenerator.class);
    
    public static final String WEB_INF = "WEB-INF";
    
    /**
     * Builds a fresh configuration whose template root is path; templates are read as UTF-8, and
     * the Chinese locale drives FreeMarker's number and date formatting.
     */
    public static Configuration getConfiguration(String path) throws IOException {
        Configuration cfg = new Configuration();
        //设置模板的搜索目录
        File templateDir = new File(path);
        cfg.setDirectoryForTemplateLoading(templateDir);
        cfg.setLocale(Locale.CHINA);
        cfg.setDefaultEncoding("UTF-8");
        return cfg;
    }
    
    /**
     * 通过模板生成文件fileName.
     * 
     * @param templateFileName 模板文件名
     * @param data 数据
     * @param fileName 生成的文件名
     * @throws Exception 异常
     */
    public static void generate(File templateFileName, Map<String, 
            Object> data, String fileName) throws Exception {
        File output = new File(fileName);
        generate(templateFileName, data, output);
        log.info("生成文件："+fileName);
    }
    
    public static void generate(File templateFile, Map<String, 
            Object> data, File outputFile) throws Exception {
        // A new Configuration is created on every call, rooted at the template's parent directory,
        // so the template is looked up by bare name. FileWriter uses the platform default charset
        // and overwrites any existing file, and it is closed even when processing fails.
        String path = templateFile.getParent();
        String templateFileName = templateFile.getName();
        Configuration cfg = getConfiguration(path);
        Template template = cfg.getTemplate(templateFileName);
        Writer writer = new FileWriter(outputFile);
        try {
            template.process(data, writer);
        } finally {
            writer.close();
        }
    }
    
    protected static String package2path(String packageName) {
        return packageName.replace('.', '/');
    }
    
    /**
     * Needs a non-empty string, since charAt(0) throws on ""; for example, "userName" gives
     * "UserName".
     */
    protected static String capFirst(String string) {
        String s2 = String.valueOf(string.charAt(0)).toUpperCase();
        s2 = s2 + string.substring(1);
        return s2;
    }
    
    /**
     * Same non-empty rule as capFirst; "UserName" gives "userName".
     */
    protected static String uncapFirst(String string) {
        String s2 = String.valueOf(string.charAt(0)).toLowerCase();
        s2 = s2 + string.substring(1);
        return s2;
    }
}

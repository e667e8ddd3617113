/*
 * Maps a file extension to a MIME type through a static table filled once when the class loads and
 * only read afterwards. The *_MINE constants are extension keys of that table, and
 * DEFAULT_CONTENT_TYPE is an "application/xml" value for callers that need a fallback.
 */
package wsa.util;

import java.util.HashMap;

/**
 * 响应类型finder
 */
public abstract class ContentTypeUtil {
	//加载mime mapping
	private static HashMap<String,String> mimemapping = new HashMap<String,String>();

	static{
		// Keys are lower-case extensions without the dot; "htm" and "html" share a type, as do
		// "jpg" and "jpeg".
		mimemapping.put("htm", "text/html");
		mimemapping.put("html", "text/html");
		mimemapping.put("gif", "image/gif");
		mimemapping.put("jpeg", "image/jpeg");
		mimemapping.put("jpg", "image/jpeg");
		mimemapping.put("pdf", "application/pdf");
		mimemapping.put("png", "image/png");
		mimemapping.put("txt", "text/plain");
		mimemapping.put("xml", "application/xml");
		mimemapping.put("svg", "image/svg+xml");
		mimemapping.put("xls", "application/vnd.ms-excel");
		mimemapping.put("doc", "application/vnd.ms-word");
		mimemapping.put("ppt", "application/vnd.ms-powerpoint");
		mimemapping.put("csv", "text/csv");
		mimemapping.put("wav", "audio/x-wav");
		mimemapping.put("zip", "application/zip");
		mimemapping.put("rtf", "application/rtf");
		mimemapping.put("class", "application/java");
	}
	
	/**
	 * html
	 */
	public final static String HTML_MINE = "html" ;
	/**
	 * htm
	 */
	public final static String HTM_MINE = "htm" ;
	/**
	 * MS EXCEL 文件
	 */
	public final static String XLS_MINE = "xls" ;
	/**
	 * PDF
	 */
	public final static String PDF_MINE = "pdf" ;
	/**
	 * CSV
	 */
	public final static String CSV_MINE = "csv" ;
	/**
	 * TXT
	 */
	public final static String TXT_MINE = "txt" ;
	/**
	 * RTF
	 */
	public final static String RTF_MINE = "rtf" ;
	/**
	 * xml
	 */
	public final static String XML_MINE = "xml" ;
 
	/**
	 * 默认Content-Type.application/xml.
	 */
    public final static String DEFAULT_CONTENT_TYPE = "application/xml" ;
	
	/**
	 * 根据后缀名(不带"."符, 小写)返回对应content-type, 未找到时返回null.
	 */
    public static String getContentType(String extension) {
        // Exact, case-sensitive lookup: "jpg" gives "image/jpeg", but "JPG", ".jpg" and null all
        // give null.
        return mimemapping.get(extension);
    }

}

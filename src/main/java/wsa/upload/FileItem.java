/*
 * Carries one parsed part of an upload request. Upload.parseRequest fills it for a form field or a
 * saved file, then gives every item of the same request identical ctxPath and storeFileName
 * values.
 */
package wsa.upload;

/**
 * 上传请求（multipart/form-data）中的一项：表单域或文件，由 {@link Upload#parseRequest} 生成。
 * <p>
 * 表单域：value 为其值，fileName、name、path 为 null。<br/>
 * 文件：内容已写入上传仓库中的文件 path（&lt;file.dir&gt;/&lt;upload.repository&gt;/文件名），fileName、name 为客户端文件名（不含目录），value 为 null。
 */
public class FileItem {
	/** 表单中的字段名 */
	private String fieldName;
	/** 表单域的值 */
	private String value;
	/**
	 * True for a form field and false for a file; Upload sets it on both branches, and a new item
	 * starts as false.
	 */
	private boolean formField;
	/** 客户端文件名（不含目录） */
	private String fileName;
	/** 文件名（同 fileName） */
	private String name;
	/** 上传后在文件存储中的目录（请求参数 upload_ctxpath） */
	private String ctxPath;
	/** 上传后在文件存储中的文件名（请求参数 upload_storefilename），为空时使用 fileName */
	private String storeFileName;
	/** 大小，字节 */
	private long size;
	/** 文件内容所在文件（上传仓库中）的绝对路径 */
	private String path;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isFormField() {
		return formField;
	}

	public void setFormField(boolean formField) {
		this.formField = formField;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCtxPath() {
		return ctxPath;
	}

	public void setCtxPath(String ctxPath) {
		this.ctxPath = ctxPath;
	}

	public String getStoreFileName() {
		return storeFileName;
	}

	public void setStoreFileName(String storeFileName) {
		this.storeFileName = storeFileName;
	}

	/**
	 * For a form field Upload stores the part size in bytes; for a file, the length of the copy
	 * saved on disk.
	 */
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}

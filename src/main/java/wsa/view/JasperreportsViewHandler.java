/*
 * Fills a compiled JasperReports report from the result set in the message context and returns it
 * in the requested format. The report file is looked for under the web application root, then
 * under the configured upload repository. It is loaded only after a canonical-path check shows it
 * lies inside the chosen folder. The output is buffered in memory so its length can be sent as
 * Content-Length before the bytes are written.
 */
package wsa.view;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;

import message.Messages;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.engine.util.JRLoader;

import util.TripleValues;

import wsa.connector.ConnectorException;
import wsa.context.MessageContext;
import wsa.model.DownloadInMessage;
import wsa.util.ContentTypeUtil;

/**
 * <p>A class that handles jasperreports views. A compiled report is filled
 * from the result set in the message context and exported in the requested
 * format.</p>
 */
public class JasperreportsViewHandler {

	/**
	 * Only the starting capacity of the output buffer; it grows as the exported report needs.
	 */
	private static final int OUTPUT_BYTE_ARRAY_INITIAL_SIZE = 4096;

	/**
	 * Fills the report and writes the exported output to the response. When
	 * subreports are given, the current connection is passed to the report.
	 * 
	 * @param msgContext
	 * @throws ConnectorException
	 */
	public void viewReport(MessageContext msgContext) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();

		DownloadInMessage dim = (DownloadInMessage) msgContext.getInMsg();
		String fileName = dim.getFileName();
		String exportType = dim.getExportType();
		String downloadType = dim.getDownloadType();
		HttpServletResponse res = (HttpServletResponse) msgContext.getAttribute("HTTP_RESPONSE");

		if ("attachment".equals(downloadType)) {
			res.setContentType("");
			StringBuilder buf = new StringBuilder(40);
			buf.append("attachment; filename=");
			// The attachment name is the current time in milliseconds plus the export type; the
			// requested file name is used only to find the report.
			buf.append(System.currentTimeMillis());
			buf.append(".");
			buf.append(exportType);

			res.setHeader("Content-Disposition", buf.toString());
		} else {
			res.setContentType(ContentTypeUtil.getContentType(exportType));
		}
		msgContext.removeAttribute("HTTP_RESPONSE");

		ServletContext scx = (ServletContext) msgContext.getAttribute("SERVLET_CONTEXT");
		File realPath = new File(scx.getRealPath("/"));

		// reportBase tracks the folder the file was actually resolved against, so the containment
		// check compares it with the right base.
		File reportBase = realPath;
		File file = new File(realPath, fileName);
		if (!file.exists()) {
			String repository = Messages.getInstance().getProperty("upload.repository");
			File repos = new File(repository);
			reportBase = repos;
			file = new File(repos, fileName);
		}

		// recover params from the message
		Map<String, Object> params = new HashMap<String, Object>();
		List<TripleValues> pms = dim.getParams();
		if (pms != null) {
			Iterator<TripleValues> it = pms.iterator();
			while (it.hasNext()) {
				TripleValues lv = it.next();
				// Each parameter's first element is the name and its third the value; a repeated
				// name keeps the last value.
				params.put(lv.getOne(), lv.getThree());
			}
		}

		// Marked written before any failure can occur, so even an error writes no envelope after
		// the headers already set.
		msgContext.setResponseWritten(true);
		Statement stmt = null;
		ResultSet rs = null;
		try {
			JasperReport jreport = null;
			// Only a name ending in ".jasper" is loaded as a compiled report.
			if (fileName.endsWith(".jasper")) {
				if (!isInsideFolder(reportBase, file)) {
					throw new IOException("Report file is outside of its folder: " + fileName);
				}
				jreport = (JasperReport) JRLoader.loadObject(file);
			}

			Map<String, String> subs = dim.getSubreports();
			if (subs != null) {
				params.putAll(subs);
				// Set after the subreport entries, so it wins if a subreport entry has the same
				// name.
				params.put("REPORT_CONNECTION", conn);
			}

			rs = (ResultSet) msgContext.getAttribute("rowset_out_param");
			if (rs != null) {
				stmt = rs.getStatement();
			}
			JRResultSetDataSource jrmap = new JRResultSetDataSource(rs);

			JasperPrint jasperPrint = JasperFillManager.fillReport(jreport, params, jrmap);
			JRAbstractExporter exporter = null;

			if ("pdf".equals(exportType)) {
				exporter = new JRPdfExporter();
			} else if ("htm".equals(exportType) || "html".equals(exportType)) {
				exporter = new JRHtmlExporter();
				// Image links in the HTML output are built from this relative URI.
				exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "image?images=");
			} else if ("xls".equals(exportType)) {
				exporter = new JRXlsExporter();
			} else if ("rtf".equals(exportType)) {
				exporter = new JRRtfExporter();
			} else if ("csv".equals(exportType)) {
				exporter = new JRCsvExporter();
			} else if ("txt".equals(exportType)) {
				exporter = new JRTextExporter();
			} else if ("xml".equals(exportType)) {
				exporter = new JRXmlExporter();
			} else {
				throw new JRException("Unsupported export type: " + exportType);
			}
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(OUTPUT_BYTE_ARRAY_INITIAL_SIZE);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, baos);
			exporter.exportReport();

			// The whole export is in the buffer at this point, so its exact size is known before
			// the body is sent.
			res.setContentLength(baos.size());
			baos.writeTo(res.getOutputStream());
			baos.close();
			baos = null;
		} catch (JRException e) {
			e.printStackTrace();
			throw new ConnectorException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectorException(e);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ConnectorException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(stmt);
		}
	}

	/**
	 * Canonical paths resolve ".." and links before comparing, e.g. /app/../etc/x becomes /etc/x
	 * and fails for base /app. The added separator stops /app2/x from passing as inside /app, and
	 * the base folder itself does not count as inside.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

}

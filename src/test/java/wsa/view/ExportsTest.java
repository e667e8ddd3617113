/*
 * Sends each export as one service call and reads the bytes back, with jxl for workbooks and
 * PdfTextExtractor for PDFs, so the checks see cell contents, formats and page text. One USER1
 * browser is shared by all tests, and the app runs on a temporary copy of the web root, which stop
 * removes entirely.
 */
package wsa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;
import message.Messages;
import net.sf.jasperreports.engine.JasperCompileManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import support.Browser;
import support.WebApp;
import wsa.view.jasperreports.AbstractDataFactory;

/**
 * Excel and JasperReports exports as a logged-in USER1 sends them: a Select with export="1" and an
 * Exporter in one Transation, and the PDF controller with a data factory. The report is compiled
 * here from items.jrxml into a temporary upload.repository (for the Exporter) and into a copy of
 * the web root as demo/jasperreports/items.jasper (for the controller).
 */
public class ExportsTest {
	private static final Browser b = new Browser();
	private static Path tmp;

	/** The data factory the controller is named: the demo items of the STATUS parameter. */
	public static class Items extends AbstractDataFactory {
		public Collection<Object> getBeanCollection(Map<String, Object> params) throws Exception {
			// The connection comes from the caller's parameter map under JDBC_CONNECTION_KEY and
			// is not closed here; only the statement is closed.
			PreparedStatement st = ((Connection) params.get(JDBC_CONNECTION_KEY))
					.prepareStatement("select item_name, qty from demo_item where status = ? order by item_id");
			// STATUS must arrive as an Integer, which the request declares through its type
			// element.
			st.setInt(1, (Integer) params.get("STATUS"));
			ResultSet rs = st.executeQuery();
			List<Object> rows = new ArrayList<Object>();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				// SUFFIX is appended after a slash: alpha with SUFFIX x becomes alpha/x. Seeing
				// that in the PDF shows that both parameters reached the factory.
				row.put("ITEM_NAME", rs.getString(1) + "/" + params.get("SUFFIX"));
				row.put("QTY", rs.getBigDecimal(2));
				rows.add(row);
			}
			st.close();
			return rows;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		tmp = Files.createTempDirectory("exports");
		Path src = Paths.get("src/main/webapp"), web = tmp.resolve("web"), repo = Files.createDirectory(tmp.resolve("repo"));
		try (Stream<Path> s = Files.walk(src)) {
			// Files.walk yields each parent before its children, so every directory is created, as
			// an empty copy, before the files under it are copied.
			for (Path p : (Iterable<Path>) s::iterator)
				Files.copy(p, web.resolve(src.relativize(p).toString()));
		}
		String jasper = repo.resolve("items.jasper").toString();
		// items.jrxml is read from the test classpath, next to this class.
		JasperCompileManager.compileReportToFile(Paths.get(ExportsTest.class.getResource("items.jrxml").toURI()).toString(), jasper);
		Files.copy(Paths.get(jasper), Files.createDirectories(web.resolve("demo/jasperreports")).resolve("items.jasper"));
		// Set before the app starts, so that the Exporter finds items.jasper in the repository
		// folder.
		Messages.getInstance().getProperties().setProperty("upload.repository", repo.toString());
		WebApp.start(web.toString());
		b.login("USER1", "user@123");
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
		try (Stream<Path> s = Files.walk(tmp)) {
			// Reverse order puts children before their parents, so each directory is empty by the
			// time it is deleted.
			for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(p);
		}
	}

	/** A Select of op (namespace demo) with export="1", then the exporter with its attributes and body. */
	private static Browser.Response export(String op, String query, String exporter, String attrs, String body) throws Exception {
		// The Select, with export="1", and the exporter travel in one Transation. Rows are ordered
		// descending by STOCK_ID for stock and by ITEM_ID for anything else.
		return b.call("demo", op, "<Transation attrs=\"PROPAGATION_REQUIRED\"><" + op + " xmlns=\"demo\" type=\"Select\"><Select export=\"1\">"
				+ "<query>" + query + "</query><order><" + (op.equals("stock") ? "STOCK_ID" : "ITEM_ID") + " asc=\"false\"/></order></Select></" + op + ">"
				+ "<" + exporter + " xmlns=\"frameworks\" type=\"Exporter\"><Exporter " + attrs + ">" + body + "</Exporter></" + exporter + "></Transation>");
	}

	private static Browser.Response xls(String query, String rows) throws Exception {
		// In the metadata, code and id decode a column through a code list (ITEM through the rows
		// given in the body), and format sets the number or date pattern of the cell.
		return export("stock", query, "exportFile", "fileName=\"stock\" exportType=\"xls\" downloadType=\"attachment\"",
				"<metadata><STOCK_ID title=\"Stock\" style=\"width:90px\"/><ITEM_ID title=\"Item\" code=\"ITEM\" style=\"\"/>"
						+ "<ORG_NAME title=\"Org\" code=\"ORG_COLLECTION\" id=\"ORG_ID\" style=\"\"/>"
						+ "<KEEPER_NAME title=\"Keeper\" code=\"USER_COLLECTION\" id=\"KEEPER_ID\" style=\"\"/>"
						+ "<STATUS_NAME title=\"Status\" code=\"ITEM_STATUS\" id=\"STATUS\" style=\"text-align:center\"/>"
						+ "<QTY title=\"Qty\" style=\"text-align:right\"/><AMOUNT title=\"Amount\" format=\"#,##0.000\" style=\"\"/>"
						+ "<CHECK_DATE title=\"Checked\" format=\"yyyy/MM/dd\" style=\"\"/></metadata>"
						+ rows);
	}

	private static List<String> row(Sheet sheet, int r) {
		List<String> found = new ArrayList<String>();
		// Cells are read as displayed text, so numbers appear formatted, for example 1,234.500.
		for (Cell c : sheet.getRow(r))
			found.add(c.getContents());
		return found;
	}

	private static List<List<String>> rows(Sheet sheet) {
		List<List<String>> found = new ArrayList<List<String>>();
		for (int r = 0; r < sheet.getRows(); r++)
			found.add(row(sheet, r));
		return found;
	}

	@Test
	public void selectAndExporterGiveAnXlsWithDecodedColumns() throws Exception {
		Browser.Response r = xls("", "<rows code=\"ITEM\"><row><id>1001</id><name>alpha</name></row><row><id>1002</id><name>beta</name></row></rows>");
		assertEquals("attachment; filename=stock.xls", r.disposition);
		// nothing follows the workbook: the service envelope is not written behind it
		assertFalse(new String(r.bytes, "ISO-8859-1").contains("Envelope"));
		Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(r.bytes)).getSheet(0);
		assertEquals(3, sheet.getRows());
		assertEquals(Arrays.asList("Stock", "Item", "Org", "Keeper", "Status", "Qty", "Amount", "Checked"), row(sheet, 0));
		assertEquals(Arrays.asList("S1", "alpha", "Head office", "Administrator", "Open", "10", "1,234.500", "2024/03/01"), row(sheet, 1));
		assertEquals(Arrays.asList("S2", "beta", "Branch", "User One", "Closed", "20", "0.125", "2024/03/02"), row(sheet, 2));
		// Column 6, Amount, stays numeric in the sheet; the format string changes only how it is
		// shown.
		assertEquals(CellType.NUMBER, sheet.getCell(6, 1).getType());
		assertEquals("#,##0.000", sheet.getCell(6, 1).getCellFormat().getFormat().getFormatString());
	}

	@Test
	public void selectAndReportGiveEachExportType() throws Exception {
		String query = "<ITEM_ID co=\"like\" type=\"string\"><vl>100%</vl></ITEM_ID>";
		String param = "<param><TITLE type=\"String\">Item list</TITLE></param>";
		// For each exportType, the output must hold the title parameter and the rows alpha and
		// gamma, both matched by the like condition 100%.
		for (String type : new String[] { "pdf", "html", "xls", "rtf", "csv", "txt", "xml" }) {
			Browser.Response r = export("list", query, "viewReport", "fileName=\"items.jasper\" exportType=\"" + type + "\"", param);
			String text;
			if (type.equals("pdf"))
				text = new PdfTextExtractor(new PdfReader(r.bytes)).getTextFromPage(1);
			else if (type.equals("xls"))
				text = rows(Workbook.getWorkbook(new ByteArrayInputStream(r.bytes)).getSheet(0)).toString();
			else
				text = r.text();
			assertTrue(type + ": " + text, text.contains("Item list") && text.contains("alpha") && text.contains("gamma"));
			// Reading the raw bytes as text is enough to see that no envelope follows the output,
			// even for binary types.
			assertFalse(type, r.text().contains("Envelope"));
		}
	}

	@Test
	public void pdfControllerFillsTheReportFromTheDataFactory() throws Exception {
		String params = "<params><param><name>STATUS</name><type>Integer</type><value>1</value></param>"
				+ "<param><name>SUFFIX</name><value>x</value></param><param><name>TITLE</name><value>Open items</value></param></params>";
		// module and jasper locate demo/jasperreports/items.jasper in the copied web root.
		// factoryClass is the nested Items class by its binary name, joined with $. params is
		// URL-encoded XML of names, types and values.
		Browser.Response r = b.get("/jasperreports/pdf?module=demo&jasper=items&factoryClass=" + Items.class.getName() + "&params="
				+ URLEncoder.encode(params, "UTF-8"));
		assertEquals(r.text(), 200, r.status);
		assertEquals("application/pdf", r.contentType);
		String text = new PdfTextExtractor(new PdfReader(r.bytes)).getTextFromPage(1);
		// STATUS 1 selects alpha and beta but not gamma.
		assertTrue(text, text.contains("Open items") && text.contains("alpha/x") && text.contains("beta/x") && !text.contains("gamma"));
	}

	@Test
	public void aQueryWithoutRowsGivesTitlesOnlyOrAnEmptyPage() throws Exception {
		String none = "<STOCK_ID co=\"eq\" type=\"string\"><vl>none</vl></STOCK_ID>";
		// With no matching rows, the sheet keeps only its title row.
		assertEquals(1, Workbook.getWorkbook(new ByteArrayInputStream(xls(none, "").bytes)).getSheet(0).getRows());
		Browser.Response r = export("list", none.replace("STOCK_ID", "ITEM_ID"), "viewReport", "fileName=\"items.jasper\" exportType=\"pdf\"", "");
		PdfReader pdf = new PdfReader(r.bytes);
		assertEquals(1, pdf.getNumberOfPages());
		// The PDF still has one page, with no text on it.
		assertEquals("", new PdfTextExtractor(pdf).getTextFromPage(1).trim());
	}

	@Test
	public void reportsOutsideTheirFolderAreRefused() throws Exception {
		// ../repo/items.jasper exists, seen from the web root and from demo/jasperreports/../../, but outside them
		String r = export("list", "", "viewReport", "fileName=\"../repo/items.jasper\" exportType=\"pdf\"", "").text();
		assertTrue(r, r.contains("<Fault>") && r.contains("Report file is outside of its folder"));
		// Three parent steps from demo/jasperreports lead out of the web root to the repository.
		// The controller refuses them with a ServletException and status 500.
		Browser.Response pdf = b.get("/jasperreports/pdf?module=demo&jasper=../../../repo/items&params=%3Cp/%3E");
		assertEquals(500, pdf.status);
		assertTrue(pdf.text().contains("javax.servlet.ServletException"));
	}
}

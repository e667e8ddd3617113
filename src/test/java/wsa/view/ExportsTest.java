package wsa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Browser;
import support.WebApp;

/**
 * Excel exports as a logged-in USER1 sends them: a Select with export="1" and an Exporter in one
 * Transation.
 */
public class ExportsTest {
	private static final Browser b = new Browser();

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		b.login("USER1", "user@123");
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	/** A Select of op (namespace demo) with export="1", then the exporter with its attributes and body. */
	private static Browser.Response export(String op, String query, String exporter, String attrs, String body) throws Exception {
		return b.call("demo", op, "<Transation attrs=\"PROPAGATION_REQUIRED\"><" + op + " xmlns=\"demo\" type=\"Select\"><Select export=\"1\">"
				+ "<query>" + query + "</query><order><" + (op.equals("stock") ? "STOCK_ID" : "ITEM_ID") + " asc=\"false\"/></order></Select></" + op + ">"
				+ "<" + exporter + " xmlns=\"frameworks\" type=\"Exporter\"><Exporter " + attrs + ">" + body + "</Exporter></" + exporter + "></Transation>");
	}

	private static Browser.Response xls(String query, String rows) throws Exception {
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
		for (Cell c : sheet.getRow(r))
			found.add(c.getContents());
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
		assertEquals(CellType.NUMBER, sheet.getCell(6, 1).getType());
		assertEquals("#,##0.000", sheet.getCell(6, 1).getCellFormat().getFormat().getFormatString());
		// without <rows> only the server decodes: ITEM_ID keeps its value
		sheet = Workbook.getWorkbook(new ByteArrayInputStream(xls("", "").bytes)).getSheet(0);
		assertEquals(Arrays.asList("S1", "1001", "Head office", "Administrator", "Open", "10", "1,234.500", "2024/03/01"), row(sheet, 1));
	}

	@Test
	public void aQueryWithoutRowsGivesTitlesOnly() throws Exception {
		String none = "<STOCK_ID co=\"eq\" type=\"string\"><vl>none</vl></STOCK_ID>";
		assertEquals(1, Workbook.getWorkbook(new ByteArrayInputStream(xls(none, "").bytes)).getSheet(0).getRows());
	}
}

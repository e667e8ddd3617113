/*
 * Runs WhereClauseParser.main with System.err captured in a UTF-8 buffer, and checks that it
 * prints an English and a Chinese clause, each broken into lines after its connectors.
 */
package wsa.wf.def;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class WhereClauseParserTest {

	@Test
	public void mainPrintsTheSplitOfItsTwoConditions() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true, "UTF-8"));
		try {
			WhereClauseParser.main(new String[0]);
		} finally {
			// This runs in finally, so a main that throws still gives System.err back to later
			// tests.
			System.setErr(err);
		}
		// Uses the platform's separator, so the expected text matches the printed line breaks on
		// any OS.
		String n = System.lineSeparator();
		assertEquals(" (path_id = 1 or" + n + " path_id = 3) and" + n + " (source_id=1) and" + n + " dest_id = 2" + n
				+ "(路径 等于 王 或者" + n + " 路径 等于 李) 并且" + n + " (源序号 等于 节点1) 并且" + n + " 终序号 等于 节点2" + n, out.toString("UTF-8"));
	}
}

/*
 * Streams a query result to the HTTP response as a JXL .xls workbook, shaped by the column
 * metadata in a DownloadInMessage. The method first sets either a download header or a content
 * type, then takes the response out of the context and marks it written. For "xls" only, it writes
 * one title cell per metadata entry, reading width and alignment from that entry's style string.
 * It then copies up to 10000 result-set rows into maps, adding decoded names for id columns. Last,
 * it writes each cell with a number, date or text format, and adds a red warning row when rows
 * were cut off.
 */
package wsa.view;

import java.io.IOException;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jdbc.JdbcUtils;

import jxl.SheetSettings;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import util.LabelValue;
import util.StringUtils;

import wsa.connector.ConnectorException;
import wsa.context.MessageContext;
import wsa.decode.DecodeManager;
import wsa.model.DownloadInMessage;
import wsa.model.ExportMetaData;
import wsa.util.ContentTypeUtil;

/**
 * <p>A class that handles export view. It uses JXL library to create .xls
 * Excel file.</p>
 */
public class ExportViewHandler {

	/**
	 * Attribute key for the title row height in points; without it the height is 22.
	 */
	private static final String TABLE_HEADER_HEIGHT = "headerHeight";

	/**
	 * Writes the result set held in the message context to the response as an
	 * .xls workbook, at most 10000 rows.
	 * 
	 * @param msgContext
	 * @throws ConnectorException
	 */
	public void exportFile(MessageContext msgContext) throws ConnectorException {

		DownloadInMessage dim = (DownloadInMessage) msgContext.getInMsg();
		String exportType = dim.getExportType();
		String downloadType = dim.getDownloadType();

		String fileName = dim.getFileName();
		// A null or blank name falls back to the current time in milliseconds, so the download
		// still has a file name.
		if (fileName == null || (fileName = fileName.trim()).length() == 0) {
			fileName = String.valueOf(System.currentTimeMillis());
		}

		String headerHeight = dim.getAttribute(TABLE_HEADER_HEIGHT);
		int head_height = 22;
		if (headerHeight != null) {
			// A non-numeric attribute throws NumberFormatException here, before the response is
			// touched and outside the try block, so it is not wrapped in ConnectorException.
			head_height = Integer.parseInt(headerHeight);
		}

		List<ExportMetaData> mds = dim.getMetadatas();
		Map<String, List<LabelValue>> rows = dim.getRows();
		HttpServletResponse res = (HttpServletResponse) msgContext.getAttribute("HTTP_RESPONSE");

		if ("attachment".equals(downloadType)) {
			res.setContentType("");

			StringBuilder buf = new StringBuilder(40);
			buf.append("attachment; filename=");
			// A name for which StringUtils.hasChinese is true goes through
			// StringUtils.gbkToIso8859 before it is put into the Content-Disposition header.
			if (StringUtils.hasChinese(fileName)) {
				buf.append(StringUtils.gbkToIso8859(fileName));
			} else {
				buf.append(fileName);
			}
			buf.append(".");
			buf.append(exportType);

			res.setHeader("Content-Disposition", buf.toString());
		} else {
			res.setContentType(ContentTypeUtil.getContentType(exportType));
		}
		// The response is marked written before the workbook is built, so no envelope follows it,
		// also for export types that get no body; a failure still answers with a fault.
		msgContext.removeAttribute("HTTP_RESPONSE");
		msgContext.setResponseWritten(true);

		Statement stmt = null;
		ResultSet rs = (ResultSet) msgContext.getAttribute("rowset_out_param");

		if (exportType.equals("xls")) {
			try {
				// The statement is kept only so the finally block can close it together with the
				// result set.
				if (rs != null)
					stmt = rs.getStatement();
				WritableWorkbook wb = Workbook.createWorkbook(res.getOutputStream());
				WritableSheet s1 = wb.createSheet("Sheet 1", 0);
				SheetSettings settings = s1.getSettings();
				settings.setHorizontalCentre(true);
				settings.setVerticalCentre(true);
				// Freezes the title row so it stays visible while scrolling, and row 0 repeats as
				// the print title on each printed page.
				settings.setVerticalFreeze(1);
				settings.setFitHeight(2);
				settings.setPrintTitlesRow(0, 0);

				WritableCellFormat wcftitle = new WritableCellFormat();
				wcftitle.setAlignment(Alignment.CENTRE);

				// Title cells use a bold 13-point font named 黑体 on a grey background; body cells
				// use the 11-point font named 宋体 created below.
				WritableFont bold = new WritableFont(WritableFont.createFont("黑体"), 13, WritableFont.BOLD);
				wcftitle.setFont(bold);
				wcftitle.setBorder(Border.ALL, BorderLineStyle.THIN);
				wcftitle.setBackground(Colour.GRAY_25);
				wcftitle.setWrap(true);

				// JXL row heights are in twentieths of a point, so the default 22 becomes 440.
				s1.setRowView(0, head_height * 20);
				WritableFont font11 = new WritableFont(WritableFont.createFont("宋体"), 11, WritableFont.NO_BOLD);
				WritableCellFormat wcftextl = new WritableCellFormat();
				wcftextl.setWrap(true);
				wcftextl.setFont(font11);
				wcftextl.setBorder(Border.ALL, BorderLineStyle.THIN);

				// These formats are built only when a cell first needs them, and then reused for
				// every later cell of the sheet.
				WritableCellFormat wcftextc = null;
				WritableCellFormat wcftextr = null;
				WritableCellFormat wcfnumc = null;
				WritableCellFormat wcfnumr = null;

				// The lists cols and aligns are both indexed by column number in metadata order,
				// while the maps formats (format text) and map (code) are keyed by field name.
				List<String> cols = new ArrayList<String>();
				List<String> aligns = new ArrayList<String>();
				Map<String, String> formats = new HashMap<String, String>();
				Map<String, String> map = new HashMap<String, String>();
				Map<String, LabelValue> decodemap = null;
				Map<String, WritableCellFormat> numformats = new HashMap<String, WritableCellFormat>();

				String[] tmps = null;
				Iterator<ExportMetaData> it = mds.iterator();
				int colnum = 0;
				Label l = null;

				String width = null;
				String align = null;
				while (it.hasNext()) {
					ExportMetaData md = it.next();
					String colname = md.getFieldName();
					String title = md.getTitle();
					String code = md.getCode();
					String idfldName = md.getIdFieldName();
					String style = md.getStyle();
					String format = md.getFormat();
					if (format != null) {
						format = format.trim();
						if (format.length() > 0) {
							formats.put(colname, format);
						}
					}

					if (idfldName != null) {
						if (decodemap == null) {
							decodemap = new HashMap<String, LabelValue>();
						}
						// Maps a result-set column holding an id to a pair of (dictionary code,
						// display field), so each row can get a readable name under the display
						// field.
						decodemap.put(idfldName, new LabelValue(code, colname));
					}

					map.put(colname, code);
					cols.add(colname);

					// Parses entries such as "width:100px;text-align:center"; width keeps the text
					// before any "p", and a "%" becomes "0", so "50%" is read as 500.
					tmps = style.split("[;]");
					for (int i = 0; i < tmps.length; i++) {
						String tmp = tmps[i];
						if (tmp != null) {
							tmp = tmp.trim().toLowerCase();
							if (tmp.startsWith("width")) {
								int ind = tmp.indexOf(":");
								if (ind != -1) {
									width = tmp.substring(ind + 1);
									int indx = width.indexOf("p");
									if (indx != -1) {
										width = width.substring(0, indx);
									}
									width = width.replace("%", "0");
								}
							} else if (tmp.startsWith("text-align")) {
								int ind = tmp.indexOf(":");
								if (ind != -1) {
									align = tmp.substring(ind + 1);
								}
							}
						}
					}
					if (width == null) {
						width = "60";
					} else {
						width = width.trim();
					}
					if (align == null) {
						align = "left";
					} else {
						align = align.trim();
					}
					// Converts the parsed width to a JXL column width, e.g. 100 gives round(100 /
					// 4.5) = 22 and the default 60 gives 13.
					s1.setColumnView(colnum, (int) Math.round(Integer.parseInt(width) / 4.5));
					aligns.add(align);
					// Both are reset so that the next column's style is parsed from scratch, with
					// no value carried over.
					align = null;
					width = null;

					l = new Label(colnum, 0, title, wcftitle);
					s1.addCell(l);
					colnum++;
				}

				ResultSetMetaData rsmd = rs.getMetaData();
				List<Map<String, Object>> dataset = new ArrayList<Map<String, Object>>();
				int rscount = rsmd.getColumnCount();

				DecodeManager decodeMgr = null;
				if (decodemap != null) {
					decodeMgr = DecodeManager.getInstance();
				}

				int incr = 0;
				while (rs.next()) {
					// Reading the 10001st row pushes incr to 10001 and stops before that row is
					// stored, so at most 10000 rows are kept. The check at the end adds the
					// warning only in that case; exactly 10000 rows leaves incr at 10000.
					if (++incr > 10000) {
						break;
					}
					Map<String, Object> row = new HashMap<String, Object>();
					for (int i = 1; i <= rscount; i++) {
						String colName = rsmd.getColumnName(i);
						// Keys are upper-cased, so both the metadata field names and the id field
						// names match only when written in upper case.
						colName = colName.toUpperCase();
						Object obj = rs.getObject(i);
						if (obj instanceof Clob) {
							Clob clob = (Clob) obj;
							long len = clob.length();

							// Clob positions are 1-based, so this reads the whole text.
							obj = clob.getSubString(1, (int) len);
						}

						row.put(colName, obj);

						// Decoding runs only for non-null ids; the decoded name is stored under
						// the display field name, which can then be looked up by that column.
						if (decodemap != null && obj != null) {
							LabelValue lv = decodemap.get(colName);
							if (lv != null) {
								String dictId = lv.getLabel();
								String decodename = lv.getValue();
								String decodeValue = null;
								// Two collection codes go to user and org name lookups; every
								// other code is treated as a dictionary id.
								if ("USER_COLLECTION".equals(dictId)) {
									decodeValue = decodeMgr.getUserName(obj.toString());
								} else if ("ORG_COLLECTION".equals(dictId)) {
									decodeValue = decodeMgr.getOrgName(obj.toString());
								} else {
									decodeValue = decodeMgr.getDictName(dictId, obj.toString());
								}

								row.put(decodename, decodeValue);
							}
						}
					}
					dataset.add(row);
				}
				// The result set is fully read and closed before any body cell is written; the
				// finally block closes it again together with its statement.
				rs.close();

				if (decodemap != null) {
					decodemap.clear();
				}

				int rownum = 1;
				Iterator<Map<String, Object>> itr = dataset.iterator();

				while (itr.hasNext()) {
					colnum = 0;
					Map<String, Object> row = itr.next();
					Iterator<String> iter = cols.iterator();
					while (iter.hasNext()) {
						String colname = iter.next();
						Object obj = row.get(colname);
						if (obj == null) {
							// A missing value still gets an empty bordered cell, so every column
							// of the row keeps its border.
							l = new Label(colnum, rownum, null, wcftextl);
							s1.addCell(l);
							++colnum;
							continue;
						}

						String value = null;
						String agn = (String) aligns.get(colnum);
						String format = (String) formats.get(colname);
						String code = (String) map.get(colname);
						// Only columns without a code are written as numbers; a numeric column
						// that has a code falls through to the text branch so it can be decoded.
						if (code == null && obj instanceof Number) {
							// The first non-null number in a column fixes that column's cached
							// format. Integer, Long and Short values get an integer format; any
							// other Number type gets a float format or the column's own format.
							WritableCellFormat nfcell = (WritableCellFormat) numformats.get(colname);
							if (nfcell == null) {
								if (obj instanceof Integer || obj instanceof Long || obj instanceof Short) {
									nfcell = new WritableCellFormat(NumberFormats.INTEGER);
									nfcell.setFont(font11);
									nfcell.setBorder(Border.ALL, BorderLineStyle.THIN);
									if ("center".equalsIgnoreCase(agn)) {
										nfcell.setAlignment(Alignment.CENTRE);
									} else if ("right".equalsIgnoreCase(agn)) {
										nfcell.setAlignment(Alignment.RIGHT);
									}
									numformats.put(colname, nfcell);
								} else {
									if (format != null) {

										int index = format.indexOf(".");
										// A format with no comma and at most two decimals maps to
										// the built-in float format, e.g. "0.00". Formats like
										// "#,##0.00" or "0.000" get a custom JXL NumberFormat.
										if (format.indexOf(",") == -1 && (index == -1 || format.substring(index + 1).length() <= 2)) {
											nfcell = new WritableCellFormat(NumberFormats.FLOAT);
											nfcell.setFont(font11);
											nfcell.setBorder(Border.ALL, BorderLineStyle.THIN);
											if ("center".equalsIgnoreCase(agn)) {
												nfcell.setAlignment(Alignment.CENTRE);
											} else if ("right".equalsIgnoreCase(agn)) {
												nfcell.setAlignment(Alignment.RIGHT);
											}
											numformats.put(colname, nfcell);
										} else {
											NumberFormat nf = new NumberFormat(format);
											nfcell = new WritableCellFormat(nf);
											nfcell.setFont(font11);
											nfcell.setBorder(Border.ALL, BorderLineStyle.THIN);
											if ("center".equalsIgnoreCase(agn)) {
												nfcell.setAlignment(Alignment.CENTRE);
											} else if ("right".equalsIgnoreCase(agn)) {
												nfcell.setAlignment(Alignment.RIGHT);
											}
											numformats.put(colname, nfcell);
										}
									} else {
										nfcell = new WritableCellFormat(NumberFormats.FLOAT);
										nfcell.setFont(font11);
										nfcell.setBorder(Border.ALL, BorderLineStyle.THIN);
										if ("center".equalsIgnoreCase(agn)) {
											nfcell.setAlignment(Alignment.CENTRE);
										} else if ("right".equalsIgnoreCase(agn)) {
											nfcell.setAlignment(Alignment.RIGHT);
										}
										numformats.put(colname, nfcell);
									}
								}
							}

							double dnumv = ((Number) obj).doubleValue();
							jxl.write.Number n = null;
							// values with a fractional part keep the column's number format
							if (dnumv - (long) dnumv != 0.0) {
								n = new jxl.write.Number(colnum, rownum, ((Number) obj).doubleValue(), nfcell);
							} else {
								// Whole values in centre or right columns use shared integer
								// formats; e.g. 4.0 is shown as 4, while 3.5 keeps the column
								// format.
								if ("center".equalsIgnoreCase(agn)) {
									if (wcfnumc == null) {
										wcfnumc = new WritableCellFormat(NumberFormats.INTEGER);
										wcfnumc.setFont(font11);
										wcfnumc.setBorder(Border.ALL, BorderLineStyle.THIN);
										wcfnumc.setAlignment(Alignment.CENTRE);
									}
									n = new jxl.write.Number(colnum, rownum, ((Number) obj).doubleValue(), wcfnumc);
								} else if ("right".equalsIgnoreCase(agn)) {
									if (wcfnumr == null) {
										wcfnumr = new WritableCellFormat(NumberFormats.INTEGER);
										wcfnumr.setFont(font11);
										wcfnumr.setBorder(Border.ALL, BorderLineStyle.THIN);
										wcfnumr.setAlignment(Alignment.RIGHT);
									}
									n = new jxl.write.Number(colnum, rownum, ((Number) obj).doubleValue(), wcfnumr);
								} else {
									n = new jxl.write.Number(colnum, rownum, ((Number) obj).doubleValue(), nfcell);
								}
							}
							s1.addCell(n);
						} else {
							if (obj instanceof Date) {
								if (format != null) {
									// The column's format text is used as a SimpleDateFormat
									// pattern for dates, e.g. "yyyy-MM-dd".
									SimpleDateFormat sdf = new SimpleDateFormat(format);
									value = sdf.format((Date) obj);
								} else {
									value = obj.toString();
								}
							} else {
								value = obj.toString().trim();
								if (code != null) {
									// The value is looked up in the code's label/value list from
									// the message; when there is no list or no match, the trimmed
									// text is kept.
									List<LabelValue> lvs = rows.get(code);
									if (lvs != null) {
										value = getDecorateValue(lvs, value);
									}
								}
							}

							if ("center".equalsIgnoreCase(agn)) {
								if (wcftextc == null) {
									wcftextc = new WritableCellFormat();
									wcftextc.setWrap(true);
									wcftextc.setFont(font11);
									wcftextc.setBorder(Border.ALL, BorderLineStyle.THIN);
									wcftextc.setAlignment(Alignment.CENTRE);
								}
								l = new Label(colnum, rownum, value, wcftextc);
								s1.addCell(l);
							} else if ("right".equalsIgnoreCase(agn)) {
								if (wcftextr == null) {
									wcftextr = new WritableCellFormat();
									wcftextr.setWrap(true);
									wcftextr.setFont(font11);
									wcftextr.setBorder(Border.ALL, BorderLineStyle.THIN);
									wcftextr.setAlignment(Alignment.RIGHT);
								}
								l = new Label(colnum, rownum, value, wcftextr);
								s1.addCell(l);
							} else {
								l = new Label(colnum, rownum, value, wcftextl);
								s1.addCell(l);
							}
						}
						++colnum;
					}
					// Each row map and then the whole dataset are cleared once written, so they
					// are not held while the workbook is finished.
					row.clear();
					++rownum;
				}

				dataset.clear();
				if (incr > 10000) {
					// The warning reuses the right-text variable with a new red format, in the
					// first column just below the last data row.
					wcftextr = new WritableCellFormat();
					wcftextr.setWrap(true);
					wcftextr.setFont(font11);
					wcftextr.setBorder(Border.ALL, BorderLineStyle.THIN);
					wcftextr.setBackground(Colour.RED);

					l = new Label(0, rownum, "记录超限警示：您要导出的记录已经超出了1万条，超出1万条将对系统运行造成影响，请联系管理员通过其他方式导出。", wcftextr);
					s1.addCell(l);
				}

				// Nothing reaches the response stream until write is called; close then finishes
				// the workbook output.
				wb.write();
				wb.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw new ConnectorException(e);
			} catch (SQLException e) {
				e.printStackTrace();
				// SQL failures carry the metadata list's text in the message, next to the cause.
				throw new ConnectorException(mds.toString(), e);
			} catch (Exception e) {
				e.printStackTrace();
				throw new ConnectorException(e);
			} finally {
				JdbcUtils.closeResultSet(rs);
				JdbcUtils.closeStatement(stmt);
			}
		}
	}

	/**
	 * Returns the value of the first entry whose label equals value, ignoring case, and otherwise
	 * returns value itself. E.g. with [("1","Yes")], "1" gives "Yes" and "3" gives "3"; a match
	 * whose value is null also gives the input back.
	 */
	private String getDecorateValue(List<LabelValue> lvs, String value) {
		String str = null;

		Iterator<LabelValue> iter = lvs.iterator();
		while (iter.hasNext()) {
			LabelValue row = (LabelValue) iter.next();
			if (value.equalsIgnoreCase(row.getLabel())) {
				str = row.getValue();
				break;
			}
		}
		if (str == null) {
			return value;
		}
		return str;
	}
}

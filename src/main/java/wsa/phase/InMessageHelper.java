/*
 * Parses a request XML stream into an InMessagePack holding one or more InMessage objects.
 * getInMsgPack wraps the StAX reader in a FragmentStreamReader and steps to the request element.
 * It then parses that element as a single message, or, for a Transation element, parses each
 * following element as a message. marshalMethod picks the message kind from the element's type
 * attribute and hands the reader to the gen*Operation helpers. All parsing shares one forward-only
 * reader: each helper starts on a start element, reads on while getDepth is not below the depth it
 * recorded there, and leaves the reader where the caller's loop resumes.
 */
package wsa.phase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import jdbc.SqlTypeValue;

import message.Messages;

import util.LabelValue;
import util.TripleValues;
import util.stax.DepthXMLStreamReader;
import util.stax.FragmentStreamReader;

import wsa.model.CommandInMessage;
import wsa.model.CustomInMessage;
import wsa.model.DownloadInMessage;
import wsa.model.ExportMetaData;
import wsa.model.InMessage;
import wsa.model.InMessagePack;
import wsa.model.ParamInMessage;
import wsa.model.SelectInMessage;
import wsa.model.SpInMessage;
import wsa.model.UpdateInMessage;
import wsa.model.WhereClause;
import wsa.xml.XmlBufferWriter;
import wsa.xml.XmlParser;

public final class InMessageHelper {
	/**
	 * Property key read once when the class loads; its value decides whether Sql messages may
	 * carry their own SQL text.
	 */
	private static final String WSA_COMMAND_SQL_SUPPORTED_KEY = "wsa.comand_sql_supported";
	/**
	 * Boolean.parseBoolean gives false for a missing property or for any value other than true in
	 * any letter case, so SQL text is ignored unless the property is set to true.
	 */
	private static boolean command_sql_supported = Boolean
			.parseBoolean(Messages.getInstance().getProperty(
					WSA_COMMAND_SQL_SUPPORTED_KEY));

	/**
	 * Private constructor: only the static methods are used.
	 */
	private InMessageHelper() {

	}

	/**
	 * 将xml内容转换成inmsgpack对象
	 * 
	 * @param reader
	 * @throws XMLStreamException
	 */
	public static InMessagePack getInMsgPack(XMLStreamReader reader)
			throws XMLStreamException {
		// All later reads go through this wrapper, because the helpers use its getDepth to tell
		// when an element's subtree has been consumed.
		FragmentStreamReader fragmentReader = new FragmentStreamReader(
				reader);
		InMessagePack msgPack = new InMessagePack();
		List<InMessage> inmsgs = new ArrayList<InMessage>();
		msgPack.setInmsgs(inmsgs);

		String url = null;
		// 跳过文档开始事件
		if (fragmentReader.next() == XMLStreamConstants.START_DOCUMENT)
			fragmentReader.next();
		// Each toNextElement call advances at least one event and then stops at the next start
		// element, so these two calls land two start elements past the current event; that element
		// is the one inspected below.
		toNextElement(reader);
		toNextElement(reader);
		String localName = fragmentReader.getLocalName();
		// A non-Transation element is itself one message; its namespace URI and type attribute
		// decide how marshalMethod parses it.
		if (!"Transation".equals(localName)) {
			url = fragmentReader.getNamespaceURI();
			String type = fragmentReader.getAttributeValue(null, "type");
			InMessage im = marshalMethod(type, url, fragmentReader);
			inmsgs.add(im);
		} else {
			// Only the first attribute of the Transation element is kept, whatever its name; a
			// Transation element without attributes leaves the tx attribute unset.
			int count = fragmentReader.getAttributeCount();
			if (count > 0) {
				msgPack.setTxAttribute(fragmentReader.getAttributeValue(0));
			}

			// Every start element still ahead in the stream becomes a message; marshalMethod
			// consumes the subtree it handles, so only elements not read by an earlier call start
			// a new message.
			while (fragmentReader.hasNext()) {
				int event = fragmentReader.next();
				if (event != XMLStreamReader.START_ELEMENT)
					continue;

				url = fragmentReader.getNamespaceURI();
				String type = fragmentReader.getAttributeValue(null, "type");
				InMessage im = marshalMethod(type, url, fragmentReader);
				inmsgs.add(im);
			}
		}
		// The pack is returned even when no message element was found, in which case its list is
		// empty.
		fragmentReader.close();
		return msgPack;
	}

	/**
	 * 从ifs中解析到内存对象op实例
	 * 
	 * @param type
	 * @param url
	 * @param reader
	 * @return
	 * @throws XMLStreamException
	 */
	private static InMessage marshalMethod(String type, String url,
			FragmentStreamReader reader) throws XMLStreamException {
		// The type attribute picks the message class, and a null or unrecognised type falls
		// through to CustomInMessage, which keeps the element as raw XML. Each message is built
		// from the namespace URI and the current element's local name before the reader moves.
		InMessage im = null;
		int event = reader.getEventType();
		String localName = null;
		if ("Select".equals(type)) {
			SelectInMessage so = new SelectInMessage(url, reader
					.getLocalName());
			im = so;
			// The Select body is expected as the next start element; if that element has another
			// name, the message is returned without select details.
			toNextElement(reader);
			localName = reader.getLocalName();
			if ("Select".equals(localName)) {
				genSelectOperation(so, reader);
			}
		} else if ("Update".equals(type)) {
			// Children are read while the reader's depth is not below the depth recorded at the
			// message element.
			int updatedepth = reader.getDepth();
			UpdateInMessage uim = new UpdateInMessage(url, reader
					.getLocalName());
			im = uim;

			while (reader.hasNext() && updatedepth <= reader.getDepth()) {
				event = reader.next();
				if (event != XMLStreamReader.START_ELEMENT)
					continue;
				localName = reader.getLocalName();
				if ("Update".equals(localName))
					genUpdateOperation(uim, reader);
				else if ("inParam".equals(localName)) {
					// inParam children become name-to-first-attribute entries; a later child with
					// the same name overwrites the earlier value, and repeated inParam blocks
					// share one map.
					Map<String, String> ins = uim.getInParams();
					if (ins == null) {
						ins = new HashMap<String, String>();
						uim.setInParams(ins);
					}
					int indepth = reader.getDepth();
					while (reader.hasNext() && indepth <= reader.getDepth()) {
						event = reader.next();
						if (event != XMLStreamReader.START_ELEMENT)
							continue;
						localName = reader.getLocalName();
						ins.put(reader.getLocalName(), reader
								.getAttributeValue(0));
					}
				} else if ("outParam".equals(localName)) {
					// Each outParam block installs a fresh list, so only the names from the last
					// outParam block remain on the message.
					List<String> outs = new ArrayList<String>();
					uim.setOutParams(outs);

					int outdepth = reader.getDepth();
					while (reader.hasNext() && outdepth <= reader.getDepth()) {
						event = reader.next();
						if (event != XMLStreamReader.START_ELEMENT)
							continue;
						localName = reader.getLocalName();
						outs.add(localName);
					}
				}
			}
		} else if ("Exporter".equals(type)) {
			DownloadInMessage dop = new DownloadInMessage(url,
					reader.getLocalName());
			im = dop;
			toNextElement(reader);
			localName = reader.getLocalName();
			if ("Exporter".equals(localName)) {
				genDownloadOperation(dop, reader);
			}
		} else if ("Sql".equals(type)) {
			CommandInMessage co = new CommandInMessage(url, reader
					.getLocalName());
			im = co;
			// Moves to the first child element and checks its attributes for export; presence
			// alone sets the flag, so export="false" still enables it.
			toNextElement(reader);
			int attrcount = reader.getAttributeCount();
			for (int i = 0; i < attrcount; i++) {
				String name = reader.getAttributeLocalName(i);
				if ("export".equals(name)) {
					co.setExport(true);
					break;
				}
			}
			List<LabelValue> params = null;
			// The depth is taken at that first child, so the loop scans that child's subtree for
			// vl and params elements.
			int sqldepth = reader.getDepth();

			while (reader.hasNext() && sqldepth <= reader.getDepth()) {
				event = reader.next();
				if (event != XMLStreamReader.START_ELEMENT)
					continue;
				localName = reader.getLocalName();
				if ("vl".equals(localName)) {
					// vl text is stored only when the property read at class load is true;
					// otherwise the element is passed over and the SQL stays unset.
					if(command_sql_supported)
						co.setSql(reader.getElementText());
				} else if ("params".equals(localName)) {
					if (params == null) {
						params = new ArrayList<LabelValue>();
						co.setParams(params);
					}
					int paramdepth = reader.getDepth();
					while (reader.hasNext() && paramdepth <= reader.getDepth()) {
						event = reader.next();

						if (event != XMLStreamReader.START_ELEMENT)
							continue;
						// Each params child gives a LabelValue from its first and second
						// attributes by position, so attribute order matters; e.g. <p a="id"
						// b="7"/> yields label id and value 7.
						params.add(new LabelValue(reader
								.getAttributeValue(0), reader
								.getAttributeValue(1)));
					}
				}
			}

		} else if ("Sp".equals(type)) {
			SpInMessage sp = new SpInMessage(url, reader
					.getLocalName());
			im = sp;
			toNextElement(reader);
			// As for Sql, the scan covers the subtree of the first child element of the message
			// element.
			int itemdepth = reader.getDepth();
			List<TripleValues> ins = null;
			List<LabelValue> outs = null;
			while (reader.hasNext() && itemdepth <= reader.getDepth()) {
				event = reader.next();
				if (event != XMLStreamReader.START_ELEMENT)
					continue;
				localName = reader.getLocalName();
				if ("inParam".equals(localName)) {
					if (ins == null) {
						ins = new ArrayList<TripleValues>();
						sp.setIns(ins);
					}
					int paramdepth = reader.getDepth();
					while (reader.hasNext() && paramdepth <= reader.getDepth()) {
						event = reader.next();
						if (event != XMLStreamReader.START_ELEMENT)
							continue;
						// Each inParam child yields its name, its first attribute and its trimmed
						// text; getElementText requires text-only content and leaves the reader on
						// the child's end element.
						String inlocalName = reader.getLocalName();
						String intypename = reader.getAttributeValue(0);
						String invalue = reader.getElementText();
						if (invalue != null) {
							invalue = invalue.trim();
						}
						ins.add(new TripleValues(inlocalName, intypename,
								invalue));
					}
				} else if ("outParam".equals(localName)) {
					if (outs == null) {
						outs = new ArrayList<LabelValue>();
						sp.setOuts(outs);
					}
					int paramdepth = reader.getDepth();
					while (reader.hasNext() && paramdepth <= reader.getDepth()) {
						event = reader.next();
						if (event != XMLStreamReader.START_ELEMENT)
							continue;
						// outParam children give their element name paired with their first
						// attribute.
						outs.add(new LabelValue(reader.getLocalName(), reader
								.getAttributeValue(0)));
					}
				}
			}
		} else if ("params".equals(type)) {
			ParamInMessage po = new ParamInMessage(url, reader.getLocalName());
			im = po;
			// An existing list is reused, so values are appended rather than replaced.
			List<LabelValue> vls = po.getVls();
			if (vls == null) {
				vls = new ArrayList<LabelValue>();
				po.setVls(vls);
			}
			toNextElement(reader);
			int spdepth = reader.getDepth();
			while (reader.hasNext() && spdepth <= reader.getDepth()) {
				event = reader.next();
				if (event != XMLStreamReader.START_ELEMENT)
					continue;
				// Label comes from the child's first attribute and value from its text, e.g. <v
				// n="size">10</v> gives label size and value 10.
				vls.add(new LabelValue(
						reader.getAttributeValue(0), reader
								.getElementText()));
			}
		} else {
			CustomInMessage cop = new CustomInMessage(url,
					reader.getLocalName());
			im = cop;
			// Unknown types keep the whole element as XML text rather than a parsed model.
			genCustomOperation(cop, reader);
		}
		return im;
	}

	/**
	 * Always calls next once, so it leaves the current element even when that is a start element,
	 * then stops at the following start element; if the stream runs out first, it stops on the
	 * last event.
	 */
	private static void toNextElement(XMLStreamReader reader)
			throws XMLStreamException {
		reader.next();
		while (reader.hasNext()
				&& reader.getEventType() != XMLStreamConstants.START_ELEMENT)
			reader.next();
	}

	/**
	 * 从ifs中构建op对象
	 * 
	 * @param so
	 * @param reader
	 * @throws XMLStreamException
	 */
	private static void genSelectOperation(final SelectInMessage so,
			final FragmentStreamReader reader) throws XMLStreamException {
		// Every attribute of the Select element is copied as-is onto the message.
		int attrcount = reader.getAttributeCount();
		for (int i = 0; i < attrcount; i++) {
			so.addAttribute(reader.getAttributeLocalName(i), reader
					.getAttributeValue(i));
		}
		// Sections are recognised by name at any depth inside Select; an element with another name
		// is passed over, but its children are still examined.
		int depth = reader.getDepth();
		int event = reader.getEventType();
		while (reader.hasNext() && depth <= reader.getDepth()) {
			event = reader.next();
			if (event != XMLStreamReader.START_ELEMENT)
				continue;
			String localName = reader.getLocalName();
			if ("must".equals(localName)) {
				// Each must child gives one value built by XmlParser.getSqlTypeValue from the
				// child's first attribute and its text.
				List<SqlTypeValue> msts = so.getMusts();
				if (msts == null) {
					msts = new ArrayList<SqlTypeValue>();
				}
				so.setMusts(msts);
				int mdepth = reader.getDepth();
				while (reader.hasNext() && mdepth <= reader.getDepth()) {
					event = reader.next();
					if (event != XMLStreamReader.START_ELEMENT)
						continue;
					msts.add(XmlParser.getSqlTypeValue(reader
							.getAttributeValue(0), reader.getElementText()));
				}
			} else if ("placeholder".equals(localName)) {
				// Placeholder children contribute their text in document order.
				List<String> phs = so.getPlaceholders();
				if (phs == null) {
					phs = new ArrayList<String>();
				}
				so.setPlaceholders(phs);
				int pdepth = reader.getDepth();
				while (reader.hasNext() && pdepth <= reader.getDepth()) {
					event = reader.next();
					if (event != XMLStreamReader.START_ELEMENT)
						continue;
					phs.add(reader.getElementText());
				}
			} else if ("query".equals(localName)) {
				List<WhereClause> wcs = so.getQuerys();
				if (wcs == null) {
					wcs = new ArrayList<WhereClause>();
				}
				so.setQuerys(wcs);
				int querydepth = reader.getDepth();
				while (reader.hasNext() && querydepth <= reader.getDepth()) {
					event = reader.next();
					if (event != XMLStreamReader.START_ELEMENT)
						continue;
					// Each child of query is one where clause named after the element; its bkt,
					// co, type and lo attributes are read, and other attributes are ignored.
					WhereClause wc = new WhereClause();
					wcs.add(wc);
					wc.setFieldName(reader.getLocalName());
					int acount = reader.getAttributeCount();
					String type = null;
					String co = null;
					for (int i = 0; i < acount; i++) {
						String attrname = reader.getAttributeLocalName(i);

						if ("bkt".equals(attrname)) {
							String brackType = reader.getAttributeValue(i);
							// Only the strings -1 and 1 change the bracket type; any other bkt
							// value leaves the WhereClause default.
							if ("-1".equals(brackType)) {
								wc.setBracketType(-1);
							} else if ("1".equals(brackType)) {
								wc.setBracketType(1);
							}
						} else if ("co".equals(attrname)) {
							co = reader.getAttributeValue(i);
							wc.setCo(co);
						} else if ("type".equals(attrname)) {
							type = reader.getAttributeValue(i);
						} else if ("lo".equals(attrname)) {
							wc.setLo(reader.getAttributeValue(i));
						}
					}

					// Values are the texts of the clause's child elements, converted with the
					// clause's type attribute. A vls wrapper is stepped into so its first child is
					// read, and the wrapper's later children are picked up by the same loop; e.g.
					// <age type="t"><vls><v>1</v><v>2</v></vls></age> adds two values.
					int qdepth = reader.getDepth();
					while (reader.hasNext() && qdepth <= reader.getDepth()) {
						event = reader.next();
						if (event != XMLStreamReader.START_ELEMENT)
							continue;
						localName = reader.getLocalName();
						if ("vls".equals(localName)) {
							toNextElement(reader);
							localName = reader.getLocalName();
						}

						wc.addValue(XmlParser.getSqlTypeValue(type,
								reader.getElementText()));
					}

				}
			} else if ("group".equals(localName)) {
				// Group holds dimensions (element names only) and kpis (element name plus first
				// attribute); other children of group are skipped.
				int groupdepth = reader.getDepth();
				while (reader.hasNext() && groupdepth <= reader.getDepth()) {
					event = reader.next();
					if (event != XMLStreamReader.START_ELEMENT)
						continue;
					localName = reader.getLocalName();
					if ("dimensions".equals(localName)) {
						List<String> dimensions = so.getDimensions();
						if (dimensions == null) {
							dimensions = new ArrayList<String>();
						}
						so.setDimensions(dimensions);
						int demsdepth = reader.getDepth();
						while (reader.hasNext()
								&& demsdepth <= reader.getDepth()) {
							event = reader.next();
							if (event != XMLStreamReader.START_ELEMENT)
								continue;
							localName = reader.getLocalName();
							dimensions.add(localName);
						}
					} else if ("kpis".equals(localName)) {
						List<LabelValue> kpis = so.getKpis();
						if (kpis == null) {
							kpis = new ArrayList<LabelValue>();
						}
						so.setKpis(kpis);
						int kpidepth = reader.getDepth();
						while (reader.hasNext()
								&& kpidepth <= reader.getDepth()) {
							event = reader.next();
							if (event != XMLStreamReader.START_ELEMENT)
								continue;
							localName = reader.getLocalName();
							kpis.add(new LabelValue(localName, reader
									.getAttributeValue(0)));
						}
					}
				}
			} else if ("order".equals(localName)) {
				// Order entries pair each child's name with its first attribute, keeping document
				// order.
				List<LabelValue> orders = so.getOrders();
				if (orders == null) {
					orders = new ArrayList<LabelValue>();
				}
				so.setOrders(orders);
				int odepth = reader.getDepth();
				while (reader.hasNext() && odepth <= reader.getDepth()) {
					event = reader.next();
					if (event != XMLStreamReader.START_ELEMENT)
						continue;
					localName = reader.getLocalName();
					orders.add(new LabelValue(localName, reader
							.getAttributeValue(0)));
				}
			} else if ("decode".equals(localName)) {
				// Decode entries are keyed by the upper-cased element name and hold the first
				// attribute and the upper-cased second attribute; a repeated name replaces the
				// earlier entry, e.g. <dept d="D1" f="name"/> maps DEPT to (D1, NAME).
				Map<String, LabelValue> decodes = so.getDecodes();
				if (decodes == null) {
					decodes = new HashMap<String, LabelValue>();
				}
				so.setDecodes(decodes);
				int odepth = reader.getDepth();
				while (reader.hasNext() && odepth <= reader.getDepth()) {
					event = reader.next();
					if (event != XMLStreamReader.START_ELEMENT)
						continue;
					localName = reader.getLocalName();
					String dictId = reader.getAttributeValue(0);
					String decodeFiledName = reader.getAttributeValue(1);
					if (decodeFiledName != null)
						decodeFiledName = decodeFiledName.toUpperCase();
					decodes.put(localName.toUpperCase(), new LabelValue(
							dictId, decodeFiledName));
				}
			}
		}
	}

	/**
	 * update操作解析
	 * 
	 * @param uo
	 * @param reader
	 * @throws XMLStreamException
	 */
	private static void genUpdateOperation(final UpdateInMessage uo,
			final FragmentStreamReader reader) throws XMLStreamException {
		// Known attributes fill typed fields: retrieve is true only for the exact string true and
		// delnbypk only for 1. Any other attribute goes to the generic attribute map.
		int attrcount = reader.getAttributeCount();
		for (int i = 0; i < attrcount; i++) {
			String attrname = reader.getAttributeLocalName(i);
			if ("type".equals(attrname)) {
				uo.setType(reader.getAttributeValue(i));
			} else if ("retrieve".equals(attrname)) {
				uo.setRetrieve("true".equals(reader.getAttributeValue(i)));
			} else if ("tbl".equals(attrname)) {
				uo.setTbl(reader.getAttributeValue(i));
			} else if ("fkname".equals(attrname)) {
				uo.setFkname(reader.getAttributeValue(i));
			} else if("delnbypk".equals(attrname)){
				String vl = reader.getAttributeValue(i);
				if("1".equals(vl)){
					uo.setDelNotByPk(true);
				}
			} else {
				uo.addAttribute(attrname, reader.getAttributeValue(i));
			}
		}
		int depth = reader.getDepth();
		int event = reader.getEventType();
		List<HashMap<String, String>> rows = uo.getRows();
		if (rows == null) {
			rows = new ArrayList<HashMap<String, String>>();
		}
		// Each child of Update is read as one row, and the row's own children map element name to
		// text.
		while (reader.hasNext() && depth <= reader.getDepth()) {
			event = reader.next();
			if (event != XMLStreamReader.START_ELEMENT)
				continue;
			String localName = reader.getLocalName();
			HashMap<String, String> row = new HashMap<String, String>();
			rows.add(row);
			int rdepth = reader.getDepth();
			while (reader.hasNext() && rdepth <= reader.getDepth()) {
				event = reader.next();
				if (event != XMLStreamReader.START_ELEMENT)
					continue;
				localName = reader.getLocalName();
				String vl = reader.getElementText();
				// The literal text nvl stands for SQL null; an empty element gives an empty
				// string, not null. If a name repeats within a row, the last value wins.
				if ("nvl".equals(vl))
					vl = null;
				if ("detail-tbl".equals(localName)) {

				}
				row.put(localName, vl);
			}
		}
	}

	/**
	 * 从ifs中构建op对象
	 * 
	 * @param co
	 * @param reader
	 * @throws XMLStreamException
	 */
	private static void genCustomOperation(final CustomInMessage co,
			final DepthXMLStreamReader reader) throws XMLStreamException {
		// Rebuilds the element as XML text from local names only, so namespace prefixes and
		// declarations are dropped; attribute values and text pass through
		// XmlBufferWriter.escapeXml.
		StringBuilder sb = new StringBuilder(100);
		sb.append("<");
		sb.append(co.getOperation());
		int count = reader.getAttributeCount();
		for (int i = 0; i < count; i++) {
			sb.append(" ");
			sb.append(reader.getAttributeLocalName(i));
			sb.append("=\"");
			sb.append(XmlBufferWriter.escapeXml(reader.getAttributeValue(i)));
			sb.append("\"");
		}
		sb.append(">");
		int depth = reader.getDepth();
		int event = reader.getEventType();
		while (reader.hasNext() && depth <= reader.getDepth()) {
			event = reader.next();
			// Comments, processing instructions and other event kinds are not copied; CDATA
			// content is written as escaped ordinary text rather than as a CDATA section.
			switch (event) {
			case XMLStreamReader.START_ELEMENT:
				sb.append("<");
				sb.append(reader.getLocalName());
				count = reader.getAttributeCount();
				for (int i = 0; i < count; i++) {
					sb.append(" ");
					sb.append(reader.getAttributeLocalName(i));
					sb.append("=\"");
					sb.append(XmlBufferWriter.escapeXml(reader.getAttributeValue(i)));
					sb.append("\"");
				}
				sb.append(">");
				break;
			case XMLStreamReader.END_ELEMENT:
				sb.append("</");
				sb.append(reader.getLocalName());
				sb.append(">");
				break;
			case XMLStreamReader.CHARACTERS:
				sb.append(XmlBufferWriter.escapeXml(reader.getText()));
				break;
			case XMLStreamReader.CDATA:
				sb.append(XmlBufferWriter.escapeXml(reader.getText()));
				break;
			}
		}
		co.setXml(sb.toString());
	}

	/**
	 * 下载操作条件解析
	 * 
	 * @param ddo
	 * @param reader
	 * @throws XMLStreamException
	 */
	private static void genDownloadOperation(final DownloadInMessage ddo,
			final FragmentStreamReader reader) throws XMLStreamException {
		// fileName, downloadType and exportType fill typed fields and other attributes go to the
		// generic map; these names are matched case-sensitively, unlike the metadata attributes
		// below.
		int attrcount = reader.getAttributeCount();
		for (int i = 0; i < attrcount; i++) {
			String attrname = reader.getAttributeLocalName(i);
			if ("fileName".equals(attrname)) {
				ddo.setFileName(reader.getAttributeValue(i));
			} else if ("downloadType".equals(attrname)) {
				ddo.setDownloadType(reader.getAttributeValue(i));
			} else if ("exportType".equals(attrname)) {
				ddo.setExportType(reader.getAttributeValue(i));
			} else {
				ddo.addAttribute(attrname, reader.getAttributeValue(i));
			}
		}
		List<ExportMetaData> metadatas = null;
		Map<String, List<LabelValue>> rows = null;
		List<TripleValues> params = null;
		Map<String, String> subreports = null;
		int depth = reader.getDepth();
		int event = reader.getEventType();
		while (reader.hasNext() && depth <= reader.getDepth()) {
			event = reader.next();
			if (event != XMLStreamReader.START_ELEMENT)
				continue;
			String localName = reader.getLocalName();
			if ("metadata".equals(localName)) {
				if (metadatas == null) {
					metadatas = new ArrayList<ExportMetaData>();
					ddo.setMetadatas(metadatas);
				}
				int mddepth = reader.getDepth();
				while (reader.hasNext() && mddepth <= reader.getDepth()) {
					event = reader.next();
					if (event != XMLStreamReader.START_ELEMENT)
						continue;
					// One ExportMetaData per metadata child, named after the element; title,
					// style, code, format and id attributes are matched ignoring case, and others
					// are dropped.
					ExportMetaData emd = new ExportMetaData();
					int acot = reader.getAttributeCount();
					emd.setFieldName(reader.getLocalName());
					for (int i = 0; i < acot; i++) {
						String attrname = reader.getAttributeLocalName(i);
						if ("title".equalsIgnoreCase(attrname)) {
							emd.setTitle(reader.getAttributeValue(i));
						} else if ("style".equalsIgnoreCase(attrname)) {
							emd.setStyle(reader.getAttributeValue(i));
						} else if ("code".equalsIgnoreCase(attrname)) {
							emd.setCode(reader.getAttributeValue(i));
						} else if ("format".equalsIgnoreCase(attrname)) {
							emd.setFormat(reader.getAttributeValue(i));
						} else if ("id".equalsIgnoreCase(attrname)) {
							emd.setIdFieldName(reader.getAttributeValue(i));
						}
					}
					metadatas.add(emd);
				}
			} else if ("rows".equals(localName)) {
				if (rows == null) {
					rows = new HashMap<String, List<LabelValue>>();
					ddo.setRows(rows);
				}
				List<LabelValue> vls = new ArrayList<LabelValue>();
				// The first attribute of the rows element is the map key, so a second rows element
				// with the same key replaces the earlier list.
				rows.put(reader.getAttributeValue(0), vls);
				int rwdepth = reader.getDepth();
		
				while (reader.hasNext() && rwdepth <= reader.getDepth()) {
					event = reader.next();
					if (event != XMLStreamReader.START_ELEMENT)
						continue;
					// Each row is expected to hold two children, id and name, in either order, and
					// the two toNextElement calls visit them; e.g. <r><id>7</id><name>A</name></r>
					// gives label 7 and value A.
					toNextElement(reader);
					localName = reader.getLocalName();
					LabelValue lv = new LabelValue();
					boolean flag = false;
					if ("id".equalsIgnoreCase(localName)) {
						String text = reader.getElementText();
						if (text != null && text.trim().length() > 0) {
							flag = true;
						}else{
							flag = false;
						}
						lv.setLabel(text);
					} else if ("name".equalsIgnoreCase(localName)) {
						lv.setValue(reader.getElementText());
					}
					toNextElement(reader);
					localName = reader.getLocalName();
					if ("id".equalsIgnoreCase(localName)) {
						String text = reader.getElementText();
						if (text != null && text.trim().length() > 0) {
							flag = true;
						}else{
							flag = false;
						}
						lv.setLabel(text);
					} else if ("name".equalsIgnoreCase(localName)) {
						lv.setValue(reader.getElementText());
					}
					
					// A row is kept only when its id text is non-blank, so a row with an empty or
					// whitespace-only id is dropped.
					if(flag){
						vls.add(lv);
					}
				}
			} else if ("param".equals(localName)) {
				if (params == null) {
					params = new ArrayList<TripleValues>();
					ddo.setParams(params);
				}
				int paramdepth = reader.getDepth();
				while (reader.hasNext() && paramdepth <= reader.getDepth()) {
					event = reader.next();
					if (event != XMLStreamReader.START_ELEMENT)
						continue;
					localName = reader.getLocalName();
					// Each param child keeps its element name, its first attribute and its text.
					TripleValues tv = new TripleValues(localName, reader
							.getAttributeValue(0), reader.getElementText());

					params.add(tv);
				}
			} else if ("subreport".equals(localName)) {
				if (subreports == null) {
					subreports = new HashMap<String, String>();
					ddo.setSubreports(subreports);
				}
				int reportdepth = reader.getDepth();
				while (reader.hasNext() && reportdepth <= reader.getDepth()) {
					event = reader.next();
					if (event != XMLStreamReader.START_ELEMENT)
						continue;
					localName = reader.getLocalName();
					// Subreports map element name to first attribute; if a name repeats, the last
					// value wins.
					subreports.put(localName, reader.getAttributeValue(0));
				}
			}
		}
	}
}

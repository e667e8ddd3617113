/*
 * Builds XML text by hand in a StringBuilder and turns Java objects into a fixed rows/row/svl XML
 * shape. The flag field marks a start tag whose closing '>' is still pending, which lets
 * writeAttribute add to it; the next content, child or end call writes that '>' first. A stack of
 * open element names lets writeEndElement close the innermost element without naming it.
 * toXMLString ties these together: it writes the declaration, walks the object recursively through
 * recursiveObject, and returns the buffer text. Attributes must be written straight after
 * writeStartElement, before any content or child.
 */
package wsa.xml;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.DateUtils;
import util.DbNameConverter;
import util.ReflectionUtils;

import wsa.model.Pagination;
import wsa.model.SubmitResult;

public class XmlBufferWriter {

	private static Log log = LogFactory.getLog(XmlBufferWriter.class);

	public final static String SOAP12NS = "http://www.w3.org/2003/05/soap-envelope";

	public final static String SOAP_ENVELOPE = "Envelope";
	public final static String SOAP_HEADER = "Header";
	public final static String SOAP_BODY = "Body";
	public final static String SOAP_FAULT = "Fault";
	public final static String SOAP_FAULT_CODE = "Code";
	public final static String SOAP_FAULT_VALUE = "Value";
	public final static String SOAP_FAULT_REASON = "Reason";
	public final static String SOAP_FAULT_TEXT = "Text";
	public final static String SOAP_FAULT_DETAIL = "Detail";

	public final static String OPEN_ANGLE_BRACKET = "<";
	public final static String CLOSE_ANGLE_BRACKET = ">";
	public final static String FORWORD_SLASH = "/";
	public final static String XML_NAMESPACE = "xmlns";
	public static final String EQUAL_SYMBOL = "=";
	public static final String DOUBLE_QUOTATION = "\"";

	private StringBuilder buf;

	/**
	 * True from writeStartElement until the next call that writes the pending '>' of that start
	 * tag.
	 */
	private boolean flag;

	/**
	 * Names of the open elements, innermost on top; each writeStartElement pushes one and each
	 * writeEndElement pops one.
	 */
	private FastStack elements;

	public XmlBufferWriter() {
		buf = new StringBuilder(100);
		elements = new FastStack();
	}

	/**
	 * Writes go into the caller's builder, so getXmlBuffer and reset act on that same object.
	 */
	public XmlBufferWriter(StringBuilder xml) {
		if (xml == null)
			throw new NullPointerException("xml must be not null.");
		buf = xml;
		elements = new FastStack();
	}

	public void writeStartDocument() {
		this.writeStartDocument("UTF-8");
	}

	public void writeStartDocument(String encoding) {
		// Inserting at index 0 keeps the declaration first even if content was written before,
		// e.g. "<a/>" becomes "<?xml ...?><a/>".
		if (buf.length() > 0) {
			buf.insert(0, "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
		} else {
			buf.append("<?xml version=\"1.0\" encoding=\"");
			buf.append(encoding);
			buf.append("\"?>");
		}
	}

	/** 写元素名称. **/
	public void writeStartElement(String node) {
		// Closes a parent's pending start tag, so writeStartElement("a") then
		// writeStartElement("b") yields "<a><b".
		if (flag)
			buf.append(CLOSE_ANGLE_BRACKET);
		buf.append(OPEN_ANGLE_BRACKET);
		buf.append(node);
		elements.push(node);
		flag = true;
	}

	/** 写属性. **/
	public void writeAttribute(String name, String value) {
		// Appends inside the pending start tag, so this is only correct while flag is true; the
		// value is written as given.
		buf.append(" ");
		buf.append(name);
		buf.append("=\"");
		buf.append(value);
		buf.append("\"");
	}

	public void writeAttribute(String name, int value) {
		buf.append(" ");
		buf.append(name);
		buf.append("=\"");
		buf.append(value);
		buf.append("\"");
	}

	/** CDATA **/
	public void writeCData(String cdata) {
		if (flag)
			buf.append(CLOSE_ANGLE_BRACKET);
		buf.append("<![CDATA[");
		buf.append(cdata);
		buf.append("]]>");
		flag = false;
	}

	/** 写元素内容. **/
	public void writeCharacters(String text) {
		if (flag)
			buf.append(CLOSE_ANGLE_BRACKET);
		buf.append(text);
		flag = false;
	}

	public void writeCharacters(int text) {
		if (flag)
			buf.append(CLOSE_ANGLE_BRACKET);
		buf.append(text);
		flag = false;
	}

	/** 写元素标签尾. **/
	public void writeEndElement() {
		// Always writes a full end tag: start("a") then end gives "<a></a>", and start("a"),
		// characters("x"), end gives "<a>x</a>".
		if (flag)
			buf.append(CLOSE_ANGLE_BRACKET);
		buf.append(OPEN_ANGLE_BRACKET);
		buf.append(FORWORD_SLASH);
		buf.append(elements.pop());
		buf.append(CLOSE_ANGLE_BRACKET);
		flag = false;
	}

	public void appendXmlFragment(String xml) {
		if (flag)
			buf.append(CLOSE_ANGLE_BRACKET);
		buf.append(xml);
		flag = false;
	}

	public StringBuilder getXmlBuffer() {
		return buf;
	}

	public void reset() {
		// Empties the text and the open-element stack together so later end tags cannot pop names
		// from the earlier document.
		buf.setLength(0);
		elements.clear();
		flag = false;
	}

	public String toXml() {
		if (buf == null)
			return null;
		return buf.toString();
	}

	public String toString() {
		if (buf == null)
			return null;
		return buf.toString();
	}

	public static String toXMLString(Object obj) {
		XmlBufferWriter xbw = new XmlBufferWriter();
		xbw.writeStartDocument();
		recursiveObject(obj, xbw);
		return xbw.toString();
	}

	/**
	 * 将对象转换为XML.
	 * 
	 * @param obj
	 * @param xbw
	 */
	private static void recursiveObject(Object obj, XmlBufferWriter xbw) {

		// Null writes nothing, so null items in a list are dropped, while a null map value or
		// getter result still gives an empty element through getString.
		if (obj == null)
			return;

		if (obj instanceof Pagination) {

			// The attributes must follow before the items recurse, because the first child writes
			// the '>' of this tag. pageSize comes from getLimit and pageNo from getOffset.
			xbw.writeStartElement("rows");

			Pagination pg = (Pagination) obj;
			xbw.writeAttribute("pageSize", pg.getLimit());
			xbw.writeAttribute("pageNo", pg.getOffset());
			xbw.writeAttribute("totalSizes", pg.getTotal());

			List<?> lists = (List<?>) pg.getData();
			Iterator<?> it = lists.iterator();
			while (it.hasNext()) {
				Object object = it.next();
				recursiveObject(object, xbw);

			}

			xbw.writeEndElement();
		}
		else if (obj instanceof SubmitResult) {
			// Writes no element of its own; only its data is serialized.
			SubmitResult pg = (SubmitResult) obj;
			recursiveObject(pg.getData(), xbw);
		} else if (obj instanceof Collection) {

			xbw.writeStartElement("rows");
			Collection<Object> lists = (Collection<Object>) obj;
			Iterator<Object> it = lists.iterator();
			while (it.hasNext()) {
				Object object = it.next();

				recursiveObject(object, xbw);
			}
			xbw.writeEndElement();

		} else if (obj.getClass().isPrimitive()) {
			xbw.writeStartElement("svl");
			xbw.writeCharacters(getString(obj));
			xbw.writeEndElement();
		} else if (obj instanceof String) {
			xbw.writeStartElement("svl");
			xbw.writeCharacters(getString(obj));
			xbw.writeEndElement();

		} else if (obj instanceof Number) {

			xbw.writeStartElement("svl");
			xbw.writeCharacters(getString(obj));
			xbw.writeEndElement();

		} else if (obj instanceof Enum) {

			xbw.writeStartElement("svl");
			xbw.writeCharacters(getString(obj));
			xbw.writeEndElement();

		} else if (obj instanceof Map) {
			// One row element with a child per entry, using the key itself as the element name;
			// values go through getString, so a nested collection appears as its escaped toString
			// text.
			xbw.writeStartElement("row");

			Map<String, Object> map = (Map<String, Object>) obj;
			Iterator<Entry<String, Object>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, Object> entry = it.next();
				String key = entry.getKey();
				Object object = entry.getValue();

				// 情况一：key 是类似于 userName，那么返回到界面上就是 <userName>...</userName>
				xbw.writeStartElement(key);
				xbw.writeCharacters(getString(object));
				xbw.writeEndElement();
			}

			xbw.writeEndElement();
		} else {

			/**
			 * 其它情况：自定义类型 User Role .... or others
			 */

			xbw.writeStartElement("row");

			// Any other type becomes a row with one child per getter, in the iteration order of
			// the returned map.
			Map<String, Method> getters = ReflectionUtils.getGetters(obj.getClass());
			if (getters != null) {

				Iterator<Entry<String, Method>> iter = getters.entrySet().iterator();
				while (iter.hasNext()) {

					Entry<String, Method> entry = iter.next();
					String propertyName = entry.getKey();
					Object propValue = null;
					// 将驼峰命名 转化为 数据库命名方式，比如： userName -> user_name
					xbw.writeStartElement(DbNameConverter.varNameToDbName(propertyName));

					// If invoke throws, only a log line is written and the element stays empty;
					// writeEndElement still runs, keeping the name stack balanced.
					try {
						propValue = entry.getValue().invoke(obj,
								new Object[] {});
						xbw.writeCharacters(getString(propValue));
					} catch (Exception e) {
						log.error(obj.getClass() + " has no property value of"
								+ propertyName);
					}

					xbw.writeEndElement();
				}
			}

			xbw.writeEndElement();
		}
	}

	/**
	 * Returns "" for null, formats a Date through DateUtils, and uses toString otherwise; every
	 * non-null result is escaped.
	 */
	private static String getString(Object obj) {
		if (obj == null)
			return "";
		else if (obj instanceof Date) {

			return escapeXml(DateUtils.dateToString((Date) obj));
		} else
			return escapeXml(obj.toString());
	}

	/**
	 * Replaces the five predefined XML entity characters, e.g. a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;. Text that is already escaped gets escaped again: &amp; becomes &amp;amp;.
	 */
	public static String escapeXml(String text) {
		if (text == null)
			return "";
		// Initial capacity is the input length; each entity expansion grows the builder past it.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

}

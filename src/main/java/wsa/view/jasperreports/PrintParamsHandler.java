/*
 * Fills a caller's map from a print parameter XML. As the SAX parser reports each param element,
 * the texts of its name, value and type children are held in fields. When the param closes, its
 * value is converted by type and stored under the name. Callbacks arrive in document order, so the
 * fields describe the param being read.
 */
package wsa.view.jasperreports;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <code>PrintParamsHandler</code>报表,打印XML配置文件解析器,对不同类型参数进行不同的转换!
 */
public class PrintParamsHandler extends DefaultHandler {
    /**
     * Filled in place; a later param whose name is already present replaces the earlier entry.
     */
    private Map<String, Object> params;
    private String name;
    private String text;
    private String value;
    private String type;

    /**
     * 构造方法
     * @param parames 参数列表
     */
    public PrintParamsHandler(Map<String, Object> parames) {
        super();
        this.params = parames;
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        // An element with no text leaves this null, so an empty value child stores null under the
        // name.
        text = null;
        // Each param starts without the name, value and type of the one before it.
        if ("param".equals(qName))
            name = value = type = null;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // Chunks of one element's text are joined; endElement trims the whole.
        text = new StringBuffer(text == null ? "" : text).append(ch, start, length).toString();
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (text != null)
            text = text.trim();
        if ("name".equals(qName)) {
            name = text;
        } else if ("value".equals(qName)) {
            value = text;
        } else if ("type".equals(qName)) {
            type = text;
        } else if ("param".equals(qName) && name != null) {
            params.put(name, getOpposedObj(type, value));
        }
    }

    /**
     * A missing or unknown type keeps the trimmed string. Type Integer with text 42 yields Integer
     * 42. Unparsable text throws NumberFormatException or IllegalArgumentException out through the
     * parse.
     */
    private Object getOpposedObj(String type, String value) {
        if (value == null)
            return null;
        Object obj = null;
        if ("Boolean".equals(type)) {
            // Any text other than true, in any letter case, gives false rather than an error.
            obj = new Boolean(value);
        } else if ("Byte".equals(type)) {
            obj = new Byte(value);
        } else if ("Date".equals(type)) {
            // Text must be yyyy-mm-dd; the result is a plain java.util.Date at local midnight of
            // that day.
            obj = new Date(java.sql.Date.valueOf(value).getTime());
        } else if ("Time".equals(type)) {
            obj = Time.valueOf(value);
        } else if ("Timestamp".equals(type)) {
            obj = Timestamp.valueOf(value);
        } else if ("Double".equals(type)) {
            obj = Double.valueOf(value);
        } else if ("Short".equals(type)) {
            obj = Short.valueOf(value);
        } else if ("Float".equals(type)) {
            obj = Float.valueOf(value);
        } else if ("Integer".equals(type)) {
            obj = Integer.valueOf(value);
        } else if ("Long".equals(type)) {
            obj = Long.valueOf(value);
        } else if ("BigDecimal".equals(type)) {
            obj = new BigDecimal(value);
        } else {
            obj = value;
        }
        return obj;
    }
}

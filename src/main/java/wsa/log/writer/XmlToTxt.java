/*
 * Builds plain text from SAX events by appending character data as it arrives and adding one space
 * at each start or end tag.
 */
package wsa.log.writer;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX 处理器：收集 XML 文档中的文本内容（不含标签），不同元素的文本以空格分隔。
 */
public class XmlToTxt extends DefaultHandler {
	private final StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		separate();
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		separate();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	/**
	 * 已收集的文本，首尾空白已去除。
	 */
	public String getText() {
		return text.toString().trim();
	}

	/**
	 * Adds no space to empty text or text ending in whitespace; e.g. <a>x</a><b>y</b> gives "x y
	 * ", trimmed to "x y".
	 */
	private void separate() {
		int len = text.length();
		if (len > 0 && !Character.isWhitespace(text.charAt(len - 1)))
			text.append(' ');
	}
}

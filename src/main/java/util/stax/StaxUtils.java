/*
 * Builds StAX stream readers over a byte stream, with or without a named charset, or over a
 * character Reader, each from its own XMLInputFactory with DTD and external entity support turned
 * off. The last method wraps an existing reader so that only the events a StreamFilter accepts
 * come through.
 */
package util.stax;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 *描述：StAX工具类
 */
public final class StaxUtils {

	/**
	 * 构造方法
	 */
	private StaxUtils() {
	}

	/**
	 * DES:创建XML文档StAX对象
	 * @param in
	 *            InputStream
	 * @param encoding
	 *            编码
	 * @return Xml文档临时对象
	 * @throws XMLStreamException
	 *             创建读取对象异常
	 */
	public static XMLStreamReader createXMLStreamReader(InputStream in,
			String encoding) throws XMLStreamException {
		// A new factory on each call means the properties set here never reach any other caller's
		// factory.
		final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// 禁止DTD及外部实体，防止XXE
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// The given encoding decodes the bytes in place of the charset the parser would otherwise
		// detect from the document.
		final XMLStreamReader reader = inputFactory.createXMLStreamReader(in,
				encoding);
		return reader;
	}

	/**
	 * DES:创建XML文档StAX对象
	 * @param in InputStream
	 * @return Xml文档临时对象
	 * @throws XMLStreamException 创建读取对象异常
	 */
	public static XMLStreamReader createXMLStreamReader(InputStream in)
			throws XMLStreamException {
		final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// 禁止DTD及外部实体，防止XXE
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// With no encoding passed, the parser works out the charset itself from the bytes and the
		// XML declaration.
		final XMLStreamReader reader = inputFactory.createXMLStreamReader(in);
		return reader;
	}

	/**
	 * DES:创建XML文档StAX对象
	 * @param in Reader
	 * @return Xml文档临时对象
	 * @throws XMLStreamException 创建读取对象异常
	 */
	public static XMLStreamReader createXMLStreamReader(Reader in)
			throws XMLStreamException {
		final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// 禁止DTD及外部实体，防止XXE
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// A Reader already supplies decoded characters, so no charset applies here.
		final XMLStreamReader reader = inputFactory.createXMLStreamReader(in);
		return reader;
	}

	/**
	 * DES:过滤XML文档StAX
	 * @param reader
	 *            XMLStreamReader
	 * @param filter
	 *            StreamFilter
	 * @return 文档节点
	 */
	public static XMLStreamReader createFilteredReader(XMLStreamReader reader,
			StreamFilter filter) {
		// This factory gets none of the DTD settings. The wrapped reader keeps the settings of the
		// factory that built it.
		final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		try {
			return inputFactory.createFilteredReader(reader, filter);
		} catch (XMLStreamException e) {
			// The checked exception is rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException("Cant' create XMLStreamReader", e); //$NON-NLS-1$
		}
	}
}

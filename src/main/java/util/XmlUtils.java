/*
 * Converts between XML text and DOM documents: getDocument parses a string with a default
 * DocumentBuilderFactory, and toString writes a document back to a string through a Transformer.
 */
package util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM工具类
 */
public final class XmlUtils {

	private XmlUtils() {
	}

	/** Parses the XML text into a DOM document. */
	public static Document getDocument(String xml) throws ParserConfigurationException, SAXException,
			IOException {
		// A new factory is made on each call, so no parser state is shared between threads; by
		// default it is not namespace-aware.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/** Serializes the document to XML text. */
	public static String toString(Document doc) throws TransformerException {
		StringWriter sw = new StringWriter();
		// A Transformer made without a stylesheet copies the tree unchanged, and its default
		// output settings decide the declaration and indenting.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
				new StreamResult(sw));
		return sw.toString();
	}
}

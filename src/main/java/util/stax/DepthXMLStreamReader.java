package util.stax;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * XMLStreamReader that counts the element depth: +1 for each START_ELEMENT and -1 for each
 * END_ELEMENT returned by next() or nextTag(), and -1 when getElementText() reads up to the end
 * tag. Events read on the wrapped reader directly are not counted.
 */
public class DepthXMLStreamReader extends StreamReaderDelegate {
	private int depth;

	public DepthXMLStreamReader(XMLStreamReader reader) {
		super(reader);
	}

	public int getDepth() {
		return depth;
	}

	@Override
	public int next() throws XMLStreamException {
		return count(super.next());
	}

	@Override
	public int nextTag() throws XMLStreamException {
		return count(super.nextTag());
	}

	@Override
	public String getElementText() throws XMLStreamException {
		String text = super.getElementText();
		depth--;
		return text;
	}

	/** Updates the depth for an event that was just read and returns it. */
	protected int count(int event) {
		if (event == XMLStreamConstants.START_ELEMENT)
			depth++;
		else if (event == XMLStreamConstants.END_ELEMENT)
			depth--;
		return event;
	}
}

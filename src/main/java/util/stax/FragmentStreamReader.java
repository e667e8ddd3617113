package util.stax;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the XML from where the wrapped reader stands as a document of its own: the first next()
 * returns START_DOCUMENT without moving, the second returns the element the reader stands on, or
 * moves to the first element after it (e.g. the root of a new reader). Reading then goes on to
 * the end of the wrapped reader's document.
 */
public class FragmentStreamReader extends DepthXMLStreamReader {
	private static final int NOT_STARTED = 0;
	private static final int DOCUMENT_STARTED = 1;
	private static final int READING = 2;

	private int state = NOT_STARTED;

	public FragmentStreamReader(XMLStreamReader reader) {
		super(reader);
	}

	@Override
	public int next() throws XMLStreamException {
		if (state == NOT_STARTED) {
			state = DOCUMENT_STARTED;
			return XMLStreamConstants.START_DOCUMENT;
		}
		if (state == DOCUMENT_STARTED) {
			state = READING;
			XMLStreamReader reader = getParent();
			while (reader.getEventType() != XMLStreamConstants.START_ELEMENT && reader.hasNext())
				reader.next();
			return count(reader.getEventType());
		}
		return super.next();
	}

	@Override
	public int getEventType() {
		if (state == DOCUMENT_STARTED)
			return XMLStreamConstants.START_DOCUMENT;
		return super.getEventType();
	}
}

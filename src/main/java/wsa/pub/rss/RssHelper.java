/*
 * Writes an RSS 2.0 document for a channel and its items to a servlet response. Channel and item
 * titles and descriptions go out as CDATA, and links are passed through StringUtils.normalXml. A
 * null title, link or description becomes an empty element, while a null author or publication
 * date is left out. The XML is built fully in memory, encoded as UTF-8, and written in one call
 * before the stream is closed.
 */
package wsa.pub.rss;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import util.StringUtils;

import wsa.xml.XmlBufferWriter;

public class RssHelper {

	/**
	 * This is a key name, "maxRssItems", for the maximum item count. It is not read inside this
	 * class.
	 */
	public static final String MAX_RSS_ITEMS = "maxRssItems";

	public static void doOutPut(int servletVer, HttpServletResponse res, RssChannel channel) throws IOException, ServletException {
		res.setContentType("application/xml");
		res.setCharacterEncoding("UTF-8");

		XmlBufferWriter xbw = new XmlBufferWriter();
		xbw.writeStartDocument();
		xbw.writeStartElement("rss");
		xbw.writeAttribute("version", "2.0");
		xbw.writeStartElement("channel");
		{
			xbw.writeStartElement("title");
			String title = channel.getTitle();
			if (title == null) 
				title = "";
			xbw.writeCData(title);
			xbw.writeEndElement();
			
			xbw.writeStartElement("link");
			String link = channel.getLink();
			if (link == null) 
				link = "";
			xbw.writeCharacters(StringUtils.normalXml(link));
			xbw.writeEndElement();
			
			List<RssItem> items = channel.getItems();
			// A null item list yields a channel with only its title and link.
			if (items != null) {
				String author = null;
				String description = null;
				Date pubDate = null;
				Iterator<RssItem> it = items.iterator();
				while (it.hasNext()) {
					RssItem item = it.next();
					xbw.writeStartElement("item");
					{
						// The channel-level title and link variables are reused for each item,
						// because the channel values have already been written.
						title = item.getTitle();
						if (title == null) 
							title = "";
						xbw.writeStartElement("title");
						xbw.writeCData(title);
						xbw.writeEndElement();
						
						link = item.getLink();
						if (link == null) 
							link = "";
						xbw.writeStartElement("link");
						xbw.writeCharacters(StringUtils.normalXml(link));
						xbw.writeEndElement();
						
						author = item.getAuthor();
						if (author != null) {
							xbw.writeStartElement("author");
							xbw.writeCharacters(author);
							xbw.writeEndElement();
						}
						
						pubDate = item.getPubDate();
						if (pubDate != null) {
							xbw.writeStartElement("pubDate");
							// pubDate is written in RFC 822 form.
							xbw.writeCharacters(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(pubDate));
							xbw.writeEndElement();
						}
						
						description = item.getDescription();
						if (description == null) 
							description = "";
						xbw.writeStartElement("description");
						xbw.writeCData(description);
						xbw.writeEndElement();
					}
					xbw.writeEndElement();
				}
			}
		}
		xbw.writeEndElement();
		xbw.writeEndElement();
		
		byte[] bts = xbw.toXml().getBytes("UTF-8");
		OutputStream out = res.getOutputStream();
		try {
			out.write(bts, 0, bts.length);
			out.flush();
		} catch (IOException e) {
			// A write failure is only printed. The finally block still closes the response stream.
			e.printStackTrace();
		} finally {
			out.close();
		}		
		
	}

}

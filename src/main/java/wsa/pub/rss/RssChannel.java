/*
 * Holds an RSS channel's title, link and item list as plain fields; setItems stores the given list
 * itself, so later changes to that list show through getItems.
 */
package wsa.pub.rss;

import java.util.List;

/**
 * An RSS 2.0 channel: title, link and its items.
 */
public class RssChannel {

	private String title;

	private String link;

	private List<RssItem> items;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public List<RssItem> getItems() {
		return items;
	}

	public void setItems(List<RssItem> items) {
		this.items = items;
	}
}

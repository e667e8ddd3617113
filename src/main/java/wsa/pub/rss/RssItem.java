/*
 * Holds one RSS item's title, link, author, description and publication date as plain fields with
 * no checks; any of them stays null until set.
 */
package wsa.pub.rss;

import java.util.Date;

/**
 * One item of an RSS channel.
 */
public class RssItem {

	private String title;

	private String link;

	private String author;

	private String description;

	/**
	 * The given Date object itself is stored, not a copy, so changing that Date afterwards changes
	 * this item's date too.
	 */
	private Date pubDate;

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

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}
}

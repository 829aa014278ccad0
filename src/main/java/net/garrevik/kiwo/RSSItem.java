package net.garrevik.kiwo;

import java.io.Serializable;

/**
 * One post of the news feed, which merges the festival's Twitter and Facebook posts.
 */
public class RSSItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String title;
	private String date;
	private String link;
	private String description;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * True for a post from Twitter, whose link is on twitter.com.
	 */
	public boolean getSocial() {
		return link != null && link.matches("https?://(www\\.)?twitter\\.com/.*");
	}
}

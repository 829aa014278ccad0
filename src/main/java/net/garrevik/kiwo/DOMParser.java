/*
 * Downloads an XML document from a URL with the platform DOM parser and copies the title, pubDate,
 * link and description of every item element into an RSSFeed, in document order. Any failure, from
 * opening the stream to parsing, is printed and turns into a null result.
 */
package net.garrevik.kiwo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an RSS 2.0 feed into an RSSFeed.
 */
public class DOMParser {

	/**
	 * Returns the feed at url with its items, or null on any error.
	 */
	public RSSFeed parseXml(String url) {
		try {
			InputStream in = new URL(url).openStream();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(in));
			in.close();
			RSSFeed feed = new RSSFeed();
			NodeList nodes = doc.getElementsByTagName("item");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element node = (Element) nodes.item(i);
				RSSItem item = new RSSItem();
				item.setTitle(text(node, "title"));
				item.setDate(text(node, "pubDate"));
				item.setLink(text(node, "link"));
				item.setDescription(text(node, "description"));
				feed.addItem(item);
			}
			return feed;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private String text(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		// A missing child tag gives an empty string, not null; of several matches, only the first
		// is used.
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}
}

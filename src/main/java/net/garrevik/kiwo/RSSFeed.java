package net.garrevik.kiwo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The items of one news feed, cached with ObjectOutputStream and handed on in a Bundle.
 */
public class RSSFeed implements Serializable {
	/**
	 * Kept fixed so a feed cached by ObjectOutputStream still reads back after compatible changes.
	 */
	private static final long serialVersionUID = 1L;
	private List<RSSItem> items = new ArrayList<RSSItem>();

	public void addItem(RSSItem item) {
		items.add(item);
	}

	/**
	 * location is a zero-based index; a value out of range throws.
	 */
	public RSSItem getItem(int location) {
		return items.get(location);
	}

	public int getItemCount() {
		return items.size();
	}
}

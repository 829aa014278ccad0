/*
 * Builds the detail view for one news item. It reads the serialized RSSFeed and the index pos from
 * the fragment arguments, then fills the title and date views and renders the description's HTML
 * as styled text.
 */
package net.garrevik.kiwo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one news item: the "feed" argument's item at "pos".
 */
public class RSSDetailFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rss_detail, container, false);
		RSSFeed feed = (RSSFeed) getArguments().getSerializable("feed");
		// pos must be a valid index, since getItem reads the list directly.
		RSSItem item = feed.getItem(getArguments().getInt("pos"));
		((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
		((TextView) view.findViewById(R.id.date)).setText(item.getDate());
		((TextView) view.findViewById(R.id.description)).setText(Html.fromHtml(item.getDescription()));
		return view;
	}
}

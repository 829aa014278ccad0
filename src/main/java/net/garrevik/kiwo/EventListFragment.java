package net.garrevik.kiwo;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the events of the "type" argument, soonest first; for the type "location" the "param"
 * argument names the place. A tap adds the event to the favourites.
 */
public class EventListFragment extends ListFragment {
	private EventDatabase db;
	private ArrayList<HashMap<String, String>> events;

	public EventListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opened here and closed in onDestroy. The list is read only once, so a favourite added
		// later appears only in a newly created fragment.
		db = new EventDatabase(getActivity());
		// "type" must be present; "param" is only read for the type "location".
		events = db.getEvents(getArguments().getString("type"),
				getArguments().getString("param"));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setListAdapter(new SimpleAdapter(getActivity(), events,
				R.layout.event_list_item, new String[] {"title", "time", "name"},
				new int[] {R.id.title, R.id.date, R.id.location}));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Tapping the same event again stores it a second time.
		db.addFavorite(events.get(position).get("evid"));
		Toast.makeText(getActivity(), "Zu den Favoriten hinzugefügt.",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		db.close();
	}
}

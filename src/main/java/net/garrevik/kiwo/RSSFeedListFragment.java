/*
 * Lists the items of one RSS feed whose URL comes from the fragment arguments. With a connected
 * network it fetches and parses the feed on a background task and saves it by Java serialisation
 * to a private cache file. Offline it reads that cache instead, and with neither it shows an
 * alert. The feed field is shared by the loader, the adapter and the click handler, which hands
 * the whole feed and the tapped position to RSSDetailFragment.
 */
package net.garrevik.kiwo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class RSSFeedListFragment extends ListFragment {
	private String RSSFEEDURL = "";
	public static final String EXTRA_URL = "feedurl";
	CustomListAdapter adapter;
	ListView lv;
	RSSFeed feed;
	ProgressDialog dialog;
	String fileName;

	public RSSFeedListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RSSFEEDURL = getArguments().getString(EXTRA_URL);

		// Cache file in the app's private storage, one per feed URL, written after each successful
		// load and read back when offline.
		fileName = "kiwo" + RSSFEEDURL.hashCode() + ".td";
		// hashCode can be negative, so a hash of -1234 gives kiwo-1234.td; getFileStreamPath only
		// resolves the path, and existence is checked below.
		File file = getActivity().getBaseContext().getFileStreamPath(fileName);
		final ConnectivityManager conMgr = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network takes precedence: the cache is read only when no active network is both
		// connected and available.
		if (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isConnected()
				&& conMgr.getActiveNetworkInfo().isAvailable()) {
			// open the url
			new AsyncLoadXMLFeed().execute();

		} else if (file.exists()) {
			// ReadFeed returns null on any read or deserialisation error; the list then stays
			// empty.
			feed = ReadFeed(fileName);

			adapter = new CustomListAdapter(getActivity());
			// the list view is created later; onResume attaches the adapter then
			if (lv != null) {
				lv.setAdapter(adapter);
			}

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Unable to reach server, \nPlease check your connectivity.")
					.setTitle("TD RSS Reader").setCancelable(false)
					.setPositiveButton("Exit",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.feed_list, container, false);
		lv = view.findViewById(android.R.id.list);
		lv.setVerticalFadingEdgeEnabled(true);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Attaches whatever adapter exists; during an online load it may still be null until
		// onPostExecute sets the real one.
		lv.setAdapter(adapter);
	}

	class CustomListAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public CustomListAdapter(FragmentActivity context) {
			layoutInflater = (LayoutInflater) RSSFeedListFragment.this
					.getActivity().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			// A failed fetch or cache read leaves feed null: no rows then.
			return feed == null ? 0 : feed.getItemCount();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than a feed item; onListItemClick works from feed
			// and the position instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View listItem = convertView;
			if (listItem == null) {
				listItem = layoutInflater.inflate(R.layout.feed_list_item,
						null);
			}

			TextView tvTitle = listItem.findViewById(R.id.title);
			TextView tvDate = listItem.findViewById(R.id.date);

			// The icon font is loaded from assets every time a row is bound. The icon TextView
			// then shows the fa_twitter glyph when the item's social flag is true, otherwise
			// fa_facebook.
			Typeface font = Typeface.createFromAsset(getActivity()
					.getAssets(), "fontawesome-webfont.ttf");
			TextView socialicon = listItem
					.findViewById(R.id.drawer_icon);
			socialicon.setTypeface(font);

			tvTitle.setText(feed.getItem(position).getTitle());
			tvDate.setText(feed.getItem(position).getDate());
			if (feed.getItem(position).getSocial()) {
				socialicon.setText(R.string.fa_twitter);
			} else {
				socialicon.setText(R.string.fa_facebook);
			}
			return listItem;
		}

	}

	/**
	 * Serialises the whole RSSFeed into fileName in private mode, overwriting the earlier cache;
	 * errors are printed and swallowed, so the caller cannot tell a write failed.
	 */
	private void WriteFeed(RSSFeed rs) {
		FileOutputStream fOut = null;
		try {

			try {
				fOut = getActivity().openFileOutput(fileName,
						Context.MODE_PRIVATE);
				ObjectOutputStream osw = new ObjectOutputStream(fOut);
				osw.writeObject(rs);
				osw.flush();
			} catch (final Exception e) {
				e.printStackTrace();
			}finally{
				// fOut stays null when openFileOutput throws.
				if (fOut != null) {
					fOut.close();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the deserialised feed, or null when the file is missing or cannot be read or cast;
	 * the stream is closed whenever it was opened.
	 */
	private RSSFeed ReadFeed(String fName) {
		RSSFeed rs = null;
		File file = getActivity().getFileStreamPath(fileName);
		if (!file.exists()) {
			rs = null;
		} else {
			FileInputStream fileIn = null;
			try {
				fileIn = getActivity().openFileInput(fName);
				ObjectInputStream inputStream = new ObjectInputStream(fileIn);
				rs = (RSSFeed) inputStream.readObject();
			} catch (final Exception e) {
				e.printStackTrace();
			}finally{
				try {
					if (fileIn != null) {
						fileIn.close();
					}
				} catch (final IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return rs;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Bundle bundle = new Bundle();
		// RSSFeed goes in as a Serializable, which the cache code also relies on when it writes
		// the feed with ObjectOutputStream.
		bundle.putSerializable("feed", this.feed);
		bundle.putInt("pos", position);
		FragmentManager mFragmentManager = getFragmentManager();
		FragmentTransaction mFragmentTransaction = mFragmentManager
				.beginTransaction();
		RSSDetailFragment rsdFrag = new RSSDetailFragment();
		if (!bundle.isEmpty()) {
			rsdFrag.setArguments(bundle);

			mFragmentTransaction.replace(R.id.content_frame, rsdFrag);
			mFragmentTransaction.addToBackStack(null);

			// Commit the transaction
			mFragmentTransaction.commit();
		}

	}

	private class AsyncLoadXMLFeed extends AsyncTask<String, Integer, Long> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate and shown until onPostExecute dismisses it.
			dialog = ProgressDialog
					.show(getActivity(), "Ladevorgang", "Bitte warten...", true);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			// Runs on the UI thread after doInBackground has set feed; a failed parse leaves feed
			// null, so the adapter shows zero rows.
			adapter = new CustomListAdapter(getActivity());
			lv.setAdapter(adapter);
			dialog.dismiss();
		}

		@Override
		protected Long doInBackground(String... params) {
			DOMParser myParser = new DOMParser();
			feed = myParser.parseXml(RSSFEEDURL);
			// Only a feed with at least one item is cached, so an empty or failed fetch leaves the
			// previous cache file in place.
			if (feed != null && feed.getItemCount() > 0) {
				WriteFeed(feed);

			}
			return null;
		}

	}

}

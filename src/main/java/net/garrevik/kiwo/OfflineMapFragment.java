/*
 * Shows an offline map of Kiel from an MBTiles file and, on a background task, adds one marker
 * overlay chosen by the filter type passed in the fragment arguments. The "wc", "bus" and "parken"
 * filters load a GeoJSON asset, give each marker a fixed icon, and offer through a dialog to leave
 * the app. The "next" and "loaction" filters build markers from EventDatabase rows and open an
 * EventListFragment for the tapped location. onCreate must read the filter before onCreateView
 * starts the task. The overlay field carries the worker thread's result to onPostExecute.
 */
package net.garrevik.kiwo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.UserLocationOverlay;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.tileprovider.tilesource.TileLayer;
import com.mapbox.mapboxsdk.util.DataLoadingUtils;
import com.mapbox.mapboxsdk.views.MapView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class OfflineMapFragment extends Fragment {
	/**
	 * Static, so every instance shares it; each database-backed run of showMap replaces it with
	 * the rows it just queried. Each row is a map read below through its lat, long, name and locid
	 * keys.
	 */
	static ArrayList<HashMap<String, String>> locations = new ArrayList<HashMap<String, String>>();
	private MapView mv;
	private EventDatabase db;
	/**
	 * Start centre applied in onPreExecute; this class only reads it, and getMapCenter asks the
	 * view instead.
	 */
	private LatLng mapCenter = new LatLng(54.322831, 10.133733);
	private TileLayer mbTileLayer;
	/**
	 * Argument key under which the caller passes the filter type; onCreate reads it, so the
	 * fragment must be given arguments.
	 */
	public static final String EXTRA_FILTERTYPE = "type";
	private String filterType;

	public OfflineMapFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here, and filterType must be set before showMap runs,
		// because doInBackground calls equalsIgnoreCase on it directly.
		filterType = getArguments().getString(EXTRA_FILTERTYPE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_offlinemap, container,
				false);
		mv = view.findViewById(R.id.mapview);
		mv.setUserLocationEnabled(true).setUserLocationTrackingMode(
				UserLocationOverlay.TrackingMode.FOLLOW);
		// Only used to build the path; the tile layer reads a file that must already sit at
		// <external files dir>/kiel.mbtiles.
		final String mbTilesAsset = "kiel.mbtiles";
		String tempFilename = getActivity().getExternalFilesDir(null)
				+ File.separator + mbTilesAsset;
		File destFile = new File(tempFilename);
		mbTileLayer = new MBTilesLayer(destFile);
		mv.setTileSource(mbTileLayer);
		// clear the whole back stack
		FragmentManager mFragmentManager = getActivity()
				.getSupportFragmentManager();
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so the map starts with an
		// empty back stack and earlier fragment transactions are reversed.
		mFragmentManager.popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// Starts the marker load; mv must already be assigned, because onPreExecute sets zoom and
		// centre on it.
		new showMap().execute();
		return view;

	}

	/**
	 * Only valid after onCreateView has assigned mv; before that mv is null.
	 */
	public LatLng getMapCenter() {
		return mv.getCenter();
	}

	public void setMapCenter(ILatLng latlng) {
		mv.setCenter(latlng);
	}

	/**
	 * Loads markers for filterType off the UI thread: onPreExecute sets zoom 15 and the start
	 * centre, doInBackground builds at most one overlay, and onPostExecute attaches it.
	 */
	private class showMap extends AsyncTask<String, Integer, Long> {
		/**
		 * The marker overlay built in doInBackground; it is added to the map on the UI thread.
		 */
		private ItemizedIconOverlay overlay;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mv.setZoom(15.0f);
			mv.setCenter(mapCenter);
			mv.setUserLocationEnabled(true).setUserLocationTrackingMode(
					UserLocationOverlay.TrackingMode.FOLLOW);

		}

		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Long result) {
			// The overlay built on the worker thread is added here, on the UI thread, then drawn.
			if (overlay != null) {
				mv.addItemizedOverlay(overlay);
			}
			mv.invalidate();
		}

		@Override
		protected Long doInBackground(String... params) {
			// Each GeoJSON branch parses the asset, keeps only Marker objects, gives each one the
			// filter's icon and wraps them in a single overlay. Any exception before that
			// assignment leaves overlay null, so no markers are shown.
			if (filterType.equalsIgnoreCase("wc")) {
				try {
					ArrayList<Object> objects = DataLoadingUtils
							.createUIObjectsFromGeoJSONObjects(
									DataLoadingUtils.loadGeoJSONFromAssets(
											getActivity(), "wc.geojson"), null);
					final ArrayList<Marker> markers = new ArrayList<Marker>();
					for (Object object : objects) {
						if (object instanceof Marker) {
							BitmapDrawable markerbmp = (BitmapDrawable) getActivity()
									.getResources().getDrawable(R.drawable.wc);
							((Marker) object).setMarker(markerbmp);
							markers.add((Marker) object);
						}
					}
					// The gesture listener runs later on the UI thread; item is final so the
					// dialog's click handler can still read it.
					overlay = new ItemizedIconOverlay(
							getActivity(), markers,
							new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
								@Override
								public boolean onItemSingleTapUp(int index,
										final Marker item) {
									// A tap shows the title briefly, then asks before handing off
									// to another app; choosing Abbrechen just closes the dialog.
									Toast.makeText(getActivity(),
											item.getTitle(),
											Toast.LENGTH_SHORT).show();
									new AlertDialog.Builder(getActivity())
											.setIcon(
													android.R.drawable.ic_dialog_alert)
											.setTitle("Frage")
											.setMessage(
													"Möchten Sie die App verlassen und eine Kartenanwendung öffnen?")
											.setPositiveButton(
													"Ja",
													new DialogInterface.OnClickListener() {

														public void onClick(
																DialogInterface dialog,
																int whichButton) {

															String label = item
																	.getTitle();
															// Example: a point at 54.32, 10.13 titled "WC Nord"
															// yields
															// geo:54.32,10.13?q=54.32%2C10.13(WC%20Nord)&z=16,
															// since Uri.encode escapes the comma and the space
															// but keeps the parentheses.
															String uriBegin = "geo:"
																	+ item.getPoint()
																			.getLatitude()
																	+ ","
																	+ item.getPoint()
																			.getLongitude();
															String query = item
																	.getPoint()
																	.getLatitude()
																	+ ","
																	+ item.getPoint()
																			.getLongitude()
																	+ "("
																	+ label
																	+ ")";
															String encodedQuery = Uri
																	.encode(query);
															String uriString = uriBegin
																	+ "?q="
																	+ encodedQuery
																	+ "&z=16";
															Uri uri = Uri
																	.parse(uriString);
															Intent intent = new Intent(
																	Intent.ACTION_VIEW,
																	uri);
															getActivity()
																	.startActivity(
																			intent);
														}
													}).setNegativeButton(
													"Abbrechen", null).show();
									return false;
								}

								@Override
								public boolean onItemLongPress(int index,
										Marker item) {
									return false;
								}
							});

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (filterType.equalsIgnoreCase("bus")) {
				try {
					ArrayList<Object> objects = DataLoadingUtils
							.createUIObjectsFromGeoJSONObjects(
									DataLoadingUtils.loadGeoJSONFromAssets(
											getActivity(), "bus.geojson"), null);
					final ArrayList<Marker> markers = new ArrayList<Marker>();
					for (Object object : objects) {
						if (object instanceof Marker) {
							BitmapDrawable markerbmp = (BitmapDrawable) getActivity()
									.getResources().getDrawable(R.drawable.bus);
							((Marker) object).setMarker(markerbmp);
							markers.add((Marker) object);
						}
					}
					overlay = new ItemizedIconOverlay(
							getActivity(), markers,
							new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
								@Override
								public boolean onItemSingleTapUp(int index,
										final Marker item) {
									Toast.makeText(getActivity(),
											item.getTitle(),
											Toast.LENGTH_SHORT).show();
									new AlertDialog.Builder(getActivity())
											.setIcon(
													android.R.drawable.ic_dialog_alert)
											.setTitle("Frage")
											.setMessage(
													"Möchten Sie die App verlassen und den Browser öffnen?")
											.setPositiveButton(
													"Ja",
													new DialogInterface.OnClickListener() {

														public void onClick(
																DialogInterface dialog,
																int whichButton) {

															// The stop name is encoded after "Kiel%20", so a
															// space in it becomes %20.
															String url = "http://nah.sh.hafas.de/bin/stboard.exe/dox?sqQueryPageDisplayed=yes&selectDate=today&boardType=dep&start=Anzeigen&input=Kiel%20"
																	+ Uri.encode(item.getTitle());
															Intent i = new Intent(
																	Intent.ACTION_VIEW);
															i.setData(Uri
																	.parse(url));
															getActivity()
																	.startActivity(
																			i);
														}
													}).setNegativeButton(
													"Abbrechen", null).show();
									return false;
								}

								@Override
								public boolean onItemLongPress(int index,
										Marker item) {
									return false;
								}
							});

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (filterType.equalsIgnoreCase("parken")) {
				try {
					ArrayList<Object> objects = DataLoadingUtils
							.createUIObjectsFromGeoJSONObjects(
									DataLoadingUtils.loadGeoJSONFromAssets(
											getActivity(), "parken.geojson"), null);
					final ArrayList<Marker> markers = new ArrayList<Marker>();
					for (Object object : objects) {
						if (object instanceof Marker) {
							BitmapDrawable markerbmp = (BitmapDrawable) getActivity()
									.getResources().getDrawable(R.drawable.parken);
							((Marker) object).setMarker(markerbmp);
							markers.add((Marker) object);
						}
					}
					overlay = new ItemizedIconOverlay(
							getActivity(), markers,
							new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
								@Override
								public boolean onItemSingleTapUp(int index,
										final Marker item) {
									Toast.makeText(getActivity(),
											item.getTitle(),
											Toast.LENGTH_SHORT).show();
									new AlertDialog.Builder(getActivity())
											.setIcon(
													android.R.drawable.ic_dialog_alert)
											.setTitle("Frage")
											.setMessage(
													"Möchten Sie die App verlassen und den Browser öffnen?")
											.setPositiveButton(
													"Ja",
													new DialogInterface.OnClickListener() {

														public void onClick(
																DialogInterface dialog,
																int whichButton) {

															String url = "http://kiel.de/parken";
															Intent i = new Intent(
																	Intent.ACTION_VIEW);
															i.setData(Uri
																	.parse(url));
															getActivity()
																	.startActivity(
																			i);
														}
													}).setNegativeButton(
													"Abbrechen", null).show();
									return false;
								}

								@Override
								public boolean onItemLongPress(int index,
										Marker item) {
									return false;
								}
							});

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (filterType.equalsIgnoreCase("next")) {
								// A new EventDatabase is opened on each run. The string passed to
								// getLocations is a condition fragment keeping rows whose
								// startdate is earlier than local now plus 120 minutes, so a run
								// at 12:00 keeps starts before 14:00.
								db = new EventDatabase(getActivity());
				locations = db
						.getLocations(" AND datetime(startdate)<datetime('now','localtime','+120 minutes')) ");

				final ArrayList<Marker> markers = new ArrayList<Marker>();
				for (HashMap<String, String> point : locations) {
					// Coordinates come back as strings and are parsed as float. Near 54 degrees a
					// float resolves steps of only about 0.000004, so the last stored decimals can
					// shift.
					LatLng loc = new LatLng(
							Float.parseFloat(point.get("lat")),
							Float.parseFloat(point.get("long")));
					Marker mark = new Marker(point.get("name"), "", loc);
					BitmapDrawable markerbmp = (BitmapDrawable) getActivity()
							.getResources().getDrawable(R.drawable.kiwomarker);
					// The location id is kept in the sub-description so the tap handler can pass
					// it on as the EventListFragment "param".
					mark.setSubDescription(point.get("locid"));
					mark.setMarker(markerbmp);
					markers.add(mark);
				}

				overlay = new ItemizedIconOverlay(getActivity(),
						markers, new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
							@Override
							public boolean onItemSingleTapUp(int index,
									final Marker item) {

								// The list replaces whatever fills R.id.content_frame and is put
								// on the back stack with type "location" and the tapped locid.
								// Recreating the map's view pops the whole back stack again.
								FragmentManager mFragmentManager = getFragmentManager();
								FragmentTransaction mFragmentTransaction = mFragmentManager
										.beginTransaction();
								EventListFragment eventfrag = new EventListFragment();
								Bundle bundle = new Bundle();
								bundle.putString(
										"type",
										"location");
								bundle.putString(
										"param",
										item.getSubDescription());
								eventfrag.setArguments(bundle);
								// Replace whatever is in the fragment_container
								// view with
								// this fragment,
								// and add the transaction to the back stack so
								// the user can
								// navigate back
								mFragmentTransaction.replace(
										R.id.content_frame, eventfrag);
								mFragmentTransaction.addToBackStack(null);

								// Commit the transaction
								mFragmentTransaction.commit();

								return false;
							}

							@Override
							public boolean onItemLongPress(int index,
									Marker item) {

								return false;
							}
						});
			}
			else if (filterType.equalsIgnoreCase("loaction")) {
				// Builds the same markers and tap handling as the "next" branch, but passes an
				// empty condition string to getLocations.
				db = new EventDatabase(getActivity());
				locations = db
						.getLocations("");

				final ArrayList<Marker> markers = new ArrayList<Marker>();
				for (HashMap<String, String> point : locations) {
					LatLng loc = new LatLng(
							Float.parseFloat(point.get("lat")),
							Float.parseFloat(point.get("long")));
					Marker mark = new Marker(point.get("name"), "", loc);
					BitmapDrawable markerbmp = (BitmapDrawable) getActivity()
							.getResources().getDrawable(R.drawable.kiwomarker);
					mark.setSubDescription(point.get("locid"));
					mark.setMarker(markerbmp);
					markers.add(mark);
				}

				overlay = new ItemizedIconOverlay(getActivity(),
						markers, new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
							@Override
							public boolean onItemSingleTapUp(int index,
									final Marker item) {

								FragmentManager mFragmentManager = getFragmentManager();
								FragmentTransaction mFragmentTransaction = mFragmentManager
										.beginTransaction();
								EventListFragment eventfrag = new EventListFragment();
								Bundle bundle = new Bundle();
								bundle.putString(
										"type",
										"location");
								bundle.putString(
										"param",
										item.getSubDescription());
								eventfrag.setArguments(bundle);
								// Replace whatever is in the fragment_container
								// view with
								// this fragment,
								// and add the transaction to the back stack so
								// the user can
								// navigate back
								mFragmentTransaction.replace(
										R.id.content_frame, eventfrag);
								mFragmentTransaction.addToBackStack(null);

								// Commit the transaction
								mFragmentTransaction.commit();

								return false;
							}

							@Override
							public boolean onItemLongPress(int index,
									Marker item) {

								return false;
							}
						});
			}
			// When filterType matches none of the branches, overlay stays null and onPostExecute
			// only redraws the map.
			return null;
		}

	}

	/**
	 * Offers to open the system location source settings; Cancel only closes the dialog.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		// Setting Dialog Title
		alertDialog.setTitle("GPS settings");

		// Setting Dialog Message
		alertDialog
				.setMessage("GPS is not enabled. Do you want to go to settings menu?");

		// On pressing Settings button
		alertDialog.setPositiveButton("Settings",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						getActivity().startActivity(intent);
					}
				});

		// on pressing cancel button
		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// Showing Alert Message
		alertDialog.show();
	}

}

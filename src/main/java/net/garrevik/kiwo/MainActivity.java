/*
 * Hosts a navigation drawer whose entries swap fragments into the content frame, copies bundled
 * map tiles and GeoJSON files into the app's external files directory, and keeps the local event
 * database up to date. onCreate builds the drawer list, and the list positions are the same
 * numbers that SelectItem switches on. Each onStart runs checkDBUpdate: its background step reads
 * the remote Last-Modified time into lastmodifiedDate, and its UI step compares that time with the
 * date stored in EventDatabase and offers a download. DatabaseDownloadTask snapshots the
 * favourites, streams the file to temp.sqlite with progress, swaps it in, reopens db and re-adds
 * the favourites.
 */
package net.garrevik.kiwo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MainActivity extends ActionBarActivity {

    /**
     * Base directory for every copied asset; it is only assigned in onCreate.
     */
    private File extDir = null;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    List<DrawerItem> dataList;
    CustomDrawerAdapter adapter;
    /**
     * Favourites snapshot taken from the old database in DatabaseDownloadTask.onPreExecute and
     * replayed into the new one after a successful download.
     */
    ArrayList<HashMap<String, String>> favoriten = null;
    Context appContext;
    /**
     * Reassigned to a fresh EventDatabase after each download, so code should read this field
     * rather than keep its own reference.
     */
    private EventDatabase db;
    /**
     * Written on the background thread by checkDBUpdate.doInBackground and read on the UI thread
     * in its onPostExecute. It keeps its previous value, null before the first online check, when
     * the device is offline.
     */
    private Date lastmodifiedDate;
    /**
     * Kept so that onDestroy can cancel a download that is still running.
     */
    private DatabaseDownloadTask mDatabaseDownloadTask = null;
    /**
     * Non-null only between the start of a download and its end or onDestroy; onStart uses it to
     * skip the update check while the dialog is showing.
     */
    ProgressDialog mProgressDialog = null;
    /**
     * Read once at class load from the system property kiwo.db.url, falling back to the literal.
     * The same URL serves both the Last-Modified check and the download.
     */
    private static final String DB_DOWNLOAD_PATH = System.getProperty("kiwo.db.url", "https://static.appdata.example/mobile/db/kiwo/db.sqlite");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Asked once, so the UI thread never waits on it. When storage is not mounted or the
            // directory is unavailable, extDir stays null and the paths below start with "null".
            extDir = getApplicationContext().getExternalFilesDir(null);
        }

        appContext = getApplicationContext();
        // Created before the drawer is set up because checkDBUpdate, started from onStart, reads
        // the stored database date from it.
        db = new EventDatabase(appContext);

        String sourceAssetName = "kiel.mbtiles";
        String targetFileName = extDir + File.separator + sourceAssetName;
        File destFile = new File(targetFileName);
        // The copy runs only while the target is missing, so an existing tile file is never
        // replaced by a newer asset. A partial file left by a failed copy also counts as present
        // on the next start.
        if (!destFile.exists()) {
            try {
                // The asset is stored under the name kiel.mbtiles.png and written without that
                // suffix, as kiel.mbtiles.
                InputStream is = appContext.getAssets().open("kiel.mbtiles.png");
                OutputStream os = new FileOutputStream(targetFileName);
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1 KB chunks until read reports no more bytes; a 2500-byte asset is
                // written as 1024, 1024 and 452 bytes.
                while ( (length = is.read(buffer)) > 0)
                {
                    os.write(buffer, 0, length);
                }
                os.close();
                is.close();
            } catch (IOException e) {
                // An IOException is only logged, so startup continues without the tile file.
                e.printStackTrace();
            }
        }

        // The order of these entries matters. Position 0 is a heading, 1 is the start page, 2, 12
        // and 17 are headings, and the rest map one to one onto the cases in SelectItem. Inserting
        // or removing an entry shifts every later case.
        dataList = new ArrayList<DrawerItem>();
        // The drawer toggle swaps the action bar between these two titles; mTitle is changed later
        // by setTitle.
        mTitle = mDrawerTitle = getTitle();

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);
        // Scrolls the drawer list to its first row; it does not select a row.
        mDrawerList.setSelection(0);

        // set a custom shadow that overlays the main content when the drawer
        // opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                Gravity.START);

        // add item for the listview
        dataList.add(new DrawerItem("Kieler Woche 2015"));
        dataList.add(new DrawerItem("Startseite",getString(R.string.fa_home)));
        dataList.add(new DrawerItem("Programm"));
        dataList.add(new DrawerItem("Als Nächstes",getString(R.string.fa_clock_o)));
        dataList.add(new DrawerItem("Bald in meiner Nähe",getString(R.string.fa_location_arrow)));
        dataList.add(new DrawerItem("Meine Favoriten",getString(R.string.fa_star_o)));
        dataList.add(new DrawerItem("Quicksuche Musikbühnen",getString(R.string.fa_search)));
        dataList.add(new DrawerItem("Quicksuche Kleinkunst",getString(R.string.fa_search)));
        dataList.add(new DrawerItem("Quicksuche Segeln",getString(R.string.fa_search)));
        dataList.add(new DrawerItem("Quicksuche Kinder",getString(R.string.fa_search)));
        dataList.add(new DrawerItem("Quicksuche Wissenschaft",getString(R.string.fa_search)));
        dataList.add(new DrawerItem("Veranstaltungsorte",getString(R.string.fa_map_marker)));
        dataList.add(new DrawerItem("Live"));
        dataList.add(new DrawerItem("News",getString(R.string.fa_file_text_o)));
        dataList.add(new DrawerItem("Regatta - Livecenter",getString(R.string.fa_compass)));
        dataList.add(new DrawerItem("YouTube",getString(R.string.fa_youtube_play)));
        dataList.add(new DrawerItem("KielerWoche.TV",getString(R.string.fa_video_camera)));
        dataList.add(new DrawerItem("Service"));
        dataList.add(new DrawerItem("Toiletten",getString(R.string.fa_map_marker)));
        dataList.add(new DrawerItem("Parkplätze",getString(R.string.fa_map_marker)));
        dataList.add(new DrawerItem("Haltestellen",getString(R.string.fa_map_marker)));
        dataList.add(new DrawerItem("Nützliche Nummern",getString(R.string.fa_phone)));
        dataList.add(new DrawerItem("Fakten & Daten",getString(R.string.fa_lightbulb_o)));
        dataList.add(new DrawerItem("Impressum",getString(R.string.fa_info_circle)));

        // pass the reusable list view
        adapter = new CustomDrawerAdapter(this, R.layout.custom_drawer_item,
                dataList);
        mDrawerList.setAdapter(adapter);

        // The listener ignores rows whose getTitle() is non-null, so heading rows cannot be
        // selected.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // creates call backs for when the drawer is opened or closed
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The home button together with the drawer toggle lets the app icon open and close the
        // drawer; onOptionsItemSelected forwards the taps.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // When open, the toggle shows the activity title, and when closed it shows the title of
        // the current section. invalidateOptionsMenu rebuilds the menu after each change.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close)
        {
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Runs only on a fresh start; after recreation the fragment manager restores the content
        // fragment itself.
        if (savedInstanceState == null) {
            // Entry 0 is a heading in this list, so the start page at position 1 is opened.
            if(dataList.get(0).getTitle() != null) {
                SelectItem(1);
            } else {
                SelectItem(0);
            }
        }

        // copy geojson asset
        String targetFileKML = extDir + File.separator+ "bus.geojson";
        // Each of the three GeoJSON files follows the same copy-if-missing pattern as the tile
        // file, and each is copied independently of the others.
        if(!new File(targetFileKML).exists()) {
            try {
                InputStream kmlis = appContext.getAssets().open("bus.geojson");
                OutputStream kmlos = new FileOutputStream(targetFileKML);
                byte[] kmlbuffer = new byte[1024];
                int kmllength;
                while ((kmllength = kmlis.read(kmlbuffer)) > 0) {
                    kmlos.write(kmlbuffer, 0, kmllength);
                }
                kmlos.close();
                kmlis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // copy geojson asset
        targetFileKML = extDir + File.separator+ "wc.geojson";
        if(!new File(targetFileKML).exists()) {
            try {
                InputStream kmlis = appContext.getAssets().open("wc.geojson");
                OutputStream kmlos = new FileOutputStream(targetFileKML);
                byte[] kmlbuffer = new byte[1024];
                int kmllength;
                while ((kmllength = kmlis.read(kmlbuffer)) > 0) {
                    kmlos.write(kmlbuffer, 0, kmllength);
                }
                kmlos.close();
                kmlis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // copy geojson asset
        targetFileKML = extDir + File.separator+ "parken.geojson";
        if(!new File(targetFileKML).exists()) {
            try {
                InputStream kmlis = appContext.getAssets().open("parken.geojson");
                OutputStream kmlos = new FileOutputStream(targetFileKML);
                byte[] kmlbuffer = new byte[1024];
                int kmllength;
                while ((kmllength = kmlis.read(kmlbuffer)) > 0) {
                    kmlos.write(kmlbuffer, 0, kmllength);
                }
                kmlos.close();
                kmlis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs each time the activity becomes visible, so the update check repeats on every return to
     * the foreground. It is skipped only while a download dialog exists and is showing.
     */
    protected void onStart() {
        super.onStart();
        if(mProgressDialog != null) {
            if(!mProgressDialog.isShowing()) {
                new checkDBUpdate().execute();
            }
        } else {
            new checkDBUpdate().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private class DrawerItemClickListener implements
            ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if(dataList.get(position).getTitle() == null) {
                SelectItem(position);
            }
        }
    }

    /**
     * possition is an index into dataList. The method clears the back stack, builds the fragment
     * and its arguments for that index, replaces the content frame, then updates the checked row
     * and the title and closes the drawer.
     */
    public void SelectItem(int possition) {

        Fragment fragment = null;

        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStack is asynchronous and queues one pop per call, so calling it once for each
        // current entry empties the stack.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }

        // Stays empty for the start page and the default case, in which case setArguments is
        // skipped.
        Bundle args = new Bundle();
        Log.d("SelectItem", "" + possition);

        // Positions without a case, such as the heading rows 0, 12 and 17, fall through to the
        // start page.
        switch (possition) {

            case 1:
                fragment = new StartFragment();
                break;

            //Programm
            case 2:
                fragment = new EventListFragment();
                args.putString("type", "next");
                break;
            case 3:
                fragment = new EventListFragment();
                args.putString("type", "next");
                break;
            case 4:
                fragment = new OfflineMapFragment();
                args.putString("type", "next");
                break;
            case 5:
                fragment = new EventListFragment();
                args.putString("type", "favorite");
                break;
            case 6:
                fragment = new EventListFragment();
                args.putString("type", "musik");
                break;
            case 7:
                fragment = new EventListFragment();
                args.putString("type", "klein");
                break;
            case 8:
                fragment = new EventListFragment();
                args.putString("type", "segeln");
                break;
            case 9:
                fragment = new EventListFragment();
                args.putString("type", "kinder");
                break;
            case 10:
                fragment = new EventListFragment();
                args.putString("type", "wissen");
                break;
            case 11:
                fragment = new OfflineMapFragment();
                args.putString("type", "loaction");
                break;

            //live news
            case 13:
                // The feed address can be overridden through the system property kiwo.feed.url;
                // otherwise the literal is used.
                String feedurl = System.getProperty("kiwo.feed.url", "http://pipes.yahoo.com/pipes/pipe.run?_id=5df3e33c793523e155074b247535bc8e&_render=rss");
                fragment = new RSSFeedListFragment();
                args.putString("feedurl", feedurl);
                break;
            case 14:
                String liveurl = "http://livecenter.kieler-woche.de/";
                fragment = new SimpleWebViewFragment();
                args.putString("url", liveurl);
                break;
            case 15:
                String youtubeurl = "http://www.youtube.com/user/kiwoonline";
                fragment = new SimpleWebViewFragment();
                args.putString("url", youtubeurl);
                break;
            case 16:
                String kiwotvurl = "http://www.kieler-woche.de/segeln/tv.php";
                fragment = new SimpleWebViewFragment();
                args.putString("url", kiwotvurl);
                break;

            //service
            case 18:
                fragment = new OfflineMapFragment();
                args.putString("type", "wc");
                break;
            case 19:
                fragment = new OfflineMapFragment();
                args.putString("type", "parken");
                break;
            case 20:
                fragment = new OfflineMapFragment();
                args.putString("type", "bus");
                break;
            case 21:
                String nummervurl = "file:///android_asset/static/nuetzliche.html";
                fragment = new StaticWebView();
                args.putString("url", nummervurl);
                break;
            case 22:
                String faktenurl = "file:///android_asset/static/fakten.html";
                fragment = new StaticWebView();
                args.putString("url", faktenurl);
                break;
            case 23:
                String impressurl = "file:///android_asset/static/impressum.html";
                fragment = new StaticWebView();
                args.putString("url", impressurl);
                break;
            case 24:
                break;

            default:
                fragment = new StartFragment();
                break;
        }

        if(!args.isEmpty()) {
            fragment.setArguments(args);
        }

        // update the main content by replacing fragments
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

        // update selected item and title, then close the drawer
        mDrawerList.setItemChecked(possition, true);
        // The start page gets a fixed title string instead of its drawer item name.
        if(possition == 1) {
            setTitle("Kieler Woche 2015");
        } else {
            // Other positions use the entry's item name; position 5, for example, gives "Meine
            // Favoriten".
            setTitle(dataList.get(possition).getItemName());
        }
        mDrawerLayout.closeDrawer(mDrawerList);
        // Closes any soft keyboard left open by the view that had focus in the replaced fragment.
        hideKeyboard();

    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored so that onDrawerClosed can restore this title after the drawer has shown its own.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer indicator in line with the drawer's state once the view hierarchy has
        // been restored.
        mDrawerToggle.syncState();
    }
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        // When no view has focus there is no window token to pass, and nothing is done.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is routed to the drawer toggle, which handles only the home button and
        // returns false for any other item.
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    /**
     * Unlike the copies in onCreate, this overwrites any existing kiel.mbtiles and passes an
     * IOException to the caller. It uses extDir, so onCreate must already have set it.
     */
    public void copyMapDB(Context context) throws IOException {

        Context appContext = context.getApplicationContext();
        InputStream is = appContext.getAssets().open("kiel.mbtiles.png");

        OutputStream os = new FileOutputStream(extDir.getAbsolutePath()
                + File.separatorChar + "kiel.mbtiles");

        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) > 0)
        {
            os.write(buffer, 0, length);
        }

        os.close();
        is.close();

    }

    /**
     * With an empty back stack this asks whether to leave the app; otherwise it pops one entry.
     */
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back alone never closes the activity; with an
        // empty stack only the dialog in doExit can finish it.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 0) {
            doExit();
        } else {
            fragmentManager.popBackStack();
        }
    }
    /**
     * A network that is still connecting also counts as online. With no active network,
     * getActiveNetworkInfo returns null and the method returns false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    /**
     * Update check split across threads: doInBackground fetches the remote modification time and
     * onPostExecute decides on the UI thread whether to offer the download.
     */
    private class checkDBUpdate extends AsyncTask<String, Integer, Long> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            Date lastDBUpdateDate = null;
            // An empty stored date means there is nothing to compare with, so no prompt is shown.
            String lastString = db.getDBDate();
            if (!lastString.equalsIgnoreCase("")) {
                // The stored date must use the pattern year-month-day, then 24-hour hours, minutes
                // and seconds.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    lastDBUpdateDate = format.parse(lastString);
                    Log.d("lastDBUpdateDate", lastString);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(lastDBUpdateDate != null && lastmodifiedDate != null) {
                    // The prompt appears only when the server copy is strictly newer. A server
                    // time one second after the stored date prompts, and an equal time does not.
                    if(lastmodifiedDate.after(lastDBUpdateDate)) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                        alertDialog.setPositiveButton("Ja",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A new task is created on each confirmation because an
                                        // AsyncTask instance can run only once.
                                        mDatabaseDownloadTask = new DatabaseDownloadTask();
                                        mDatabaseDownloadTask.execute();
                                    }
                                });

                        alertDialog.setNegativeButton("Nein", null);
                        alertDialog.setMessage("Es sind neue Daten verfügbar. Möchten Sie diese herunterladen? (ca. 25 MB)");
                        alertDialog.setTitle("Kieler Woche");
                        alertDialog.show();
                    }
                }
            }
        }

        @Override
        protected Long doInBackground(String... params) {
            if (isOnline()) {
                long lastmodifiedMillis = LastModified(DB_DOWNLOAD_PATH);
                // When the server sends no Last-Modified header, LastModified returns 0, and the
                // result is the epoch. That is before any stored date after 1970, so no prompt
                // follows.
                lastmodifiedDate = new Date(lastmodifiedMillis);
                Log.d("lastmodified", "" + lastmodifiedDate);
            }
            return null;
        }
    }


    /**
     * Opens a connection to url and reads its Last-Modified header as milliseconds since the
     * epoch, or 0 when the header is absent. setFollowRedirects is a static switch, so it turns
     * off redirects for every later HttpURLConnection in the process, including redirects to the
     * new location.
     */
    public static long LastModified(String url)
    {
        HttpURLConnection.setFollowRedirects(false);

        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // getLastModified sends the request if it has not been sent, so this is where the network
        // call actually happens.
        long date = con.getLastModified();
        con.disconnect();
        if (date == 0)
            System.out.println("No last-modified information.");
        else {
            System.out.println("Last-Modified: " + new Date(date));
        }

        return date;
    }

    private void doExit() {
        // Only "Yes" finishes the activity; "No" has no listener and just closes the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        alertDialog.setNegativeButton("No", null);
        alertDialog.setMessage("M\u00f6chten Sie die Anwendung beenden?");
        alertDialog.setTitle("Kieler Woche");
        alertDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background thread. A cancelled AsyncTask does not run
        // onPostExecute, so the temp file is not swapped in.
        if(mDatabaseDownloadTask != null && (mDatabaseDownloadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            mDatabaseDownloadTask.cancel(true);
        }

        // Dismissed here so that the dialog window does not outlive the activity.
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    /**
     * Downloads the full database file on a background thread and shows its progress in a
     * horizontal dialog. The dialog and the keep-screen-on flag are set up in onPreExecute, and
     * the file swap and reopening happen in onPostExecute.
     */
    private class DatabaseDownloadTask extends AsyncTask<Context, Integer, Boolean> {

        protected void onPreExecute (){
            // The favourites must be read from the old database now, before it is deleted in
            // onPostExecute.
            favoriten = db.getAllFavs();
            mProgressDialog = new ProgressDialog(MainActivity.this);
            mProgressDialog.setTitle("Bitte warten.");
            mProgressDialog.setMessage("Die Daten werden geladen.");
            mProgressDialog.setIndeterminate(false);
            // Progress Dialog Max Value
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The dialog cannot be dismissed by the user; it is closed in onPostExecute or
            // onDestroy. Its scale runs from 0 to 100 percent.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            // Keeps the screen on while this window is shown, so a long download is not
            // interrupted when the display times out.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }

        protected Boolean doInBackground(Context... params) {
            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                int timeoutConnection = 50000;
                // Both timeouts are 50000 ms, or 50 seconds: one for opening the connection and
                // one for each wait for data.
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 50000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                DefaultHttpClient client = new DefaultHttpClient(httpParameters);

                HttpGet get = new HttpGet(DB_DOWNLOAD_PATH);
                HttpResponse response = client.execute(get);

                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                {
                    // Any status other than 200 gives up before a temp file is created.
                    return false;
                }
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = response.getEntity().getContent();
                    long downloadSize = response.getEntity().getContentLength();
                    long downloadedAlready=0;

                    // getDBPath() is joined directly to the file name, so it is expected to end
                    // with a path separator.
                    fos = new FileOutputStream(db.getDBPath() + "temp.sqlite");
                    byte[] buffer = new byte[256];
                    int length = 0;

                    while (((length = is.read(buffer)) != -1))
                    {
                        fos.write(buffer, 0, length);
                        downloadedAlready += length;
                        // Percentage of the announced content length; 5,000,000 of 25,000,000
                        // bytes gives 20.
                        publishProgress((int) (downloadedAlready * 100 / downloadSize));
                    }

                    fos.flush();
                    fos.close();

                    is.close();
                    return true;

                }catch(Exception e1) {
                    // Both streams are closed on a failure, and errors while closing are ignored.
                    // A partial temp.sqlite stays on disk and is overwritten by the next download.
                    try {
                        if(is != null) {
                            is.close();
                        }
                        if(fos != null) {
                            fos.close();
                        }
                    }catch(IOException e2){

                    }
                    e1.printStackTrace();
                    return false;
                }
            } catch (Exception e) {
                // Catches failures of client.execute itself, such as timeouts or an unreachable
                // host, which occur before the inner try block.
                e.printStackTrace();
            }
            return false;
        }

        protected void onProgressUpdate(Integer... progress) {
            if(mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.setProgress(progress[0]);
            }
        }
        protected void onPostExecute(Boolean result) {
            // Only a successful download replaces the current database with temp.sqlite; after a
            // failure kiwo.sqlite and its favourites stay.
            File tempFile =new File(db.getDBPath()+"temp.sqlite");
            if(result.equals(true)) {
                // The old database is deleted before the rename because the temp file takes over
                // its name.
                db.delDB();
                tempFile.renameTo(new File(db.getDBPath()+"kiwo.sqlite"));
            }

            // The database is reopened after a failure as well, so db always refers to a fresh
            // instance after a download.
            db.close();
            db = new EventDatabase(appContext);

            if(mProgressDialog != null) {
                // The dialog is cleared here so that onStart can run update checks again.
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            if(result.equals(true)) {
                if(favoriten.size()>0) {
                    for (HashMap<String, String> fav: favoriten) {
                        // Each saved favourite is added to the new database by its evid value.
                        db.addFavorite(fav.get("evid"));
                    }
                }
                Toast.makeText(MainActivity.this, "Daten erfolgreich geladen.", Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(getApplicationContext(), "Laden der Daten fehlgeschlagen. Bitte versuchen Sie es später erneut.", Toast.LENGTH_LONG).show();
            }
        }
    }
}

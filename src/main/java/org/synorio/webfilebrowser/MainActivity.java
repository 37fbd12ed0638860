/*
 * Browses directory listings served over HTTP, starting from a home list of saved location URLs.
 * Tapping an entry goes to churl, which resolves it against the current URL, then starts a
 * RequestTask that downloads the page and scrapes its links into the shared name/URL lists shown
 * by LazyAdapter. cloc holds the root of the open location and curl the directory being shown;
 * both are empty on the home list, and churlhome restores that state. Locations persist in shared
 * preferences, and the back key walks up one directory, then to home, then asks twice to exit.
 */
package org.synorio.webfilebrowser;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity
{
    SharedPreferences preferences;
    LazyAdapter adapter;
    ActionBar actionBar;
    FloatingActionButton fab;
    ProgressBar pb;
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotificationManager;
    ArrayList<String> listNames;
    ArrayList<String> listUrls;
    /**
     * Saved location roots; on the home list their indices match the adapter rows, which the
     * delete context action relies on.
     */
    ArrayList<String> locations;
    String cloc; //currently selected location
    String curl; //current url (opened directory)
    boolean churl_busy = false;
    /**
     * Armed by the first back press on the home list, so that a second press exits; cleared
     * whenever churl starts a new request.
     */
    boolean back_exit_flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialogNewLocation();
            }
        });

        pb = findViewById(R.id.progress_spinner);
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_launcher);
        actionBar.setDisplayHomeAsUpEnabled(true);

        preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        listNames = new ArrayList<>();
        listUrls = new ArrayList<>();
        locations = new ArrayList<>();

        ListView lv = findViewById(R.id.lvMain);
        // The adapter gets the same list objects this activity later clears and refills.
        adapter = new LazyAdapter(this, listNames, listUrls);
        lv.setAdapter(adapter);
        registerForContextMenu(lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // On the home list the URL is a full location, and inside a location it is a
                // relative link or "../".
                String uri = listUrls.get(pos);
                churl(uri);
            }
        });

        // The stored set keeps no order and no duplicates, so the home list order after a restart
        // may differ from the order locations were added in.
        Set<String> set = preferences.getStringSet("locations", new HashSet<String>());
        for (String s: set) locations.add(s);

        pb.setVisibility(View.GONE);
        // Sets cloc and curl to empty strings before any handler reads them, and shows the saved
        // locations.
        churlhome();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()) {
            case android.R.id.home:
                churlhome();
                break;
            case R.id.action_refresh:
                // "/" skips every branch in churl and just reloads curl, or does nothing on the
                // home list, where curl is empty.
                churl("/");
                break;
            case R.id.add_location:
                dialogNewLocation();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public  void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Delete is offered only on the home list, where each row is a saved location.
        if (v.getId() == R.id.lvMain && cloc.equals("")) {
            menu.add(0, 6, 0, getString(R.string.action_delete));
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId())
        {
            case 6:
                // Row position equals the index in locations because churlhome copies locations
                // into the rows in the same order.
                locations.remove(info.position);
                saveLocations();
                toast(String.format(getString(R.string.location_deleted), listNames.get(info.position)));
                churlhome();
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // An empty cloc means the home list is showing.
            if (cloc.equals("")) {
                if (back_exit_flag) {
                    finish();
                } else {
                    back_exit_flag = true;
                    toast(getString(R.string.back_to_exit));
                }
            } else {
                // At the location root, going up leaves the location instead of trimming below the
                // root.
                if (cloc.equals(curl)) {
                    churlhome();
                } else {
                    churl("../");
                }
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("curl", curl);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored URL goes back through churl, and since it is a full URL it matches the
        // location pattern, which makes it the new cloc as well.
        curl = savedInstanceState.getString("curl");
        listNames.clear();
        listUrls.clear();
        adapter.notifyDataSetChanged();
        if (!curl.isEmpty()) {
            churl(curl);
        }
    }

    public void showMenuPopup()
    {
        // The view is registered only while its menu opens, so a long press on it does nothing
        // otherwise.
        View view = findViewById(R.id.menu_overflow);
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void dialogNewLocation()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_location));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        if (input.getText().toString().equals("")) {
            input.setText("http://");
            input.setSelection(input.getText().length());
        }
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String l = input.getText().toString();
                boolean isValid = true;
                //TODO validate location
                if (isValid) {
                    if (!l.endsWith("/")) l += "/";
                    locations.add(l);
                    saveLocations();
                    churlhome();
                } else {
                    toast(getString(R.string.wrong_location_format));
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void saveLocations()
    {
        SharedPreferences.Editor edit = preferences.edit();
        // A copy is stored, as a set, so duplicate locations are saved once.
        edit.putStringSet("locations", new HashSet<String>(locations));
        edit.commit();
    }

    private void churl(String uri)
    {
        if (uri.equals("")) churlhome();
        if (!uri.equals("/")) {
            // A full http or https URL ending in a slash opens a location and makes it both the
            // root and the current directory.
            if (uri.matches("https?\\:\\/\\/.+\\/")) {
                cloc = uri;
                curl = uri;
            } else if (uri.equals("../")) {
                curl = curl.replaceAll("[^/]+/$", "");
                if (curl.length() < cloc.length()) {
                    churlhome();
                }
            } else if (uri.endsWith("/")) {
                curl += uri;
            } else {
                // Any other link is a file: it is offered to other apps as a stream URL built from
                // the current directory, while curl stays the same.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(curl + uri));
                shareIntent.setType("*/*");
                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
            }
        }
        // churl_busy lets only one RequestTask run at a time. It is cleared in onPostExecute on
        // both success and error, which then loads curl if it changed while the task ran.
        if (!curl.equals("") && !churl_busy) {
            pb.setVisibility(View.VISIBLE);
            churl_busy = true;
            back_exit_flag = false;
            new RequestTask().execute(curl);
            try {
                URL url = new URL(curl);
                actionBar.setTitle(url.getHost());
                // The path is percent-decoded for display, so "/my%20dir/" shows as "/my dir/".
                actionBar.setSubtitle(URLDecoder.decode(url.getPath(), "UTF-8"));
            } catch (Exception e) {
                toast("Can't parse given URL");
            }
        }
    }

    private void churlhome()
    {
        // Empty strings mark the home state that onKeyDown, onCreateContextMenu and churl test
        // for.
        cloc = "";
        curl = "";
        listNames.clear();
        listUrls.clear();
        for (String s: locations) {
            // Locations are shown by their full URL, so a tap passes that URL back to churl.
            listNames.add(s);
            listUrls.add(s);
        }
        adapter.notifyDataSetChanged();
        actionBar.setTitle(R.string.app_name);
        actionBar.setSubtitle(null);
        // The add button is shown only while no location is saved; the menu item still adds more.
        if (listNames.size() > 0) {
            fab.hide();
        } else {
            fab.show();
        }
    }

    private void toast(String text)
    {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    private String humanReadableByteCount(long bytes) {
        // Uses powers of 1000.
        return humanReadableByteCount(bytes, true);
    }

    private String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the number of whole unit steps; for 1500 bytes with unit 1000 it is 1, giving "k"
        // and "1.5 kB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // For 1024-based units an "i" is added, so 2048 bytes gives "2.0 KiB".
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    class RequestTask extends AsyncTask<String, String, String>
    {
        /**
         * Empty after a successful download; otherwise holds the message shown in onPostExecute.
         */
        String error;
        /**
         * The URL this task fetched, compared with curl when the result arrives.
         */
        String url;

        @Override
        protected String doInBackground(String... uri)
        {
            error = "";
            url = uri[0];
            String result = "";
            InputStream input = null;
            try {
                URL connectURL = new URL(uri[0]);
                URLConnection connection = connectURL.openConnection();
                connection.getContentType();
                connection.connect();
                // The whole body is read into memory in 1024-byte chunks through an 8192-byte
                // buffer.
                input = new BufferedInputStream(connectURL.openStream(), 8192);
                OutputStream output = new ByteArrayOutputStream();

                byte data[] = new byte[1024];

                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                // Decoded with the platform default charset.
                result =  output.toString();
                output.flush();
                output.close();
            } catch (IOException e) {
                Log.e("URLConnection", "exception", e);
                error = getString(R.string.error);
            } finally {
                // Closed here, so a failed read also releases the stream and its connection.
                try { if (input != null) input.close(); } catch (IOException e) { }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            pb.setVisibility(View.GONE);
            // A result for a URL that is no longer current is dropped, and curl is loaded instead.
            if (!url.equals(curl)) {
                churl_busy = false;
                churl("/");
                return;
            }
            if (error.equals("")) {
                // Captures the href and the text of anchors written exactly as <a
                // href="...">text</a>; anchors with extra attributes or nested tags are not
                // matched.
                Pattern p = Pattern.compile("\\<a href\\=\\\"([^\\\"]+)\\\"\\>([^\\<]+)<\\/a\\>", Pattern.MULTILINE);
                Matcher m = p.matcher(result);
                listNames.clear();
                listUrls.clear();
                // Every listing starts with a "../" row, which churl handles as a step up.
                listNames.add("../");
                listUrls.add("../");
                while (m.find()) {
                    String uri = m.group(1);
                    String name = m.group(2);
                    // Parent links are skipped because "../" is already present, and links
                    // beginning with "?" or "#" stay on the same page, so they are skipped too.
                    if (uri.equals("../") || name.equals("Parent Directory") || uri.startsWith("?") || uri.startsWith("#"))
                    {
                        continue;
                    }
                    // The "&gt;" entity in link text is shown as a dot.
                    name = name.replaceAll("&gt;", ".");
                    listNames.add(name);
                    listUrls.add(uri);
                }
                adapter.notifyDataSetChanged();
            } else {
                toast(error);
            }
            churl_busy = false;
        }
    }
}

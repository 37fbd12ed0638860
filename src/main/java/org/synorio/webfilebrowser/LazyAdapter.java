/*
 * Shows one list row per entry, pairing a display name with the link that decides the row's icon.
 * The two lists are held by reference, so the owner can edit them and call notifyDataSetChanged.
 * Each row gets its label from the name list and an icon chosen by the suffix of the matching
 * link.
 */
package org.synorio.webfilebrowser;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class LazyAdapter extends BaseAdapter
{
    private Activity activity;
    /**
     * Replaced by the caller's list in the constructor, and must stay the same length as listUrls,
     * since getView reads both at the same position.
     */
    private ArrayList<String> listNames = new ArrayList<>();
    private ArrayList<String> listUrls = new ArrayList<>();
    /**
     * Static and reassigned by every constructor call, so all instances use the inflater of the
     * latest activity.
     */
    private static LayoutInflater inflater=null;

    public LazyAdapter(Activity a, ArrayList<String> listNames, ArrayList<String> listUrls)
    {
        activity = a;
        this.listNames = listNames;
        this.listUrls = listUrls;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return listNames.size();
    }

    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        // A recycled row is reused as is; only its label and icon are rewritten below.
        if (convertView == null) vi = inflater.inflate(R.layout.row, null);
        String name = listNames.get(position);
        String url = listUrls.get(position);

        TextView label = vi.findViewById(R.id.label);
        label.setText(name);
        ImageView image=vi.findViewById(R.id.icon);
        // The page icon is the fallback, for example for "notes.pdf" or for "photo.JPG", because
        // the suffix checks are case-sensitive.
        int icon = R.drawable.ic_file_page;
        // "../" is tested before the generic "/" check because it also ends with a slash and would
        // otherwise get the folder icon.
        if (url.equals("../")) icon = R.drawable.ic_up;
        else if (url.endsWith("/")) icon = R.drawable.ic_folder;
        else if (url.endsWith(".avi")) icon = R.drawable.ic_file_avi;
        else if (url.endsWith(".gif")) icon = R.drawable.ic_file_gif;
        else if (url.endsWith(".jpg")) icon = R.drawable.ic_file_jpg;
        else if (url.endsWith(".mp3")) icon = R.drawable.ic_file_mp3;
        else if (url.endsWith(".mp4")) icon = R.drawable.ic_file_mp4;
        else if (url.endsWith(".mpg")) icon = R.drawable.ic_file_mpg;
        else if (url.endsWith(".png")) icon = R.drawable.ic_file_png;
        else if (url.endsWith(".txt")) icon = R.drawable.ic_file_txt;
        else if (url.endsWith(".wav")) icon = R.drawable.ic_file_wav;
        else if (url.endsWith(".zip")) icon = R.drawable.ic_file_zip;
        image.setImageResource(icon);
        return vi;
    }
}

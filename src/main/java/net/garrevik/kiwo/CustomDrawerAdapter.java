/*
 * Renders the navigation drawer rows from DrawerItem objects. getView reuses the recycled row or
 * inflates the layout given to the constructor, then shows either the title view for a header or
 * the glyph and name for an entry, hiding the other part. The glyph font is loaded once from the
 * assets in the constructor and set on each entry's icon view.
 */
package net.garrevik.kiwo;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the drawer rows: a header shows only its title, an entry its glyph and name.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

    private int layoutResID;
    private Typeface font;

    public CustomDrawerAdapter(Context context, int layoutResourceID,
                               List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.layoutResID = layoutResourceID;
        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated with attachToRoot false because the ListView adds the returned row itself.
            view = LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);
        }
        TextView title = view.findViewById(R.id.drawerTitle);
        View itemLayout = view.findViewById(R.id.itemLayout);
        DrawerItem item = getItem(position);

        // A non-null title marks a header. Visibility is set in both branches because a recycled
        // row may last have shown the other kind.
        if (item.getTitle() != null) {
            title.setText(item.getTitle());
            title.setVisibility(View.VISIBLE);
            itemLayout.setVisibility(View.GONE);
        } else {
            TextView icon = view.findViewById(R.id.drawer_icon);
            icon.setTypeface(font);
            icon.setText(item.getIcon());
            ((TextView) view.findViewById(R.id.drawer_itemName)).setText(item.getItemName());
            title.setVisibility(View.GONE);
            itemLayout.setVisibility(View.VISIBLE);
        }
        return view;
    }
}

/*
 * Wires a DrawerLayout side panel to a list of tattoo categories. The constructor sizes the panel,
 * fills its ListView through DrawerAdapter and forwards each tapped category to the supplied
 * listener. open and close act on the same panel view found at construction, so the layout must
 * contain both the panel id and the list id.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.bizo.memePhoto.R;

import java.util.List;

public final class TattooChooserDrawer {
    private DrawerLayout drawer;
    private ListView drawerList;
    private DrawerAdapter adapter;
    private ViewGroup closeDrawer;

    public interface TattooSelectListener {
        void onTattooSelected(TattooChooserDrawer drawer, TattooCategory category);
    }

    public TattooChooserDrawer(Context context, DrawerLayout drawer, List<TattooCategory> available, final TattooSelectListener listener) {
        this.drawer = drawer;
        
        // This panel view is what openDrawer and closeDrawer target, not the whole DrawerLayout.
        closeDrawer = (ViewGroup)drawer.findViewById(R.id.tattooChooser_drawer);
        drawerList = (ListView)drawer.findViewById(R.id.tattooChooser_drawerList);
        
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) closeDrawer.getLayoutParams();
        // Panel width is 40% of screen width, e.g. 1080 pixels gives 432.
        lp.width = (int) (0.4f * context.getResources().getDisplayMetrics().widthPixels);
        closeDrawer.setLayoutParams(lp);

        adapter = new DrawerAdapter(context,available);
        drawerList.setAdapter(adapter);
        // Captured so the anonymous listener can pass the drawer itself, because inside the
        // listener "this" is the click listener.
        final TattooChooserDrawer chooser = this;
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes back from the adapter's list by position.
                TattooCategory category = (TattooCategory) parent.getItemAtPosition(position);                
                // A null listener makes taps no-ops.
                if(listener != null)
                    listener.onTattooSelected(chooser, category);
            }
        });
    }
    
    public final void open() {        
        drawer.openDrawer(closeDrawer);
    }
    
    public final void close() {
        drawer.closeDrawer(closeDrawer);
    }
    
    static final class DrawerAdapter extends ArrayAdapter<TattooCategory> {
        
        /**
         * Caches the row's icon and label in the view tag so recycled rows skip findViewById.
         */
        static final class ViewHolder {
            public final ImageView icon;
            public final TextView label;
            public ViewHolder(ImageView icon, TextView label) {
                this.icon = icon;
                this.label = label;
            }
        }

        public DrawerAdapter(Context context, List<TattooCategory> objects) {
            this(context, R.layout.tattoo_chooser_drawer_item, objects);
        }

        private LayoutInflater inflater;
        private int layoutResId;
                
        private DrawerAdapter(Context context, int resource, List<TattooCategory> objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
            layoutResId = resource;
        }
        
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ImageView icon = null;
            TextView label = null;
            TattooCategory category = getItem(position);
            // A new row is inflated only when the list has none to recycle.
            if (convertView == null) {
                convertView = inflater.inflate(layoutResId, parent, false);
                icon = (ImageView) convertView.findViewById(R.id.tattooChooserDrawerItem_icon);
                label = (TextView) convertView.findViewById(R.id.tattooChooserDrawerItem_label);
                convertView.setTag(new ViewHolder(icon,label));
            } else {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                icon = holder.icon;
                label = holder.label;
            }
            // Row height is half the list width, e.g. a 432-pixel list gives 216-pixel rows. It is
            // reapplied on every bind.
            int parentWidth = parent.getWidth();
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.height = (int) (0.5f * parentWidth);
            convertView.setLayoutParams(params);
            // The category bitmap is loaded on every bind, recycled rows included.
            icon.setImageBitmap(category.loadBitmap(getContext()));
            label.setText(category.getLocalizedName(getContext()));
            // Caps long names at two lines.
            label.setMaxLines(2);
            return convertView;
        }

    }
}

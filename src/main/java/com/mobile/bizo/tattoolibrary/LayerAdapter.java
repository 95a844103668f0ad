/*
 * Binds a list of LayerItem objects to list rows, each showing the item's text and thumbnail
 * bitmap. Rows are inflated from one layout and then reused, with their two child views cached in
 * a ViewHolder tag so reused rows skip the lookups. Every row is sized from the parent's width,
 * and its text is fitted by the TextFitHelper passed in.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;

public final class LayerAdapter extends ArrayAdapter<LayerItem> {
    private LayoutInflater inflater;
    private TextFitHelper textFitHelper; 
    private int rowLayout;

    static final class ViewHolder {
        public final TextFitTextView layerName;
        public final ImageView layerThumb;
        
        public ViewHolder(TextFitTextView layerName,
                ImageView layerThumb) {
            this.layerName = layerName;
            this.layerThumb = layerThumb;
        }
    }
    
    public LayerAdapter(Context context,
            TextFitHelper sizer,
            List<LayerItem> items) {
        this(context, R.layout.layers_row, sizer, items);
    }
    
    private LayerAdapter(Context context,
            int rowLayout,
            TextFitHelper sizer,
            List<LayerItem> items) {
        super(context, rowLayout, items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rowLayout = rowLayout;
        this.textFitHelper = sizer;
    }
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TextFitTextView layerName;
        ImageView layerThumb;
        
        // A new row is inflated against the parent but not attached, so it gets layout params that
        // the row sizing below can change; a reused row brings its views from its tag.
        if(convertView == null) {
            convertView = inflater.inflate(rowLayout, parent, false);
            layerName = (TextFitTextView) convertView.findViewById(R.id.layer_name);
            layerThumb = (ImageView) convertView.findViewById(R.id.layer_thumb);
            convertView.setTag(new ViewHolder(layerName, layerThumb));
        }
        else {
            ViewHolder vh = (ViewHolder) convertView.getTag();
            layerName = vh.layerName;
            layerThumb = vh.layerThumb;
        }
        
        LayerItem item = getItem(position);
        
        final float height = 0.8F;
        
        // Adjust row layout
        int parentWidth = parent.getWidth();
        ViewGroup.LayoutParams lpR = convertView.getLayoutParams();
        // Row height is 0.8 of the parent's width, e.g. a 500px wide list gives 400px rows; a
        // parent not yet laid out reports width 0 and yields rows of height 0.
        lpR.height = (int) (height * parentWidth);
        convertView.setLayoutParams(lpR);
        
        layerName.setMaxLines(1);
        layerName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        layerName.setText(item.text);
        textFitHelper.fit(layerName);
        
        // Image
        layerThumb.setImageBitmap(item.bitmap);
        
        // Both branches set the background because a reused row still has the one from its
        // previous item.
        if(item.highlighted) {
            layerThumb.setBackgroundResource(R.drawable.layer_element_image_bg);
        }
        else {
            layerThumb.setBackgroundColor(Color.TRANSPARENT);
        }
        
        return convertView;
    }
}

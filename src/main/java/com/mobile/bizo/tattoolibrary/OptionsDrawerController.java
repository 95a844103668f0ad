/*
 * Drives the left drawer panel and its options list, built from one fixed static catalogue of
 * option entries. The constructor sizes the panel to 40% of the screen width and binds
 * visibleOptions to an OptionAdapter. filterOptions later refills that same list in place from the
 * catalogue and notifies the adapter, so the rows shown keep the catalogue order. Callers open or
 * close the drawer and reach the ListView through getOptionsList.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.tattoolibrary.OptionElement.LayoutType;
import com.mobile.bizo.tattoolibrary.OptionElement.OptionType;
import com.mobile.bizo.tattoolibrary.OptionElement.SupportedLayers;
import com.mobile.bizo.widget.TextFitHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class OptionsDrawerController {
    private final DrawerLayout drawerLayout;
    private ViewGroup drawerPanel;
    private ListView optionsList;
    /**
     * Shared with the adapter: filterOptions clears and refills this instance rather than
     * replacing it, since the adapter keeps a reference to it.
     */
    private List<OptionElement> visibleOptions;
    private TextFitHelper sizer;
    private OptionAdapter adapter;
    
    /**
     * Order here is the order the rows appear in. Separator entries have no string or icon (both
     * ids are 0) and go through filters like any other entry, so a filter decides whether
     * separators show.
     */
    private static final OptionElement[] options = new OptionElement[] {
        new OptionElement(R.string.option_layers, R.drawable.option_layers, OptionType.LAYERS, SupportedLayers.BOTH, LayoutType.UPPER_ROW),
        
        new OptionElement(R.string.option_add_tattoo, R.drawable.option_add_tattoo, OptionType.ADD_TATTOO, SupportedLayers.BOTH, LayoutType.UPPER_ROW),
        new OptionElement(R.string.option_opacity, R.drawable.option_opacity, OptionType.OPACITY, SupportedLayers.TATTOO, LayoutType.UPPER_ROW),
        new OptionElement(R.string.option_height, R.drawable.option_height, OptionType.HEIGHT, SupportedLayers.TATTOO, LayoutType.UPPER_ROW),
        new OptionElement(R.string.option_width, R.drawable.option_width, OptionType.WIDTH, SupportedLayers.TATTOO, LayoutType.UPPER_ROW),
        new OptionElement(R.string.option_flip_horizontal, R.drawable.option_flip_horizontal, OptionType.FLIP_HORIZONTAL, SupportedLayers.TATTOO, LayoutType.UPPER_ROW),
        new OptionElement(R.string.option_flip_vertical, R.drawable.option_flip_vertical, OptionType.FLIP_VERTICAL, SupportedLayers.TATTOO, LayoutType.UPPER_ROW),
        new OptionElement(R.string.option_color, R.drawable.option_color, OptionType.COLOR, SupportedLayers.TATTOO, LayoutType.UPPER_ROW),
        new OptionElement(R.string.option_blur, R.drawable.option_blur, OptionType.BLUR, SupportedLayers.TATTOO, LayoutType.UPPER_ROW),
        new OptionElement(R.string.option_contrast, R.drawable.option_contrast, OptionType.CONTRAST, SupportedLayers.TATTOO, LayoutType.UPPER_ROW),
        new OptionElement(R.string.option_brightness, R.drawable.option_brightness, OptionType.BRIGHTNESS, SupportedLayers.TATTOO, LayoutType.UPPER_ROW),
        new OptionElement(R.string.option_reset, R.drawable.option_reset, OptionType.RESET, SupportedLayers.TATTOO, LayoutType.UPPER_ROW),

        new OptionElement(R.string.option_rotate_ccw, R.drawable.option_rotate_ccw, OptionType.ROTATE_CCW, SupportedLayers.PHOTO, LayoutType.UPPER_ROW),
        new OptionElement(R.string.option_rotate_cw, R.drawable.option_rotate_cw, OptionType.ROTATE_CW, SupportedLayers.PHOTO, LayoutType.UPPER_ROW),

        new OptionElement(0, 0, OptionType.SEPARATOR, SupportedLayers.BOTH, LayoutType.SEPARATOR),
        new OptionElement(R.string.option_filters, R.drawable.option_filters, OptionType.FILTERS, SupportedLayers.BOTH, LayoutType.UPPER_ROW, true),
        new OptionElement(0, 0, OptionType.SEPARATOR, SupportedLayers.BOTH, LayoutType.SEPARATOR),

        new OptionElement(R.string.option_menu, R.drawable.option_menu, OptionType.MENU, SupportedLayers.BOTH, LayoutType.LOWER_ROW),
        new OptionElement(R.string.option_rate, R.drawable.option_rate, OptionType.RATE, SupportedLayers.BOTH, LayoutType.LOWER_ROW),
        new OptionElement(R.string.option_share_app, R.drawable.option_share, OptionType.SHARE, SupportedLayers.BOTH, LayoutType.LOWER_ROW)
    };

    /**
     * An option marked BOTH matches any layer; otherwise its layer must equal the one asked for.
     * E.g. OPACITY is TATTOO-only, so it fails for PHOTO, and asking with BOTH matches only BOTH
     * options.
     */
    public static boolean isSupported(OptionElement option, SupportedLayers supportedLayer) {
        return option.supportedLayers == SupportedLayers.BOTH || option.supportedLayers == supportedLayer;
    }
    
    /**
     * Predicate that filterOptions applies to each catalogue entry.
     */
    public static interface OptionFilter {
        public boolean accept(OptionElement opt);
    }
    
    public OptionsDrawerController(Context context, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        drawerPanel = (ViewGroup) drawerLayout.findViewById(R.id.left_drawer);
        optionsList = (ListView) drawerLayout.findViewById(R.id.options_list);
        // Starts with every option visible, copied into a modifiable list because the fixed-size
        // list from Arrays.asList could not be cleared by filterOptions.
        visibleOptions = new ArrayList<OptionElement>(Arrays.asList(options));

        // The cast needs drawerPanel to be a direct child of the DrawerLayout. The width is 40% of
        // the screen, e.g. 1080px gives 432px.
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) drawerPanel.getLayoutParams();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        lp.width = (int) (metrics.widthPixels * 0.4f);
        drawerPanel.setLayoutParams(lp);
        
        sizer = new TextFitHelper();
        adapter = new OptionAdapter(context, sizer, visibleOptions);
        optionsList.setAdapter(adapter);
    }
    
    public final void openDrawer() {
        drawerLayout.openDrawer(drawerPanel);
    }
    
    public final void closeDrawer() {
        drawerLayout.closeDrawer(drawerPanel);
    }
    
    public final ListView getOptionsList() {
        return optionsList;
    }
    
    public final void filterOptions(OptionFilter optFilter) {
        // The sizer is the instance handed to the adapter, and it is reset before
        // notifyDataSetChanged below rebuilds the rows.
        sizer.reset(50.0F);
        visibleOptions.clear();
        for(OptionElement opt : options) {
            if(optFilter.accept(opt)) {
                visibleOptions.add(opt);
            }
        }
        adapter.notifyDataSetChanged();
    }
}

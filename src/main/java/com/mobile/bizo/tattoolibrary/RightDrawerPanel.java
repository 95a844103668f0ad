/*
 * Builds and drives the right-hand drawer of a DrawerLayout, whose content area shows one of three
 * views at a time: the layer list, the effect-filter list or a vertical seek bar container. The
 * constructor looks up the views, sizes the drawer from the screen dimensions, attaches list
 * adapters and prepares two seek bar looks. Opacity mode uses the bar's own progress and thumb
 * drawables. Color mode uses a rounded gradient and a separate thumb, and the gradient is built
 * only once layout has given the bar a height. Callers switch modes through the show methods and
 * read back the views and the color converter, which maps seek bar progress to an RGB color and
 * back.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListView;

import com.mobile.bizo.common.IProgressValueConverter;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class RightDrawerPanel {
    private final DrawerLayout drawerLayout;
    private ViewGroup rightDrawer;
    private ViewGroup titleContainer;
    private ViewGroup seekBarContainer;
    private TextFitTextView titleView;
    private ListView filtersList;
    private ListView layersList;
    
    private TextFitHelper layersSelection;
    private LayerAdapter layersAdapter;
    /**
     * Passed to the LayerAdapter in the constructor and returned by getLayers.
     */
    private List<LayerItem> layers = new LinkedList<LayerItem>();

    private TextFitHelper filtersSelection;
    private EffectFilterAdapter filtersAdapter;
    /**
     * All EffectFilter constants in declaration order, handed to the filter adapter.
     */
    private EffectFilter[] filters = EffectFilter.values();
    private Button resetButton;

    /**
     * Opacity-mode drawables are taken from the seek bar's layout defaults, colorThumbDrawable
     * comes from resources, and gradientDrawable is built after layout.
     */
    private Drawable progressDrawable;
    private Drawable thumbDrawable;
    private Drawable gradientDrawable;
    private Drawable colorThumbDrawable;

    private VerticalSeekBar seekBar;
    /**
     * Drawer width in pixels, fixed in the constructor and reused by applyDrawerPadding.
     */
    private int drawerWidth;
    
    public RightDrawerPanel(Context context, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;

        rightDrawer = (ViewGroup) drawerLayout.findViewById(R.id.right_drawer);
        titleContainer = (ViewGroup) drawerLayout.findViewById(R.id.right_drawer_title_container);
        titleView = (TextFitTextView) drawerLayout.findViewById(R.id.right_drawer_title);

        layersList = (ListView) drawerLayout.findViewById(R.id.layers_list);
        filtersList = (ListView) drawerLayout.findViewById(R.id.filters_list);

        seekBarContainer = (ViewGroup) drawerLayout.findViewById(R.id.right_seekbar_container);
        seekBar = (VerticalSeekBar) drawerLayout.findViewById(R.id.right_seekbar);
        resetButton = (Button) drawerLayout.findViewById(R.id.right_reset);

        // Set right drawer width
        DrawerLayout.LayoutParams rightDrawerParams = (DrawerLayout.LayoutParams) rightDrawer.getLayoutParams();
        // The drawer takes 30% of the screen width, e.g. a 1080 px wide screen gives (int) 324.0 =
        // 324 px.
        rightDrawerParams.width = (int) (0.3f * context.getResources().getDisplayMetrics().widthPixels);
        rightDrawer.setLayoutParams(rightDrawerParams);
        drawerWidth = rightDrawerParams.width;
        
        // Set right drawer title container height
        ViewGroup.LayoutParams rightDrawerTitleContainerParams = titleContainer.getLayoutParams();
        // Title bar height is 7.5% of the screen height, e.g. 1920 px gives 144 px.
        rightDrawerTitleContainerParams.height = (int) (0.075f * context.getResources().getDisplayMetrics().heightPixels);
        titleContainer.setLayoutParams(rightDrawerTitleContainerParams);
        
        // Init layer list
        layersSelection = new TextFitHelper();
        layersAdapter = new LayerAdapter(context, layersSelection, layers);
        layersList.setAdapter(layersAdapter);
        
        // Init filter list
        filtersSelection = new TextFitHelper();
        filtersAdapter = new EffectFilterAdapter(context, filtersSelection, filters);
        filtersList.setAdapter(filtersAdapter);
        
        // Prepare drawables for seek bar
        progressDrawable = seekBar.getProgressDrawable();
        thumbDrawable = seekBar.getThumbDrawable();
        
        //Get colorThumbBmp as drawable
        colorThumbDrawable = context.getResources().getDrawable(R.drawable.right_drawer_color_seekbar_thumb);
           
        //Get dynamic gradient - when sure that layout is performed, and seekbar has valid height
        ViewTreeObserver vto = seekBar.getViewTreeObserver();
        // Captured so the listener can reach the panel's fields; gradientDrawable stays null until
        // this listener has run with a positive height.
        final RightDrawerPanel panel = this;
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() { 
                int height = panel.seekBar.getHeight(); 
                // Before the first layout the height is 0, so the listener keeps firing until a
                // pass gives the bar a real height.
                if(height > 0) {
                    // Eight color stops spread evenly along x from 0 to the bar's height, clamped
                    // at both ends.
                    final LinearGradient progressGradient = 
                            new LinearGradient(0.0f, 0.0f, height, 0.0f,
                            new int[]{0xFF000000, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF, 0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF}, 
                            null, Shader.TileMode.CLAMP);
                    // A 15 dp corner radius converted to pixels for the current density, e.g. 30
                    // px at a density of 2.0; all eight radii (x and y for four corners) share it.
                    int radius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
                    float[] radii = new float[8];
                    Arrays.fill(radii, radius);
                    ShapeDrawable progressShapeDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null)); 
                    progressShapeDrawable.getPaint().setShader(progressGradient);
                    panel.gradientDrawable = progressShapeDrawable;
                    
                    // Unregistering here means the gradient is built only once; otherwise it would
                    // be rebuilt on every layout pass.
                    panel.seekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            } 
        });
        
        // Configures the seek bar for opacity first, then shows the layer list, so the drawer
        // opens on layers with the bar already set to a 0..100 range.
        showOpacityPanel();
        showLayersWithTitle(context.getString(R.string.option_layers));
    }

    public void applyDrawerPadding(float static_fraction) {
        // Right padding is 4% of the drawer width, e.g. 324 px gives (int) 12.96 = 12 px; the
        // other three paddings are kept as they are.
        int paddingRight = (int) (drawerWidth * 0.04f);
        rightDrawer.setPadding(rightDrawer.getPaddingLeft(), rightDrawer.getPaddingTop(), paddingRight, rightDrawer.getPaddingBottom());    
    }
    
    public void openDrawer() {
        drawerLayout.openDrawer(rightDrawer);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(rightDrawer);
    }

    public ViewGroup getRightDrawer() {
        return rightDrawer;
    }

    public ListView getLayersList() {
        return layersList;
    }

    public ListView getFiltersList() {
        return filtersList;
    }
    
    public VerticalSeekBar getSeekBar() {
        return seekBar;
    }

    public Button getResetButton() {
        return resetButton;
    }

    public IProgressValueConverter<Integer> getColorConverter() {
        return colorConverter;
    }
    
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void showLayersWithTitle(String title) {
        setTitle(title);
        showLayers();
    }
    
    public void showLayers() {
        showOnly(layersList); 
    }
    
    public void showFilters() {
        showOnly(filtersList);
    }
    
    public void showOpacityPanel() {
        configureSeekBar(progressDrawable, thumbDrawable, 100);
    }
    
    public void showColorPanel() {
        // Color mode uses progress 0..1791, which is seven bands of 256 steps that colorConverter
        // maps to RGB.
        configureSeekBar(gradientDrawable, colorThumbDrawable, 1791);
    }
    
    private void configureSeekBar(Drawable progressDrawable, Drawable thumbDrawable, int max) {
        // Showing the container hides both lists, so a seek bar mode and a list never appear
        // together.
        showOnly(seekBarContainer);
        seekBar.setProgressDrawable(progressDrawable);
        seekBar.setThumb(thumbDrawable);
        seekBar.setMax(max);
    }
    
    private void showOnly(View view) {
        // INVISIBLE rather than GONE keeps each hidden view's layout space, so switching modes
        // does not resize the drawer contents.
        View[] views = new View[] { layersList, filtersList, seekBarContainer }; 
        for(View v : views) {
            v.setVisibility(view == v ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public List<LayerItem> getLayers() {
        return layers;
    }
    
    public void setLayers(List<LayerItem> layers) {
        // Replaces the list that getLayers returns and asks the adapter to refresh.
        this.layers = layers;
        layersAdapter.notifyDataSetChanged();
    }
    
    /**
     * Maps seek bar progress to a color in 256-step bands chosen by p, and maps a color back to
     * progress by its red and green channels.
     */
    private IProgressValueConverter<Integer> colorConverter = new IProgressValueConverter<Integer>() {
        @Override
        public Integer progressToValue(int p, int maxProgress) {
            int r = 255;
            int g = 0; 
            int b = p;
            
            // Band 0..255: only blue rises, e.g. p = 100 gives rgb(0, 0, 100).
            if(p < 256) {
                r = 0; 
            }
            else if(p < 512) {
                r = 0; 
                g = p % 256; 
                b = 256 - p % 256; 
            }
            else if(p < 768) {
                r = 0; 
                g = 255; 
                b = p % 256; 
            }
            else if(p < 1024) {
                r = p % 256; 
                g = 256 - p % 256; 
                b = 256 - p % 256; 
            }
            else if(p < 1280) {
                b = p % 256; 
            }
            else if(p < 1536) {
                g = p % 256; 
                b = 256 - p % 256; 
            }
            else if(p < 1792) {
                g = 255; 
                b = p % 256; 
            }
            else {
                r = 0; 
                b = 0;
            }
            
            return Color.rgb(r, g, b); 
        }
        @Override
        public int valueToProgress(Integer v, int maxProgress) {
            int r = Color.red(v);
            int g = Color.green(v);
            int b = Color.blue(v);
            
            // The inverse picks the band from red and green. For example, rgb(0, 44, 212) has r =
            // 0 and a middle green, so it returns 256 + 44 = 300, matching the forward example.
            if(r == 0) {
                if(g == 0) {
                    return b;
                } 
                else if(g == 255) {
                    return 512 + b;
                } 
                else {
                    return 256 + g;
                }
            }
            else if(r == 255) {
                if(g == 0) {
                    return 1024 + b;
                }
                else if(g == 255) {
                    return 1536 + b;
                }
                else {
                    return 1280 + g;
                }
            }
            else {
                // Any red strictly between 0 and 255 is read as the 768..1023 band.
                return 768 + r;
            }
        }
    };
}

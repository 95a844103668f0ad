/*
 * Fragment form of the same banner screen, drawing its entries from MoreAppsActivity's static
 * helpers and therefore sharing that class's process-wide data manager. The title may be set at
 * any time: setTitleText stores it, and updateTitleText applies it only once the view exists and
 * the fragment is attached. onCreateView applies it again after inflating, so a title set earlier
 * still appears.
 */
package com.mobile.bizo.moreapps;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;
import java.util.Locale;

public class MoreAppsFragment extends Fragment {
  
  protected TextFitTextView titleTextView;
  protected LinearLayout mainLayout;
  protected LinearLayout bannersLayout;
  /**
   * Null means the uppercased menu_more string resource is shown instead.
   */
  protected String titleText;

  private static final int PORTRAIT_PERCENTAGE_WIDTH = 80;
  private static final int LANDSCAPE_PERCENTAGE_WIDTH = 50;
  
  /**
   * Safe to call before onCreateView. The value is kept and shown when the view is created.
   */
  public void setTitleText(String titleText) {
    this.titleText = titleText;
    updateTitleText();
  }
  
  private synchronized void updateTitleText() {
    // Requires both the inflated title view and an attached fragment, since getString needs the
    // host activity. Otherwise the call does nothing.
    if(titleTextView != null && isAdded()) {
      // The fallback is uppercased with the device's default locale.
      String titleText = this.titleText != null ? this.titleText : getString(R.string.menu_more).toUpperCase(Locale.getDefault());
      titleTextView.setText(titleText);
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the returned view is attached to the container by the fragment
    // machinery.
    View mainLayout = inflater.inflate(R.layout.more_apps, container, false);
      
    titleTextView = (TextFitTextView)mainLayout.findViewById(R.id.more_apps_title);
    updateTitleText();
    
    bannersLayout = (LinearLayout)mainLayout.findViewById(R.id.more_apps_bannersLayout);
    
    // Same data path and fallback as MoreAppsActivity.onCreate.
    List<? extends AppData> appsData = MoreAppsActivity.createDownloadedMoreAppsData(getActivity());
    if(appsData == null || appsData.isEmpty()){
      appsData = MoreAppsActivity.createDefaultMoreAppsData(getActivity());
    }
    
    // Same 80% portrait and 50% landscape banner width within a row weight sum of 100.
    final int percentageWeight = ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? LANDSCAPE_PERCENTAGE_WIDTH : PORTRAIT_PERCENTAGE_WIDTH);
    for(final AppData appData : appsData){
      LinearLayout oneBannerLayout = new LinearLayout(getActivity());
      bannersLayout.addView(oneBannerLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      oneBannerLayout.setOrientation(LinearLayout.HORIZONTAL);
      oneBannerLayout.setGravity(Gravity.CENTER);
      oneBannerLayout.setWeightSum(100.0f);
      
      StrechableImageView bannerView = new StrechableImageView(getActivity());
      oneBannerLayout.addView(bannerView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, percentageWeight));
      bannerView.setImageDrawable(appData.getBannerDrawable(getActivity().getApplicationContext()));
      bannerView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showPage(appData.getLink());
        }
      });
    }
    
    return mainLayout;
  }
  
  private void showPage(String url){
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // Relies on getActivity(), so it assumes the fragment is still attached when the banner is
    // tapped.
    List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(browserIntent, 0);
    if (list.size() > 0) {
        startActivity(browserIntent);
    }
  }
}

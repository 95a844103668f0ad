/*
 * Social tab screen: a ViewPager of four pages, with the author ranking first and three photo
 * galleries after it, the last with defaultOnlyMine set. A TabLayout shows custom icon-and-text
 * views for the tabs. Each TabInfo carries the arguments Bundle given to the fragment its tab
 * creates. The pager adapter records which fragments are currently instantiated, so the page
 * listener can start sign-in on the ranking fragment when its page is selected; the ranking tab's
 * arguments stop it from signing in by itself. The screen also loads an ad and shows a toast when
 * offline on first creation.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.tattoolibrary.AdFragment;
import com.mobile.bizo.tattoolibrary.MainActivity;

public class UsersContentTabsFragment extends AdFragment {

    protected TabsPagerAdapter pagerAdapter;

    private ViewPager pager;
    private TabLayout tabLayout;
    private ViewGroup adContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.users_content, container, false);

        ((MainActivity) getActivity()).initUsersContent();
        ((MainActivity) getActivity()).getPicasso();

        // Tab order fixes page positions 0 to 3. The ranking entry passes Boolean.TRUE, which
        // selects the disableAutostartLogin constructor, so that fragment waits for its page to be
        // selected before signing in.
        final TabsPagerAdapter.TabInfo[] tabs = new TabsPagerAdapter.TabInfo[] {
                new TabsPagerAdapter.TabInfo(R.string.users_content_ranking_title, R.drawable.users_content_tab_ranking, Boolean.TRUE),
                new TabsPagerAdapter.TabInfo(R.string.users_content_popular, R.drawable.users_content_tab_popular, UsersContentGalleryFragment.SortOrder.MOST_POPULAR, false),
                new TabsPagerAdapter.TabInfo(R.string.users_content_new, R.drawable.users_content_tab_new, UsersContentGalleryFragment.SortOrder.MOST_RECENT, false),
                new TabsPagerAdapter.TabInfo(R.string.users_content_local, R.drawable.users_content_tab_local, UsersContentGalleryFragment.SortOrder.MOST_POPULAR, true),
        };

        pager = (ViewPager) v.findViewById(R.id.usersContent_pager);
        pagerAdapter = new TabsPagerAdapter(((MainActivity) getActivity()), getChildFragmentManager(), tabs);
        pager.setAdapter(pagerAdapter);
        // Set before the page listener is attached, so opening on page 1 does not itself trigger
        // sign-in.
        pager.setCurrentItem(1); // set default on most popular tab

        final UsersContentTabsFragment tabsFragment = this;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (tabsFragment.pagerAdapter != null) {
                    // Null when that page's fragment is not currently instantiated, in which case
                    // nothing happens; getLogger itself ignores repeated calls while sign-in is
                    // pending or done.
                    Fragment currentFragment = tabsFragment.pagerAdapter.getFragmentAt(position);
                    if (currentFragment instanceof UsersContentRankingFragment) {
                        ((UsersContentRankingFragment) currentFragment).getLogger();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int b, float c, int d) {

            }
        });

        tabLayout = (TabLayout) v.findViewById(R.id.usersContent_tabs);
        // Creates one tab per adapter page, titled by getPageTitle, before the custom views take
        // over their content.
        tabLayout.setupWithViewPager(pager);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            View tabView = pagerAdapter.createTabView(i);
            tab.setCustomView(tabView);

            // The custom views start unselected, so the one for the tab selected at setup is
            // marked by hand.
            tabView.setSelected(tabLayout.getSelectedTabPosition() == i);
        }

        // adding dividers between tabs
        View slidingTabStrip = tabLayout.getChildAt(0);
        // The TabLayout's first child is taken as the tab strip; dividers go between the tabs only
        // if it is a LinearLayout.
        if (slidingTabStrip instanceof LinearLayout) {
            ((LinearLayout) slidingTabStrip).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            Drawable drawable = getResources().getDrawable(R.drawable.users_content_tabs_separator);
            ((LinearLayout) slidingTabStrip).setDividerDrawable(drawable);
        }

        // ads
        adContainer = (ViewGroup)v.findViewById(R.id.usersContent_adContainer);
        loadAd(getApp().getFeedbackUrl(), adContainer, true);

        // show offline info
        if(savedInstanceState == null) {
            // Checked only on first creation, not when recreated from saved state, so the toast is
            // not repeated.
            if(!NetHelper.isOnline(getActivity())) {
                Toast.makeText(getActivity(), R.string.users_content_offline, Toast.LENGTH_SHORT).show();
            }
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public static final class TabsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Title and icon resources for one tab, whether it shows the ranking, and the arguments
         * Bundle its fragment receives.
         */
        public static final class TabInfo {

            public final int titleRes;
            public final int iconRes;
            public final Bundle arguments;
            public final boolean isRanking;

            /**
             * Base constructor: starts with an empty Bundle that the public constructors fill.
             */
            private TabInfo(int titleRes, int iconRes, boolean isRanking) {
                this.titleRes = titleRes;
                this.iconRes = iconRes;
                this.isRanking = isRanking;
                this.arguments = new Bundle();
            }

            public TabInfo(int titleRes, int iconRes, UsersContentGalleryFragment.SortOrder sortOrderIndex, Boolean onlyMine) {
                this(titleRes, iconRes, false);

                if (sortOrderIndex != null) {
                    // Stored as the enum's ordinal, so the gallery fragment receives it as an int
                    // index; a null sort order or onlyMine leaves its key absent.
                    this.arguments.putInt("defaultSortOrderIndex", sortOrderIndex.ordinal());
                }
                if (onlyMine != null) {
                    this.arguments.putBoolean("defaultOnlyMine", onlyMine);
                }
            }

            public TabInfo(int titleRes, int iconRes, Boolean disableAutostartLogin) {
                this(titleRes, iconRes, true);

                if (disableAutostartLogin != null) {
                    this.arguments.putBoolean("disableAutostartLogin", disableAutostartLogin);
                }
            }
        }

        /**
         * Maps position to live fragment, filled in instantiateItem and cleared in destroyItem;
         * only pages the pager currently holds are present.
         */
        private SparseArray<Fragment> fragments = new SparseArray<>();

        private Context context;
        private TabInfo[] tabs;

        public TabsPagerAdapter(Context context, FragmentManager fm, TabInfo[] tabs) {
            super(fm);

            this.context = context;
            this.tabs = tabs;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment for the position exists yet;
            // the tab's own arguments Bundle is attached.
            TabInfo tab = tabs[position];

            Fragment fragment;
            if (tab.isRanking) {
                fragment = new UsersContentRankingFragment();
            } else {
                fragment = new UsersContentGalleryFragment();
            }
            fragment.setArguments(tab.arguments);

            return fragment;
        }

        @Override
        public int getCount() {
            // Null tabs means no pages.
            return tabs != null ? tabs.length : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return context.getString(tabs[position].titleRes);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns an existing fragment when there is one, so the map also picks
            // up fragments restored by the FragmentManager instead of created by getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);

            fragments.put(position, fragment);

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);

            super.destroyItem(container, position, object);
        }

        public Fragment getFragmentAt(int position) {
            return fragments.get(position);
        }

        public View createTabView(int i) {
            View tabView = LayoutInflater.from(context).inflate(R.layout.users_content_tab, null);
            TextView textView = (TextView) tabView.findViewById(R.id.usersContentTab_text);
            textView.setText(tabs[i].titleRes);
            ((ImageView) tabView.findViewById(R.id.usersContentTab_icon)).setImageResource(tabs[i].iconRes);

            // fixed width of the tab text, relative to the screen width
            ViewGroup.LayoutParams params = textView.getLayoutParams();
            // The text width is fixed at 20% of screen width, e.g. 1080 pixels gives 216, so every
            // tab's text gets the same width whatever its title.
            params.width = (int) (0.2f * context.getResources().getDisplayMetrics().widthPixels);
            textView.setLayoutParams(params);

            return tabView;
        }
    }
}

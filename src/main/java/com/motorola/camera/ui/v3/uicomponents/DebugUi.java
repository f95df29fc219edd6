/*
 * Debug screen made of a ViewPager of report fragments whose pages are tied to action bar tabs.
 * Its view is a stub that is inflated only on first entry to the DEBUG_UI state; inflation builds
 * the fragment list and a matching tab for each report enabled in DeveloperMenu, in the same
 * order. Entering DEBUG_UI shows the action bar and posts a message whose handler sizes the pager
 * below the bar, shows the view and refreshes the fragments; leaving DEBUG_UI hides both again.
 * Swiping a page selects its tab, and choosing a tab moves the pager, so page index and tab index
 * must keep matching.
 */
package com.motorola.camera.ui.v3.uicomponents;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.motorola.camera.CameraApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.fragments.CalibrationDataFragment;
import com.motorola.camera.fragments.CpuReportFragment;
import com.motorola.camera.fragments.CurrentReportFragment;
import com.motorola.camera.fragments.DebugFragmentFactory;
import com.motorola.camera.fragments.KpiReportFragment;
import com.motorola.camera.fragments.RequeryBehavior;
import com.motorola.camera.fragments.SettingsFragment;
import com.motorola.camera.fragments.VideoReportFragment;
import com.motorola.camera.fsm.States;
import com.motorola.camera.instrumentreport.DeveloperMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DebugUi extends AbstractComponent {

    private ViewPager mViewPager;
    private ActionBar mActionBar;
    /**
     * Keeps the selected tab in step with the page swiped to; this works only because tab i and
     * page i are the same report.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    mActionBar.setSelectedNavigationItem(position);
                }
            };
    /**
     * Without a looper argument this Handler uses the looper of the thread that built the
     * component, so the refresh runs after onCameraStateEntry returns, once mActionBar.show() has
     * been called.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            adjustLayout();
            show();
            // The adapter returns the same fragment instances made at inflation, so this loop
            // reaches the live fragments.
            final MyPageAdapter adapter = (MyPageAdapter) mViewPager.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                Fragment fragment = adapter.getItem(i);
                // A fragment that can requery is refreshed only while visible; a SettingsFragment
                // is reloaded whether visible or not, unless it has already taken the requery
                // branch.
                if (fragment instanceof RequeryBehavior && fragment.isVisible()) {
                    ((RequeryBehavior) fragment).reQuery();
                } else if (fragment instanceof SettingsFragment) {
                    ((SettingsFragment) fragment).reloadSettings();
                }
            }
            return true;
        }
    });

    public DebugUi(View view, EventListener listener) {
        super(view, listener);
    }

    @Override
    protected void inflateViewStub() {
        super.inflateViewStub();

        // Inflation replaces the stub with the real layout, and clearing mViewStub marks it
        // inflated so later DEBUG_UI entries do not inflate again.
        mParentView = mViewStub.inflate();
        mViewStub = null;

        // The inflated view's context must be an Activity, since its fragment manager and action
        // bar are used.
        Activity activity = (Activity) mParentView.getContext();
        List<Fragment> fragList = getFragments();
        MyPageAdapter adapter = new MyPageAdapter(activity.getFragmentManager(), fragList);

        mViewPager = mParentView.findViewById(R.id.debug_ui_pager);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);

        mActionBar = activity.getActionBar();
        // The bar is hidden until DEBUG_UI is entered, and home icon and title are switched off so
        // only the tabs show.
        mActionBar.hide();
        mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };

        // Tabs are added in the same order as the fragments in getFragments()
        if (DeveloperMenu.isReportEnabled(8)) {
                // Each tab checks the same report flag as the matching fragment in getFragments;
                // flag 4 adds two tabs because it adds two fragments.
                mActionBar.addTab(
                        mActionBar.newTab().setText(
                                CameraApp.getInstance().getString(R.string.debug_camera_info))
                                .setTabListener(tabListener));
        }
        if (DeveloperMenu.isReportEnabled(4)) {
            mActionBar.addTab(
                    mActionBar.newTab().setText(
                            CameraApp.getInstance().getString(R.string.ui_settings_tab_label))
                            .setTabListener(tabListener));
            mActionBar.addTab(
                    mActionBar.newTab().setText(
                            CameraApp.getInstance().getString(R.string.feature_settings_tab_label))
                            .setTabListener(tabListener));
        }

        if (DeveloperMenu.isReportEnabled(1)) {
            mActionBar.addTab(
                    mActionBar.newTab().setText(
                            CameraApp.getInstance().getString(R.string.kpi_tab_label))
                            .setTabListener(tabListener));
        }

        if (DeveloperMenu.isReportEnabled(2)) {
            mActionBar.addTab(
                    mActionBar.newTab().setText(
                            CameraApp.getInstance().getString(R.string.current_tab_label))
                            .setTabListener(tabListener));
        }

        if (DeveloperMenu.isReportEnabled(3)) {
            mActionBar.addTab(
                    mActionBar.newTab().setText(
                            CameraApp.getInstance().getString(R.string.video_analysis_tab_label))
                            .setTabListener(tabListener));

        }

        if (DeveloperMenu.isReportEnabled(16)) {
            mActionBar.addTab(
                    mActionBar.newTab().setText(
                            CameraApp.getInstance().getString(R.string.cpu_tab_label))
                            .setTabListener(tabListener));
        }
    }

    /**
     * Pager adapter over a fixed list; the count and items never change after construction.
     */
    private static class MyPageAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public MyPageAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }

    /**
     * DEBUG_UI is the only state that inflates this component.
     */
    private static final List<States> sInflationStates;
    static {
        List<States> inflationStates = new ArrayList<States>();
        inflationStates.add(States.DEBUG_UI);
        sInflationStates = Collections.unmodifiableList(inflationStates);
    }

    @Override
    protected List<States> viewStubInflationStates() {
        return(sInflationStates);
    }

    @Override
    public void onCameraStateEntry(States state) {
        // super runs the inflation check first, so on the first DEBUG_UI entry mActionBar and
        // mViewPager are set before they are used below.
        super.onCameraStateEntry(state);
        switch(state) {
            case DEBUG_UI:
                mActionBar.show();
                // The message content is not read; any message runs the callback's layout, show
                // and refresh.
                mHandler.sendEmptyMessage(1);
                break;

            default:
                break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        super.onCameraStateExit(state);
        if(States.DEBUG_UI.equals(state)) {
            // Hides the bar and the debug view, reversing what entering DEBUG_UI showed.
            mActionBar.hide();
            hide();
        }
    }

    /**
     * Builds one fragment per enabled report; the order must match the tabs added in
     * inflateViewStub, and with no report enabled the list and the pager are empty.
     */
    private List<Fragment> getFragments() {
        List<Fragment> fragList = new ArrayList<Fragment>();
        if (DeveloperMenu.isReportEnabled(8)) {
            fragList.add(new CalibrationDataFragment());
        }
        if (DeveloperMenu.isReportEnabled(4)) {
                fragList.add(DebugFragmentFactory.getDebugFragment(DebugFragmentFactory.DebugFragType.UI));
                fragList.add(DebugFragmentFactory.getDebugFragment(DebugFragmentFactory.DebugFragType.FEATURE));
        }
        if (DeveloperMenu.isReportEnabled(1)) {
            KpiReportFragment kpiReportFragment = KpiReportFragment.newInstance(
                    KpiReportFragment.class.getSimpleName());
            fragList.add(kpiReportFragment);
        }
        if (DeveloperMenu.isReportEnabled(2)) {
            CurrentReportFragment currentReportFragment = CurrentReportFragment.newInstance(
                    CurrentReportFragment.class.getSimpleName());
            fragList.add(currentReportFragment);
        }
        if (DeveloperMenu.isReportEnabled(3)) {
            fragList.add(new VideoReportFragment());
        }
        if (DeveloperMenu.isReportEnabled(16)) {
            fragList.add(new CpuReportFragment());
        }
        return fragList;
    }

    private void adjustLayout() {
        // The pager fills the raw screen height below the action bar, for example a raw height of
        // 1920 with a bar of 168 gives a pager 1752 high with a top margin of 168.
        int actionbarHeight = mActionBar.getHeight();
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        CameraApp.getInstance().getRawSize().y - actionbarHeight);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = actionbarHeight;
        mViewPager.setLayoutParams(layoutParams);
    }
}

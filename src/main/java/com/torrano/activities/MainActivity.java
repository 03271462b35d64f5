/*
 * Main screen with three tabs (map, vehicles, settings) in a non-swipeable ViewPager linked to a
 * TabLayout. It starts BackgroundWorkerService on create, hands it this activity as context while
 * resumed and clears it on pause, and stops it on logout. Each resume fetches user properties and
 * sets or clears keep-screen-on from "Disable Screen Lock". It holds the vehicle list that
 * fragments reach through MainPropertiesAccessorsInterface and keeps it across recreation in the
 * instance bundle. Tab changes are passed to the matching fragment through TabFragmentInterface.
 */
package com.torrano.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.torrano.Constants;
import com.torrano.R;
import com.torrano.entities.UserProperties;
import com.torrano.entities.Vehicle;
import com.torrano.fragments.MapFragment;
import com.torrano.fragments.SettingsFragment;
import com.torrano.fragments.VehiclesFragment;
import com.torrano.intents.BackgroundWorkerService;
import com.torrano.interfaces.MainPropertiesAccessorsInterface;
import com.torrano.interfaces.TabFragment;
import com.torrano.interfaces.TabFragmentInterface;
import com.torrano.tasks.LogoutTask;
import com.torrano.tasks.UserPropertiesTask;
import com.torrano.views.NonSwipeableViewPager;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements MainPropertiesAccessorsInterface {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private NonSwipeableViewPager mViewPager;
    private TabLayout mTabLayout;

    private ArrayList<Vehicle> vehicles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (NonSwipeableViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // A limit of 3 covers both other pages, so all three fragments stay alive, which lets
        // getTabFragmentFromManager find them in the fragment manager.
        mViewPager.setOffscreenPageLimit(3);

        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mTabLayout.setupWithViewPager(mViewPager);

        // Replaces the listener installed by setupWithViewPager with one that also notifies the
        // fragments.
        mTabLayout.setOnTabSelectedListener(new TabChangedListener(mViewPager));

        startService(new Intent(this, BackgroundWorkerService.class));

        // The index-to-class mapping here must match the order in SectionsPagerAdapter.getItem.
        // Each tab icon comes from the fragment class's TabFragment annotation, and a class
        // without the annotation leaves the icon unset.
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            View tabView = LayoutInflater.from(this).inflate(R.layout.tab_custom, null);
            Class<?> f = null;
            switch (i) {
                case 0: {
                    f = MapFragment.class;
                    break;
                }
                case 1: {
                    f = VehiclesFragment.class;
                    break;
                }
                case 2: {
                    f = SettingsFragment.class;
                    break;
                }
            }
            if (f != null && f.isAnnotationPresent(TabFragment.class)) {
                TabFragment annotation = f.getAnnotation(TabFragment.class);
                Drawable image = ContextCompat.getDrawable(this, annotation.drawable());
                AppCompatImageView highlightsView = (AppCompatImageView) tabView.findViewById(R.id.tab_icon);
                highlightsView.setBackgroundDrawable(image);
            }
            TabLayout.Tab t = mTabLayout.getTabAt(i);
            if (t != null) t.setCustomView(tabView);
            // Marks the custom view of the initially selected tab as selected.
            tabView.setSelected(i == mTabLayout.getSelectedTabPosition());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service gets this activity as context only between onResume and onPause.
        BackgroundWorkerService.setContext(this);
        // disable screen lock
        UserPropertiesTask userPropertiesTask = new UserPropertiesTask(new UserPropertiesTask.AsyncResponse() {
            @Override
            public void processFinish() {
                try {
                    // The value is lowercased before the on/off test. Any exception while reading
                    // or testing it is printed and leaves the window flag unchanged.
                    String property = UserProperties.getInstance().getProperty("Disable Screen Lock").toLowerCase();
                    if (UserProperties.IsValueOn(property))
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        userPropertiesTask.execute();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so the service drops its reference to this activity as soon
        // as it pauses.
        BackgroundWorkerService.setContext(null);
        super.onPause();
    }

    public void logout() {
        // Status 1 is the value LoginActivity treats as normal, so no alert is shown after a plain
        // logout.
        logout(1, "");
    }

    /**
     * LogoutTask is started but not awaited; the service stop, the move to LoginActivity with the
     * status and message, and finish all follow at once.
     */
    public void logout(int accountStatus, String message) {
        LogoutTask logoutTask = new LogoutTask();
        logoutTask.execute();
        stopService(new Intent(this, BackgroundWorkerService.class));
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.putExtra(Constants.ACCOUNT_STATUS, accountStatus);
        loginIntent.putExtra(Constants.MESSAGE, message);

        startActivity(loginIntent);

        finish();
    }

    public ArrayList<Vehicle> getVehicles() {
        // Created lazily so callers of getVehicles get an empty list instead of null, though
        // setVehicles can still store null and it will be recreated on the next call.
        if (vehicles == null) {
            vehicles = new ArrayList<Vehicle>();
        }
        return vehicles;
    }

    public void setVehicles(ArrayList<Vehicle> value) {
        vehicles = value;
    }

    public class TabChangedListener extends TabLayout.ViewPagerOnTabSelectedListener
    {
        public TabChangedListener(ViewPager viewPager) {
            super(viewPager);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Passing false switches pages without the scroll animation.
            mViewPager.setCurrentItem(tab.getPosition(), false);
            Fragment f = getTabFragmentFromManager(tab);
            if (f != null) {
                ((TabFragmentInterface) f).tabSelected();
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            Fragment f = getTabFragmentFromManager(tab);
            if (f != null) {
                ((TabFragmentInterface) f).tabUnselected();
            }
            // The fragment is notified before the base class handles the unselect.
            super.onTabUnselected(tab);
        }

        private Fragment getTabFragmentFromManager(TabLayout.Tab tab) {
            // getItem builds a new fragment only to learn its class name, and the live fragment is
            // then found by matching that name among those the manager holds. It returns null if
            // no such fragment has been added yet, and callers cast the result to
            // TabFragmentInterface.
            String newTabFragmentName = mSectionsPagerAdapter.getItem(tab.getPosition()).getClass().getName();

            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment.getClass().getName().equals(newTabFragmentName)) {
                    return fragment;
                }
            }
            return null;
        }
    }

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        Context context = null;

        public SectionsPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag = null;
            switch (position) {
                case 0: {
                    frag = MapFragment.newInstance();
                    break;
                }
                case 1: {
                    frag = VehiclesFragment.newInstance();
                    break;
                }
                case 2: {
                    frag = SettingsFragment.newInstance();
                    break;
                }
            }
            return frag;
        }

        @Override
        public int getCount() {
            // Must equal the number of cases in getItem; any higher position would give a null
            // fragment.
            return 3;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the current vehicle list
        savedInstanceState.putParcelableArrayList(Constants.BundleVehicles, vehicles);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(Constants.BundleVehicles)) {
            vehicles = savedInstanceState.getParcelableArrayList(Constants.BundleVehicles);
        }
    }
}

/*
 * Settings tab that shows the app version and binds three values in PreferencesManager: speed
 * unit, hybrid map view and a remember flag. Each control is set from the stored value when the
 * view is created, and it writes straight back when changed, so other screens read the new value
 * from PreferencesManager. The tab callbacks do nothing, and isTabSelectedCalled always reports
 * true.
 */
package com.torrano.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torrano.R;
import com.torrano.activities.MainActivity;
import com.torrano.interfaces.TabFragment;
import com.torrano.interfaces.TabFragmentInterface;
import com.torrano.managers.PreferencesManager;

@TabFragment(drawable = R.drawable.footer_settings, title = "Settings")
public class SettingsFragment extends Fragment implements TabFragmentInterface {
    public Context context;
    private RadioGroup SRadioGroup;
    private TextView labelVersion;
    /**
     * Last unit string written to PreferencesManager, either "kph" or "mph".
     */
    private String speed;

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        labelVersion = (TextView) view.findViewById(R.id.labelVersion);
        labelVersion.setText(getString(R.string.app_version));

        // The kph and mph checkboxes mirror the radio group. Any stored value other than "kph"
        // shows mph.
        SRadioGroup = (RadioGroup) view.findViewById(R.id.rgSettings);
        final CheckBox kph = (CheckBox) view.findViewById(R.id.s_kph_label);
        final CheckBox mph = (CheckBox) view.findViewById(R.id.s_mph_label);
        if (PreferencesManager.getInstance().getSpeed().equals("kph")) {
            SRadioGroup.check(R.id.s_kph);
            kph.setChecked(true);
        } else {
            SRadioGroup.check(R.id.s_mph);
            mph.setChecked(true);
        }

        // Attached after the initial check, so setting the stored unit on the view is not written
        // back.
        SRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Reads the group's current checked id rather than checkedId, and any id other
                // than s_kph counts as mph.
                if (SRadioGroup.getCheckedRadioButtonId() == R.id.s_kph) {
                    speed = "kph";
                    kph.setChecked(true);
                    mph.setChecked(false);
                } else {
                    speed = "mph";
                    kph.setChecked(false);
                    mph.setChecked(true);
                }
                PreferencesManager.getInstance().setSpeed(speed);
            }
        });


        // Holds the hybrid-view preference, which MapFragment applies in checkTypeMap during map
        // setup and on tabSelected.
        CheckBox mapBox = (CheckBox) view.findViewById(R.id.MapBox);
        mapBox.setChecked(PreferencesManager.getInstance().isHybridView());

        mapBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesManager.getInstance().setHybridView(isChecked);
            }
        });
        CheckBox rememberBox = (CheckBox) view.findViewById(R.id.sRememberBox);
        rememberBox.setChecked(PreferencesManager.getInstance().isRememberMy());
        rememberBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesManager.getInstance().setRememberMy(isChecked);
            }
        });

        Button logoutButton = (Button) view.findViewById(R.id.action_logout);
        if (logoutButton != null) {
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).logout();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Follows the same pattern as the other tabs: the visible tab gets tabSelected on resume
        // and tabUnselected on pause.
        if (getUserVisibleHint()) {
            tabSelected();
        }
    }

    @Override
    public void onPause() {
        if (getUserVisibleHint()) {
            tabUnselected();
        }

        super.onPause();
    }

    @Override
    public void tabSelected() {

    }

    @Override
    public void tabUnselected() {

    }

    @Override
    public boolean isTabSelectedCalled() {

        // Always true, so any check on this tab's selection state always passes.
        return true;
    }
}

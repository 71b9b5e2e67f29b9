/*
 * Fills the profile layout from the user saved at login. The preference is read each time the view
 * is created, so the screen always reflects the last saved login.
 */
package com.app.fallguard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.fallguard.util.FallGuardPreference;
import com.backendless.BackendlessUser;

/**
 * Shows the saved user's name, e-mail and phone.
 */
public class FragmentProfile extends Fragment {

    /**
     * Returns a fresh fragment and reuses none of this one's state.
     */
    public FragmentProfile getInstance() {
        return new FragmentProfile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Expects a saved user. The "" + prefix turns a missing name or phone property into the
        // text "null" instead of failing.
        BackendlessUser backendlessUser = new FallGuardPreference(getActivity()).getLoggedUser();
        ((TextView) view.findViewById(R.id.tv_name)).setText("" + backendlessUser.getProperty("name"));
        ((TextView) view.findViewById(R.id.tv_email)).setText("" + backendlessUser.getEmail());
        ((TextView) view.findViewById(R.id.tv_phone)).setText("" + backendlessUser.getProperty("phone"));
        return view;
    }
}

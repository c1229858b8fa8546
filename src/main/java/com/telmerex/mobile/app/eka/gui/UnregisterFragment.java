/*
 * Shows the last registration identifier and the registration state read from SettingsStore, with
 * a confirm button that forwards clicks to the host activity. onAttach stores the host as
 * OnConfirmClickedListener before the view exists, so the click handler set up in onCreateView can
 * call it.
 */
package com.telmerex.mobile.app.eka.gui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telmerex.mobile.app.eka.R;

import app.sdk2.SdkLogger;
import app.sdk2.SettingsStore;

public class UnregisterFragment extends Fragment {
    OnConfirmClickedListener listener;
    private Button completeButton;
    private static SdkLogger logger = SdkLogger.getInstance();
    private static String logTag = UnregisterFragment.class.getSimpleName();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a message naming it.
            listener = (OnConfirmClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConfirmClickedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_unregister, container, false);
        SettingsStore prefStore = SettingsStore.getInstance(view.getContext());

        // Set up confirm button
        completeButton = view.findViewById(R.id.complete_button);
        // Drops the button's text transformation, so the label is shown as written, for example
        // not forced to all caps.
        completeButton.setTransformationMethod(null);

        // Set last registration id text
        TextView lastRegistrationIdentifier = view.findViewById(R.id.value_last_registration);
        // Shows an empty string when no identifier is stored.
        lastRegistrationIdentifier.setText(prefStore.getString("Registration Identifier", ""));

        // Set registration state text
        boolean registered = prefStore.getBoolean("Registration Status", false);
        TextView currentRegistrationState = view.findViewById(R.id.value_registration_state);
        // The flag defaults to false, so an absent value shows as unregistered.
        currentRegistrationState.setText(getString(registered ? R.string.preference_registration_state_registered :
                R.string.preference_registration_state_unregistered));

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirmClicked();
            }
        });

        return view;
    }



    @Override
    public void  onPause() {
        super.onPause();
    }

    public interface OnConfirmClickedListener {
        public void onConfirmClicked();
    }
}

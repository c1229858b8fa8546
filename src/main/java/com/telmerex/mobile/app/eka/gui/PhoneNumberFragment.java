/*
 * Collects a phone number and passes it to the hosting activity. onAttach requires the activity to
 * implement OnRegisterClickedListener and fails at attach time otherwise. onCreateView inflates
 * the layout, prefills the box and wires the register button, which hides the keyboard and
 * forwards the text only when it is non-empty.
 */
package com.telmerex.mobile.app.eka.gui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.telmerex.mobile.app.eka.R;

import app.sdk2.SettingsStore;

public class PhoneNumberFragment extends Fragment {

    private EditText numberInput;
    private Button registerButton;

    private SettingsStore prefStore = null;

    /**
     * Set in onAttach from the host activity, and the click handler relies on it being non-null.
     */
    OnRegisterClickedListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnRegisterClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnRegisterClickedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_phone_number, container, false);

        numberInput = view.findViewById(R.id.numberBox);
        // Because the box starts with "+", the length check in the click handler passes with no
        // digits typed, and the listener then receives just "+".
        numberInput.setText("+");

        prefStore = SettingsStore.getInstance(view.getContext());

        registerButton = view.findViewById(R.id.register_phone_button);

        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final String entered = numberInput.getEditableText().toString();
                if(entered.length() > 0) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);
                    listener.onRegisterClicked(entered);
                }
            }
        });
        registerButton.setTransformationMethod(null);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The host activity must implement this interface; onRegisterClicked receives the raw text
     * from the box, including the leading "+".
     */
    public interface OnRegisterClickedListener {
        void onRegisterClicked(String number);
    }
}

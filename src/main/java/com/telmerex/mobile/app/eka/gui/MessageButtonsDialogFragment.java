/*
 * Dialog fragment that shows a message with optional OK and Cancel image buttons and a countdown,
 * and reports the outcome to the host activity as a byte: 1 for OK, 0 for Cancel, 9 when the
 * timeout expires first. newInstance stores the message, timeout and button flags in static
 * fields, which onCreateDialog then reads, so the most recent newInstance call sets them for every
 * instance. onCreateDialog builds the dialog, posts the timeout runnable on a Handler and wires
 * the buttons. A button press, like onDismiss, clears that handler so the timeout is not reported
 * after a choice.
 */
package com.telmerex.mobile.app.eka.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.sdk2.SdkLogger;

public class MessageButtonsDialogFragment extends DialogFragment {

	/**
	 * The host activity implements this; onCreateDialog casts getActivity() to it, so a host
	 * without it fails with ClassCastException.
	 */
	public interface MessageButtonsListener {
		public void onButtonPressed(byte button);
	}
	private static AlertDialog dialog;
	private static MessageButtonsListener listener;

	private static int timeout;
	private static String message;
	private static boolean showOkButton;
	private static boolean showCancelButton;

	private static SdkLogger logger = SdkLogger.getInstance();
	private static String tag = MessageButtonsDialogFragment.class.getSimpleName();

	/**
	 * Measured width of the button row; it is set once, after the first layout pass, and read by
	 * centerOkButton.
	 */
	private static int layoutWidth = 0;

	/**
	 * Holds the timeout runnable; cleared when the dialog is dismissed in any way.
	 */
	private Handler handler;

	public MessageButtonsDialogFragment() {
	}

	public static MessageButtonsDialogFragment newInstance(String message, int timeout, boolean showOkButton,
			boolean showCancelButton) {

		MessageButtonsDialogFragment fragment = new MessageButtonsDialogFragment();

		Bundle arguments = new Bundle();

		// Only the message goes into the arguments bundle, under the key title; onCreateDialog
		// uses the static fields set below instead.
		arguments.putString("title", message);
		fragment.setArguments(arguments);

		MessageButtonsDialogFragment.message = message;
		MessageButtonsDialogFragment.timeout = timeout;
		MessageButtonsDialogFragment.showCancelButton = showCancelButton;
		MessageButtonsDialogFragment.showOkButton = showOkButton;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		super.onCreateDialog(savedInstanceState);
		listener = (MessageButtonsListener) getActivity();

		// The builder shows the dialog here, and its content is then replaced with the custom
		// layout, in which the views below are looked up.
		dialog = new AlertDialog.Builder(getActivity()).show();
		dialog.setContentView(com.telmerex.mobile.app.eka.R.layout.fragment_lc_message_buttons);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		final ImageButton okButton = dialog.findViewById(com.telmerex.mobile.app.eka.R.id.lc_message_ok);
		final ImageButton cancelButton = dialog
				.findViewById(com.telmerex.mobile.app.eka.R.id.lc_message_cancel);
		final RelativeLayout layout = dialog
				.findViewById(com.telmerex.mobile.app.eka.R.id.lc_message_button_layout);

		// Widths are known only after layout, so centering waits for the first global layout and
		// then unregisters the listener so it runs once.
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				layoutWidth = layout.getMeasuredWidth();
				centerOkButton(okButton, cancelButton);
			}
		});

		final TextView messageView = dialog.findViewById(com.telmerex.mobile.app.eka.R.id.lc_message);
		messageView.setText(message);

		// Reports that no button was pressed once the timeout has expired
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				listener.onButtonPressed((byte) 9);
				dialog.dismiss();
			}
		};

		handler = new Handler();
		// The timeout is in milliseconds and also drives the CountDownTimer below.
		handler.postDelayed(runnable, timeout);

		if (showOkButton) {
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handler.removeCallbacksAndMessages(null);
					listener.onButtonPressed((byte) 1);

					MessageButtonsDialogFragment.this.dismiss();
				}
			});
		} else {
			// Hidden buttons keep their space because they are INVISIBLE rather than GONE, which
			// is why centerOkButton moves a lone OK button.
			okButton.setVisibility(View.INVISIBLE);
		}

		if (showCancelButton) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handler.removeCallbacksAndMessages(null);
					listener.onButtonPressed((byte) 0);
					MessageButtonsDialogFragment.this.dismiss();
				}
			});
		} else {
			cancelButton.setVisibility(View.INVISIBLE);
		}

		final TextView timerValue = dialog.findViewById(com.telmerex.mobile.app.eka.R.id.lc_message_timer_value);

		// The label shows whole seconds rounded down. With a timeout of 10000 it starts at 10, and
		// the tick at 9500 ms left, with ticks every 500 ms, shows 9. The timer's finish does not
		// end the dialog; the handler runnable does that.
		if (timeout > 0) {
			timerValue.setText(String.valueOf(timeout / 1000));
			new CountDownTimer(timeout, 500) {

				public void onTick(long millisUntilFinished) {

					timerValue.setText(String.valueOf(millisUntilFinished / 1000));
				}

				public void onFinish() {

				}
			}.start();
			timerValue.setVisibility(View.VISIBLE);
		} else {
			timerValue.setVisibility(View.INVISIBLE);
		}
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);
		// Clears the pending timeout so that a dismissal by any route does not later report 9.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Worked example: a row 600 px wide and a button 200 px wide give a padding of 400, so the
	 * button's X becomes 200. There is no move when the button is at least as wide as the row.
	 */
	private void centerOkButton(ImageButton okButton, ImageButton cancelButton) {
		// Only center the OK button when it is shown alone
		if (!showCancelButton) {
			int padding = layoutWidth - okButton.getLayoutParams().width;

			if (padding / 2 > 0) {
				okButton.setX(padding / 2);
			}
		}
	}
}

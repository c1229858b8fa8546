/*
 * Dialog fragment that shows a titled message with a single Cancel button, which calls back the
 * host activity with reason 1. As in the button fragment, newInstance keeps the message and
 * timeout in static fields that onCreateDialog reads, so the last call sets them for all
 * instances.
 */
package com.telmerex.mobile.app.eka.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;

import com.telmerex.mobile.app.eka.R;

import app.sdk2.SdkLogger;

public class MessageDialogFragment extends DialogFragment {
  
  
  /**
   * The host activity must implement this, because onCreateDialog casts getActivity() to it; a
   * host without it fails with ClassCastException.
   */
  public interface MessageDialogListener {
    public void onCancel(byte reason);
  }


  private static int          timeout;
  private static String       message;

  private static SdkLogger       logger = SdkLogger.getInstance();
  private static String tag    = MessageDialogFragment.class.getSimpleName();
  
  public MessageDialogFragment() {
  }
  
  public static MessageDialogFragment newInstance(String message, int timeout) {
    
    MessageDialogFragment fragment = new MessageDialogFragment();
    
    Bundle arguments = new Bundle();

    fragment.setArguments(arguments);
    
    MessageDialogFragment.message = message;
    MessageDialogFragment.timeout = timeout;
    
    return fragment;
  }
  

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    super.onCreateDialog(savedInstanceState);
    final MessageDialogListener listener = (MessageDialogListener) getActivity();

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // Nothing is done when the timeout expires
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
      }
    };

    Handler handler = new Handler();
    handler.postDelayed(runnable, timeout);

    builder.setTitle(R.string.msg_lc_message_title)
           .setMessage(message)
         .setNegativeButton(R.string.button_cancel_text, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                 listener.onCancel((byte) 1);
               }
           });

    // The dialog is built but not shown here; DialogFragment shows the dialog that onCreateDialog
    // returns.
    return builder.create();
  }
}

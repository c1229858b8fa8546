/*
 * Shows one card, chosen by the PROJECT_ID and FILE_DEFINITION extras, and lets the user activate
 * it, set it as mobile-app or project default, or add or remove it. onCreate reads the extras and
 * looks the card up among nfc.getCards(). If found, it fills the title, icon, masked ids,
 * description, metadata and controls, choosing the add or remove button by availability. Requests
 * go through transport and nfc, and outcomes arrive in onDeploymentChanged and onDeploymentError,
 * which toast and log and, on success, restart transport and return to MainActivity. File events
 * are subscribed in onCreate and unsubscribed in onDestroy.
 */
package com.telmerex.mobile.app.eka.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.telmerex.mobile.app.eka.R;

import java.util.Map;

import app.connection.CardInfo;
import sdk.model.Card;
import sdk.model.CardAvailability;
import sdk.model.CardEvent;
import sdk.model.DefaultType;
import sdk.model.InterfaceType;
import sdk.model.MetadataValue;
import sdk.model.OperationResult;
import app.sdk2.SdkLogger;
import util.AppUtils;

public class TelmerexCardDetailActivity extends BaseTelmerexActivity {

    /**
     * Set by findSelectedFile; it stays null when no card matches, and then onCreate fills none of
     * the card views.
     */
    private CardInfo selectedFile;
    private long projectId;
    private Intent fileIntent = null;
    /**
     * Starts empty and is replaced by the FILE_DEFINITION extra; Bundle.getString gives null when
     * that key is absent, and then no card can match.
     */
    private String fileDefinition = "";

    private Context context;

    @Override
    protected String getLogTag() {
        return TelmerexCardDetailActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_telmerex_card_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Base context kept for the internet checks in the button handlers.
        context = getBaseContext();

        if(transport != null)
            transport.subscribeFileEvents(this);

        fileIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP returns to an existing MainActivity by finishing the activities above it,
        // including this one.
        fileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        Intent intent = getIntent();
        if (intent != null) {
            // Get values by key
            fileDefinition = intent.getExtras().getString("FILE_DEFINITION");
            // Bundle.getLong yields 0 when the key is absent, so a missing PROJECT_ID can only
            // match cards whose project id is 0.
            projectId = intent.getExtras().getLong("PROJECT_ID");
        }

        TextView vcpLabel = findViewById(R.id.label_vcp);
        // Hidden by default and shown, blinking, only for a VCP card in DEPLOYED state.
        vcpLabel.setVisibility(View.INVISIBLE);

        findSelectedFile();
        if(selectedFile != null) {
            setTitle(selectedFile.getFileName());
            ImageView image = findViewById(R.id.image);

            // This status drives both the VCP label here and the choice of button at the end of
            // onCreate.
            CardAvailability status = selectedFile.getStatus();
            //set animation
            Animation blink = AnimationUtils.loadAnimation(this, R.anim.telmerex_card_status_blink);

            if (selectedFile.isVcp() && status == CardAvailability.DEPLOYED) {
                vcpLabel.setAnimation(blink);
                vcpLabel.setVisibility(View.VISIBLE);
            }

            // Empty icon data falls back to a built-in drawable chosen by the VCP flag; otherwise
            // the data is decoded into a bitmap.
            if (!selectedFile.getIconData().equals(""))
                image.setImageBitmap(AppUtils.decodeIcon(selectedFile.getIconData()));
            else {
                int resource = selectedFile.isVcp() ? R.drawable.telmerex_vcp : R.drawable.telmerex_file;
                image.setImageResource(resource);
            }


            // Each switch label comes from a string resource; whether the switches are visible is
            // decided later by status.
            Switch fileEnabled = findViewById(R.id.switch_card_activation);
            fileEnabled.setText(R.string.telmerex_card_detail_label_file_activation);

            fileEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The card's enabled field is updated before the nfc call so it always follows
                    // the switch.
                    selectedFile.enabled = isChecked;

                    if (isChecked) {
                        nfc.activateCard(selectedFile);
                    } else {
                        nfc.deactivateCard(selectedFile);
                    }
                }
            });
            // The listener is attached before setChecked, so when the stored activation differs
            // from the switch's initial state, opening the screen fires it and issues activateCard
            // or deactivateCard; when they match, setChecked fires nothing.
            fileEnabled.setChecked(selectedFile.getSource().isActivated());

            Switch fileGlobalDefault = findViewById(R.id.switch_global_default_file);
            fileGlobalDefault.setText(R.string.telmerex_card_detail_label_file_global_default);

            fileGlobalDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    nfc.setMobileAppDefault(selectedFile, isChecked);
                }
            });
            // Same ordering as above: a differing stored default re-issues setMobileAppDefault when
            // the screen opens.
            fileGlobalDefault.setChecked(transport.isDefaultFile(selectedFile.getSource(), DefaultType.MOBILE_APP_DEFAULT) );

            Switch fileProjectDefault = findViewById(R.id.switch_project_default_file);
            fileProjectDefault.setText(R.string.telmerex_card_detail_label_file_project_default);

            fileProjectDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    nfc.setLcProjectDefault(selectedFile, isChecked);
                }
            });
            // Likewise re-issues setLcProjectDefault when the stored state differs from the switch.
            fileProjectDefault.setChecked(transport.isDefaultFile(selectedFile.getSource(), DefaultType.LC_PROJECT_DEFAULT));

            String fileId = selectedFile.getHexId();
            // The file id is masked only for encoded sources, while the project id is always
            // masked.
            if (selectedFile.getSource().isEncoded())
                fileId = AppUtils.maskValue(fileId, 4);
            // This local projectId shadows the field for the rest of the block; the field remains
            // the numeric lookup key.
            String projectId = selectedFile.getHexProjectId();
            projectId = AppUtils.maskValue(projectId, 4);

            TextView projectIdView = findViewById(R.id.card_detail_project_id_value);
            projectIdView.setText(projectId);

            TextView fileIdView = findViewById(R.id.card_detail_file_id_value);
            fileIdView.setText(fileId);

            TextView description = findViewById(R.id.value_description);
            description.setMovementMethod(new ScrollingMovementMethod());
            description.setText(selectedFile.getDescription());

            TextView customValues = findViewById(R.id.value_custom_values);
            // Cleared first because the loop below only appends.
            customValues.setText("");

            Map<String, MetadataValue> metaData = selectedFile.getMetadata();

            if (null != metaData) {
                // Each entry becomes one "key: value" line, in the map's key iteration order. For
                // example, a string entry size with value large appends "size: large" and a
                // newline, and a value type not listed shows "unknown Value".
                for (String key : metaData.keySet()) {

                    customValues.append(key);
                    customValues.append(": ");

                    String value;

                    switch (metaData.get(key).getValueType()) {
                        case longValue:
                            value = metaData.get(key).getLongValue().toString();
                            break;
                        case stringValue:
                            value = metaData.get(key).getStringValue();
                            break;
                        case base64Value:
                            value = metaData.get(key).getBase64Value();
                            break;
                        default:
                            value = "unknown Value";
                    }

                    customValues.append(value);

                    customValues.append("\n");
                }
            }

            customValues.setMovementMethod(new ScrollingMovementMethod());

            Button btn_state_change = findViewById(R.id.button_card_state_change);

            // DEPLOYED shows the three switches and a remove button, and AVAILABLE hides them and
            // shows an add button. Any other state hides and deactivates the button, while the
            // switches keep their layout visibility.
            switch (status) {
                case DEPLOYED: {
                    fileEnabled.setVisibility(View.VISIBLE);
                    fileGlobalDefault.setVisibility(View.VISIBLE);
                    fileProjectDefault.setVisibility(View.VISIBLE);
                    configureRemoveButton(btn_state_change);
                  }
                  break;
                case AVAILABLE: {
                    fileEnabled.setVisibility(View.INVISIBLE);
                    fileGlobalDefault.setVisibility(View.INVISIBLE);
                    fileProjectDefault.setVisibility(View.INVISIBLE);
                    configureAddButton(btn_state_change);
                  }
                  break;
                default:
                    btn_state_change.setActivated(false);
                    btn_state_change.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Nothing is sent without a network connection. Processing is set before the request and
     * cleared in onDeploymentChanged. A null transformation method keeps the text's case as written.
     */
    private void configureAddButton(Button btn_add) {
        btn_add.setActivated(true);
        btn_add.setTransformationMethod(null);
        btn_add.setVisibility(View.VISIBLE);
        btn_add.setText(R.string.button_add_to_app_text);

        btn_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               if (AppUtils.isInternetAvailable(context)) {
                    nfc.setProcessing(selectedFile, true);
                    transport.updateFile(selectedFile.getSource());
                    // Activation is requested in the same click, right after the update request to
                    // transport.
                    nfc.activateCard(selectedFile);
                } else {
                    Toast.makeText(TelmerexCardDetailActivity.this, "No internet connection",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }



    /**
     * Deactivation is requested before removal. The outcome arrives in onDeploymentError, which
     * clears the processing flag.
     */
    private void configureRemoveButton(Button btn_remove) {
        btn_remove.setActivated(true);
        btn_remove.setTransformationMethod(null);
        btn_remove.setText(R.string.button_remove_from_app_text);

        btn_remove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // remove logic card
                if (AppUtils.isInternetAvailable(context)) {
                    nfc.setProcessing(selectedFile, true);

                    transport.deactivateFile(selectedFile.getSource());
                    transport.removeFile(selectedFile.getSource());
                } else {
                    Toast.makeText(TelmerexCardDetailActivity.this, "No internet connection",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }





    /**
     * Scans every card and, because the loop never breaks, keeps the last one that matches. A card
     * must have the requested project id. A new-format source then matches when its prefix text
     * followed by the decimal project id equals fileDefinition; for example, prefix AB and project
     * 12 give "AB12". An old-format source matches only if it is encoded and its normalized
     * encoded id equals fileDefinition, so non-encoded old-format sources never match.
     */
    private void findSelectedFile() {
        for (CardInfo file : nfc.getCards()) {
            if(file.getSource().getProjectId() == projectId) {
                String fid = "";
                if(file.getSource().isNewFormat()) {
                    fid = file.getSource().getPrefix() + file.getSource().getProjectId();
                    if(fid.equals(fileDefinition)) {
                        selectedFile = file;
                    }
                } else {
                    if(file.getSource().isEncoded()) {
                        fid = AppUtils.normalizeId(file.getSource().getEncodedId());
                        if(fid.equals(fileDefinition)) {
                            selectedFile = file;
                        }
                    }
                }
            }
        }
    }

    /**
     * Unsubscribes before super.onDestroy, with the same null guard used when subscribing.
     */
    @Override
    public void onDestroy() {
        if(transport != null)
            transport.unsubscribeFileEvents(this);

        super.onDestroy();
    }

    /**
     * Card events are not used on this screen, so these handlers are empty.
     */
    @Override
    public void onCardEvent(CardEvent cardEvent, Card card, InterfaceType interfaceType) {

    }

    @Override
    public void onCardNotified(CardEvent cardEvent, Card card, InterfaceType interfaceType) {
    }


    @Override
    public void onCardUpdated(Card card, InterfaceType interfaceType) {

    }

    @Override
    public void onCardStatusChanged(Card card, InterfaceType interfaceType) {

    }

    /**
     * Reports the add outcome on the UI thread. On success transport is restarted and MainActivity
     * is brought back. On failure the card's enabled field is reset to false, the flag is cleared
     * and the result is logged twice, once as info text and once through logOperationError.
     */
    @Override
    public void onDeploymentChanged(OperationResult result) {
        if(result.isOk()) {
            this.runOnUiThread(new Thread(new Runnable() {
                public void run() {
                    nfc.setProcessing(selectedFile, false);

                    String msg = "Adding file: " + selectedFile.getFileName();
                    Toast.makeText(TelmerexCardDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                    logInfo(msg);

                    transport.start();
                    // go back to main activity
                    startActivity(fileIntent);
                }
            }));
        } else {
            this.runOnUiThread(new Thread(new Runnable() {
                public void run() {
                    selectedFile.enabled = false;
                    nfc.setProcessing(selectedFile, false);
                    String msg = "Error while adding file: " + selectedFile.getFileName() + "\n" + result.toString();
                    Toast.makeText(TelmerexCardDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                    logInfo(msg);

                    logOperationError(result);
                }
            }));
        }
    }

    /**
     * Reports the removal outcome, success included. An ok result restarts transport and returns
     * to MainActivity just like a successful add; a failure only toasts and logs, leaving the
     * card's enabled field as it was.
     */
    @Override
    public void onDeploymentError(OperationResult result) {
        if(result.isOk()) {

            this.runOnUiThread(new Thread(new Runnable() {
                public void run() {
                    nfc.setProcessing(selectedFile, false);

                    String msg = "Removing file: " + selectedFile.getFileName();

                    Toast.makeText(TelmerexCardDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                    transport.start();

                    logInfo(msg);

                    // go back to main activity
                    startActivity(fileIntent);
                }
            }));

        } else {
            this.runOnUiThread(new Thread(new Runnable() {
                public void run() {
                    nfc.setProcessing(selectedFile, false);

                    String msg = "Error while removing file: " + selectedFile.getFileName() + "\n" + result.toString();
                    Toast.makeText(TelmerexCardDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                    logInfo(msg);

                    logOperationError(result);
                }
            }));
        }
    }

    /**
     * Runs on the UI thread. When the card's availability is REMOVED, the stored active flag under
     * nfc.buildActiveKey for a new CardInfo wrapping the card is set to false, and the card list
     * is reloaded in every case.
     */
    @Override
    public void onCardRemoved(Card card) {
        logInfo("File changed -> " + card);
        this.runOnUiThread(new Thread(new Runnable() {
            public void run() {
                if(card.getAvailability() == CardAvailability.REMOVED) {
                    String key = nfc.buildActiveKey(new CardInfo(card));
                    settings.putBoolean(key, false);
                }
                nfc.reloadCards();
            }
        }));
    }

    @Override
    public void logVerbose(String info) {
        // Verbose messages go through the shared logger, tagged with logTag.
        logger.log(SdkLogger.LogLevel.LogLevelVerbose, logTag, info);
    }

    @Override
    public void logError(String error, Exception e) {
        // The message is logged at error level, followed by the exception.
        logger.log(SdkLogger.LogLevel.LogLevelError, logTag, error);
        logger.logException(e);
    }
}

/*
 * Lists readers reported by transport and lets the user pick one to connect to. Reader frames
 * arrive through onReaderFrame and are merged into readers under readersLock. A Handler loop
 * started in onCreate runs refreshReaderList every pollInterval milliseconds: it updates the three
 * status labels, drops stale entries and tells the adapter to redraw on the UI thread. A tap marks
 * the entry Connecting and asks transport to connect. onConnected or onConnectError then change
 * that entry's state, and a successful connection finishes the activity. The connected flag
 * decides in onDestroy whether BLE central is switched off.
 */
package com.telmerex.mobile.app.eka.gui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmerex.mobile.app.eka.R;

import java.util.ArrayList;
import java.util.UUID;

import app.connection.ReaderConnection;
import app.ui.ReaderListAdapter;

import app.common.AppState;

import sdk.model.ActivationState;
import sdk.model.CardState;
import sdk.model.InterfaceType;
import sdk.model.OperationResult;
import sdk.model.ReaderFrame;

public class ReaderSelectionActivity extends BaseTelmerexActivity implements AdapterView.OnItemClickListener {

    /**
     * Shared between transport callbacks and the Handler loop; the methods here read or change it
     * only while holding readersLock.
     */
    private final ArrayList<ReaderConnection> readers = new ArrayList<>();
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity.
     */
    private final Handler handler = new Handler();
    private final Object readersLock = new Object();
    private ReaderListAdapter readerAdapter;
    private TextView noReaderLabel;
    private TextView notRegisteredLabel;
    private TextView bluetoothDisabledLabel;
    /**
     * Milliseconds between two runs of refreshReaderList.
     */
    final int pollInterval = 100;
    /**
     * Set true in onConnected and false in onDisconnected; onDestroy leaves BLE central enabled
     * only while it is true.
     */
    private boolean connected;
    private AppState appState;

    public ReaderSelectionActivity() {
        this.connected = false;
        this.appState = AppState.getInstance();
    }

    @Override
    protected String getLogTag() {
        return ReaderSelectionActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ble_wake_up;
    }

    /**
     * Replaces an Idle entry equal to the given reader, keeping its list position, so repeated
     * frames from one reader update it instead of adding duplicates. An entry marked Connecting,
     * Connected or Error is kept with its state and times.
     */
    private void upsertReader(ReaderConnection reader) {
        synchronized (this.readersLock) {
            final int index = this.indexOfReader(reader);
            if (index >= 0) {
                if (this.getReader(index).getState() == ReaderConnection.ConnectionState.Idle) {
                    this.readers.set(index, reader);
                }
            }
            else {
                this.readers.add(reader);
            }
        }
    }

    /**
     * Linear search by ReaderConnection.equals, so what counts as the same reader is decided by
     * that method; returns -1 when nothing matches.
     */
    private int indexOfReader(ReaderConnection reader) {
        synchronized (this.readersLock) {
            for (int i = 0; i < this.readers.size(); ++i) {
                if (reader.equals(this.readers.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * An entry survives 500 ms after becoming Connected or Error, and any entry whose last frame
     * timestamp is older than 7000 ms is dropped. Example: Error set at time 1000, checked at
     * 1600, gives 600 > 500, so it is inactive. A Connecting entry is not replaced by new frames,
     * so only the 7000 ms rule removes it.
     */
    private boolean isReaderActive(ReaderConnection reader) {
        final long time = System.currentTimeMillis();
        if (reader.getState() == ReaderConnection.ConnectionState.Connected && time - reader.getStateTime() > 500L) {
            return false;
        }
        if (reader.getState() == ReaderConnection.ConnectionState.Error && time - reader.getStateTime() > 500L) {
            return false;
        }
        if (time - reader.getTimestamp() > 7000L) {
            return false;
        }
        return true;
    }

    /**
     * ArrayList.remove(Object) also matches by equals and removes the first equal entry.
     */
    private void removeReader(ReaderConnection reader) {
        synchronized (this.readersLock) {
            this.readers.remove(reader);
        }
    }

    private void refreshReaderList() {
        if (!transport.isRegistered()) {
            this.notRegisteredLabel.setVisibility(View.VISIBLE);
        }
        else {
            this.notRegisteredLabel.setVisibility(View.GONE);
        }

        if (!transport.isRfInterfaceEnabled(InterfaceType.BLE_CENTRAL)) {
            bluetoothDisabledLabel.setVisibility(View.VISIBLE);
        }
        else {
            this.bluetoothDisabledLabel.setVisibility(View.GONE);
        }
        synchronized (this.readersLock) {
            // The label reflects the count before this pass drops stale entries, so it catches up
            // on the next tick.
            if(this.readers.isEmpty()) {
                this.noReaderLabel.setVisibility(View.VISIBLE);
            }
            else {
                this.noReaderLabel.setVisibility(View.GONE);
            }
            // getReader and removeReader take readersLock again; Java monitors are reentrant, so
            // this does not block. Going from the end, a removal shifts no entry still to be checked.
            for (int i = this.readers.size() - 1; i >= 0; --i) {
                final ReaderConnection connection = this.getReader(i);
                if (!this.isReaderActive(connection)) {
                    this.removeReader(connection);
                }
            }
            // Called while still holding the lock; the adapter refresh itself is posted to the UI
            // thread.
            this.notifyAdapterChanged();
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_ble_wake_up);
        final ListView readerList = this.findViewById(R.id.list_view_readers);
        this.noReaderLabel = this.findViewById(R.id.lbl_no_reader_found);
        this.notRegisteredLabel  = this.findViewById(R.id.lbl_not_registered);
        this.bluetoothDisabledLabel = this.findViewById(R.id.lbl_bluetooth_not_enabled);
        readerList.setAdapter(this.readerAdapter = new ReaderListAdapter(this));
        readerList.setOnItemClickListener(this);
        // The runnable posts itself again after each refresh, so refreshes repeat until onDestroy
        // removes all callbacks.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ReaderSelectionActivity.this.refreshReaderList();
                ReaderSelectionActivity.this.handler.postDelayed(this, ReaderSelectionActivity.this.pollInterval);
            }
        }, this.pollInterval);
        // Registers this activity for the reader and SDK callbacks handled below.
        if (transport != null) {
            transport.subscribeReaderEvents(this);
            transport.subscribeSdkEvents(this);
        }
        requestBluetoothPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting refresh loop, which would otherwise keep running and keep a
        // reference to this activity.
        this.handler.removeCallbacksAndMessages(null);
        if (!this.connected) {
            this.disableBleCentral();
        }
    }

    /**
     * position is used directly as the index into readers. Setting Connecting first stops
     * upsertReader from replacing this entry with newer frames while the connection is pending.
     */
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        final ReaderConnection reader = this.getReader(position);
        reader.setState(ReaderConnection.ConnectionState.Connecting);
        transport.connectReader(reader.getDevice(), 6000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The background flag set here and in onStop gates onActivationChanged and onDisconnected.
        AppState.setInBackground(Boolean.FALSE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppState.setInBackground(Boolean.TRUE);
    }

    public void onActivationChanged(final InterfaceType type, final ActivationState state) {
        super.onActivationChanged(type, state);
        // BLE central is switched on only when its hardware reports enabled and the app is in the
        // foreground.
        if (type == InterfaceType.BLE_CENTRAL && state == ActivationState.HARDWARE_ENABLED && !AppState.isInBackground()) {
            this.enableBleCentral();
        }
    }

    /**
     * Each frame builds a new connection object; upsertReader puts it in place of an Idle entry
     * for the same reader.
     */
    public void onReaderFrame(final ReaderFrame readerFrame) {
        final ReaderConnection connection = new ReaderConnection(readerFrame);
        this.upsertReader(connection);
    }

    public void onConnected(final long timestamp, final CardState cardState, final int signalStrength, final UUID uuid, final InterfaceType type) {
        // The activity finishes whether or not a matching entry was found, and connected keeps
        // onDestroy from disabling BLE central.
        this.connected = true;
        final ReaderConnection reader = this.findReaderByUuid(uuid);
        if (reader != null && reader.getUuid().equals(uuid)) {
            reader.setState(ReaderConnection.ConnectionState.Connected);
        }
        this.finish();
    }

    public void onDisconnected(final UUID uuid, final InterfaceType type) {
        uuid.toString();
        this.connected = false;
        // In the foreground BLE central stays on after a disconnect; in the background it is
        // switched off.
        if (AppState.isInBackground()) {
            this.disableBleCentral();
        }
    }

    public void onConnectError(final OperationResult operationResult, final UUID uuid, final InterfaceType type) {
        uuid.toString();
        final ReaderConnection reader = this.findReaderByUuid(uuid);
        if (reader != null && reader.getUuid().equals(uuid)) {
            // The Error state makes isReaderActive drop this entry about 500 ms later.
            reader.setState(ReaderConnection.ConnectionState.Error);
        }
    }

    public ReaderConnection getReader(int index) {
        synchronized (this.readersLock) {
            return this.readers.get(index);
        }
    }

    /**
     * Returns the first entry whose UUID equals the argument, or null; every entry must have a
     * non-null UUID for the comparison.
     */
    public ReaderConnection findReaderByUuid(final UUID uuid) {
        synchronized (this.readersLock) {
            for (final ReaderConnection reader : this.readers) {
                if (reader.getUuid().equals(uuid)) {
                    return reader;
                }
            }
        }

        return null;
    }

    public int getReaderCount() {
        synchronized (this.readersLock) {
            return this.readers.size();
        }
    }

    /**
     * runOnUiThread runs the update at once when already on the UI thread and queues it otherwise.
     */
    public void notifyAdapterChanged() {
        if (this.readers != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReaderSelectionActivity.this.readerAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}

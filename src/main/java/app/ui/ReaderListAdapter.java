/*
 * Adapts the reader list held by ReaderSelectionActivity to a list view. The count and the items
 * come from the activity on each call. Each row shows one ReaderConnection's designator, signal
 * strength, device type, time since last seen and a background colour for its state.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telmerex.mobile.app.eka.R;
import com.telmerex.mobile.app.eka.gui.ReaderSelectionActivity;

import java.util.Locale;

import app.connection.ReaderConnection;

import util.AppUtils;

public class ReaderListAdapter extends BaseAdapter {
	
	private final ReaderSelectionActivity activity;
	private final LayoutInflater inflater;

	public ReaderListAdapter(ReaderSelectionActivity activity) {
		super();
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.activity.getReaderCount();
	}

	@Override
	public Object getItem(int position) {
		return this.activity.getReader(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		TextView designator;
		TextView rssi;
		TextView operationMode;
		TextView lastSeen;
		
		final ReaderConnection conn = (ReaderConnection) getItem(position);
		
		// Recycled rows are reused as they are; all four fields and the background are rewritten
		// below, so no stale value remains.
		if (view == null) {
			view = inflater.inflate(R.layout.list_row_ble_wake_up, null);
		}

		rssi = (TextView) view.findViewById(R.id.reader_rssi_value);
		designator = (TextView) view.findViewById(R.id.reader_designator_value);
		operationMode = (TextView) view.findViewById(R.id.reader_operation_mode_value);
		lastSeen = (TextView) view.findViewById(R.id.reader_last_seen_value);
		designator.setText(AppUtils.formatDesignator(conn.getPayload()));
		// Locale.ENGLISH keeps ASCII digits whatever the device locale.
		rssi.setText(String.format(Locale.ENGLISH, "%d", conn.getRssi()));
		operationMode.setText(conn.getDeviceType().toString());
		// Integer division truncates: 12,500 ms since the timestamp shows as "12 s ago".
		lastSeen.setText(String.format(Locale.ENGLISH, "%d s ago", (System.currentTimeMillis() - conn.getTimestamp()) / 1000));

		view.setBackgroundColor(conn.getStateColor());
		
		return view;
	}

}

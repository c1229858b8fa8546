/*
 * Builds each card row itself with the inflater it is given, reusing a recycled row when the list
 * offers one. Every call sets the icon, name and state text again, so a reused row never shows the
 * previous card's values. statusFilter only decides whether the active marker may appear.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telmerex.mobile.app.eka.R;

import java.util.List;

import app.connection.CardInfo;

import sdk.model.CardAvailability;

import util.AppUtils;

/**
 * Rows of one card list page: icon, file name and the file's state.
 */
public class CardListAdapter extends ArrayAdapter<CardInfo> {

	private final LayoutInflater inflater;
	private final CardAvailability statusFilter;

	public CardListAdapter(AppCompatActivity activity, List<CardInfo> cards, LayoutInflater inflater,
			CardAvailability statusFilter) {
		super(activity, R.layout.list_row_telmerex_card, cards);
		this.inflater = inflater;
		this.statusFilter = statusFilter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.list_row_telmerex_card, parent, false);
		}
		CardInfo card = getItem(position);

		ImageView icon = view.findViewById(R.id.card_icon);
		// Icon data, when present, is decoded by AppUtils.decodeIcon; otherwise a built-in icon is
		// chosen by isVcp().
		if (!card.getIconData().equals("")) {
			icon.setImageBitmap(AppUtils.decodeIcon(card.getIconData()));
		} else {
			icon.setImageResource(card.isVcp() ? R.drawable.telmerex_vcp : R.drawable.telmerex_file);
		}

		TextView name = view.findViewById(R.id.card_name);
		name.setText(card.getFileName());

		TextView state = view.findViewById(R.id.card_state);
		String text = card.getStatus().toString();
		// The active marker appears only on the DEPLOYED page, while the processing marker appears
		// on any page. Example: a card that is active and processing, on that page, shows its
		// status, the active text and the processing text, joined by commas.
		if (statusFilter == CardAvailability.DEPLOYED && card.active) {
			text += ", " + getContext().getString(R.string.card_state_active);
		}
		if (card.processing) {
			text += ", " + getContext().getString(R.string.card_state_processing);
		}
		state.setText(text);
		return view;
	}
}

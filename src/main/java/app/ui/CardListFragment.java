/*
 * Shows one tab of the card list: the cards from CardManager, sorted by name and filtered to
 * either the available group or the deployed group, as chosen by the "AppStatus" argument. It
 * subscribes to SdkWrapper file events when its view is created and unsubscribes when the view is
 * destroyed. Each event is posted to the UI thread. There it either rebuilds the list through
 * bindList or finds the matching row, vibrates and blinks it. A static resumed flag, set in
 * onStart and onResume and cleared in onStop, gates blinking, and tapping a row opens the card
 * detail activity.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.connection.CardInfo;
import app.sdk2.CardManager;
import app.sdk2.SdkLogger;
import app.sdk2.SdkWrapper;
import app.sdk2.SettingsStore;

import com.telmerex.mobile.app.eka.R;
import com.telmerex.mobile.app.eka.gui.TelmerexCardDetailActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import util.AppUtils;

import sdk.listeners.FileListener;

import sdk.model.Card;
import sdk.model.CardAvailability;
import sdk.model.CardEvent;
import sdk.model.InterfaceType;
import sdk.model.OperationResult;

public class CardListFragment extends Fragment implements FileListener {

	private static SdkLogger logger = SdkLogger.getInstance();

	private static String tag = CardListFragment.class.getSimpleName();

	/**
	 * The filtered, sorted list last bound to the adapter; its indices match the list rows, which
	 * openCardDetail and both highlight methods rely on.
	 */
	private ArrayList<CardInfo> cards;

	/**
	 * The card last matched by a highlight or tapped; the blink animation listener sets and clears
	 * its blinking flag.
	 */
	private CardInfo selectedCard;

	private int position;

	/**
	 * Static, so every instance shares it: whichever fragment last ran onStart, onResume or onStop
	 * decides whether any of them may blink a row.
	 */
	private static boolean resumed = false;

	private SdkWrapper deviceManager = SdkWrapper.getInstance();

	private CardListAdapter cardAdapter;

	/**
	 * A default only; onCreate replaces it from the AppStatus argument.
	 */
	private CardAvailability statusFilter = CardAvailability.AVAILABLE;

	private ListView listView;

	private CardManager cardManager;

	private SettingsStore store;

	/**
	 * Puts only num in the arguments; CardPagerAdapter then replaces that bundle with its own.
	 */
	static CardListFragment newInstance(int num) {
		CardListFragment pageFragment = new CardListFragment();
		Bundle args = new Bundle();
		args.putInt("num", num);
		pageFragment.setArguments(args);
		return pageFragment;
	}

	/**
	 * Matches by equality of the underlying Card and does not stop at the first hit, so with two
	 * equal entries both vibrate and the later one ends up selected.
	 */
	private void highlightCard(Card file) {
		if (cards!=null) {
			for (int i=0;i<cards.size();i++) {

				CardInfo card = cards.get(i);
				if (card.getSource().equals(file)) {
					selectedCard = card;

					AppUtils.vibrate();

					// only blink when no blink animation is running and the fragment is visible
					if (selectedCard.blinking == false && getActivity()!=null && resumed == true)
					{
						blinkRow(i);
					}
				}
			}
		}
	}

	/**
	 * While the animation runs, the blinking flag on selectedCard is true, and both highlight methods
	 * check it before blinking again.
	 */
	private void blinkRow(final int i) {
		// Scrolling comes first so the row is brought into view; getRowView returns the visible
		// child, or, for a row off screen, a view built by the adapter.
		listView.smoothScrollToPosition(i);

		View view = getRowView(i, listView);
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.telmerex_card_blink);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (selectedCard != null) {
					selectedCard.blinking = true;
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if (selectedCard != null) {
					selectedCard.blinking = false;
				}
			}
		});
		view.startAnimation(anim);
	}

	/**
	 * Like highlightCard, but it matches the row's file name against the card's name;
	 * onCardUpdated uses it, while status changes go through highlightCard.
	 */
	private void highlightCardByName(Card file) {
		if (cards!=null) {
			for (int i=0;i<cards.size();i++) {

				CardInfo card = cards.get(i);
				if (card.getFileName().equals(file.getName())) {
					selectedCard = card;
					AppUtils.vibrate();

					if (selectedCard.blinking == false && getActivity()!=null && resumed == true)
					{
						blinkRow(i);
					}
				}
			}
		}
	}

	/**
	 * Skips rebinding when detached, since bindList needs the activity and the view.
	 */
	private void reloadCards() {
		if (getActivity()!=null) {
			bindList(getView());
		}
	}

	@Override
	public void onCardUpdated(final Card card, InterfaceType interfaceType) {
		// The Thread object serves only as a Runnable: runOnUiThread calls its run, which hands
		// off to the inner Runnable, so no extra thread is started.
		getActivity().runOnUiThread(new Thread(
				new Runnable() {
					public void run() {
						highlightCardByName(card);
					}
				}
		));

	}

	@Override
	public void onCardEvent(CardEvent event, final Card card, InterfaceType interfaceType) {

	}

	@Override
	public void onCardNotified(CardEvent event, final Card card, InterfaceType interfaceType) {

	}

	@Override
	public void onDeploymentChanged(OperationResult result) {
		getActivity().runOnUiThread(new Thread(
				new Runnable() {
					public void run() {
						reloadCards();
					}
				}
		));
	}

	@Override
	public void onDeploymentError(OperationResult result) {
		getActivity().runOnUiThread(new Thread(
				new Runnable() {
					public void run() {
						reloadCards();
					}
				}
		));
	}

	@Override
	public void onCardRemoved(final Card card) {
		getActivity().runOnUiThread(new Thread(
				new Runnable() {
					public void run() {

						// A card reported as REMOVED also has its stored active flag cleared under
						// the key from buildActiveKey before the list is rebuilt; any other
						// availability only rebuilds the list.
						if (card.getAvailability() == CardAvailability.REMOVED) {
							CardInfo cardInfo = new CardInfo(card);
							String activeKey = cardManager.buildActiveKey(cardInfo);
							store.putBoolean(activeKey, false);
						}

						reloadCards();
					}
				}
		));
	}

	@Override
	public void onCardStatusChanged(final Card card, InterfaceType interfaceType) {
		getActivity().runOnUiThread(new Thread(
				new Runnable() {
					public void run() {
						highlightCard(card);
					}
				}
		));
	}

	public void bindList(View v) {

		// A new adapter is built on each call, so the whole list is redrawn rather than updated in
		// place.
		cards = filterCards();

		cardAdapter = new CardListAdapter((AppCompatActivity) getActivity(), cards, getLayoutInflater(), statusFilter);
		listView.setTag(statusFilter);

		TextView textView = (TextView)v.findViewById(R.id.empty_cardlist);

		// The empty message appears only on the deployed tab; an empty available tab shows no
		// text.
		if (cards != null && cards.size()==0 && statusFilter == CardAvailability.DEPLOYED) {
			textView.setText(R.string.msg_app_empty);
		} else {
			textView.setText("");
		}

		listView.setAdapter(cardAdapter);
	}

	public ArrayList<CardInfo> filterCards() {

		ArrayList<CardInfo> cards = new ArrayList<>();

		List<CardInfo> allCards = cardManager.getCards();

		// Sorts the list returned by getCards in place, by source name and ignoring case, so
		// "beta" and "Alpha" come out as Alpha, beta.
		Collections.sort(allCards, new Comparator<CardInfo>() {

			public int compareCards(CardInfo card1, CardInfo card2) {
				return card1.getSource().getName().compareToIgnoreCase(card2.getSource().getName());
			}

			public int compare(CardInfo card1, CardInfo card2) {
				return compareCards(card1, card2);
			}
		});

		if (allCards!=null && !allCards.isEmpty()) {
			for (CardInfo card : allCards) {

				CardAvailability availability = card.getSource().getAvailability();
				// The available tab keeps AVAILABLE, REQUEST_ADD and DEPLOY_IN_PROGRESS, and the
				// deployed tab keeps DEPLOYED, REQUEST_REMOVE and REMOVE_IN_PROGRESS; any other
				// availability appears on neither tab.
				if (statusFilter == CardAvailability.AVAILABLE) {
					switch (availability) {
						case AVAILABLE:
						case REQUEST_ADD:
						case DEPLOY_IN_PROGRESS:
								cards.add(card);
								break;
					}
				} else if (statusFilter == CardAvailability.DEPLOYED) {
					switch (availability) {
						case DEPLOYED:
						case REQUEST_REMOVE:
						case REMOVE_IN_PROGRESS:
							cards.add(card);
							break;
					}
				}
			}
		}

		return cards;
	}

	/**
	 * Example: with the first visible row at 10 and 5 children, the last is 14. Position 12
	 * returns child 2, while position 20 lies outside and gets a new view from the adapter that is
	 * not attached to the list.
	 */
	public View getRowView(int position, ListView list) {

		int firstPosition = list.getFirstVisiblePosition();
		int wantedChild = position - firstPosition;

		int lastPosition = firstPosition + list.getChildCount()-1;

		if (position < firstPosition || position > lastPosition) {
			return list.getAdapter().getView(position, null, list);
		} else {
			return list.getChildAt(wantedChild);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the page number defaults to 1; when the arguments lack num, getInt
        // yields 0.
        position = getArguments() != null ? getArguments().getInt("num") : 1;

        // AppStatus 0, or a missing key, selects the available tab; any other value selects the
        // deployed tab.
        statusFilter = getArguments().getInt("AppStatus",0)==0 ? CardAvailability.AVAILABLE : CardAvailability.DEPLOYED;

        cardManager = CardManager.getInstance(getContext());
        store = SettingsStore.getInstance(getActivity().getBaseContext());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		int layout = R.layout.fragment_telmerex_cardlist;
		View v = inflater.inflate(layout, container, false);

        if (deviceManager!=null) {
            // Subscribing here ties events to the view's lifetime; it is paired with the
            // unsubscribe in onDestroyView.
            deviceManager.subscribeFileEvents(this);
        }

		listView = (ListView) v.findViewById(R.id.listview_telmerex_cardlist);
		// The click position indexes cards directly, which holds because the adapter is built from
		// that same list.
		listView.setOnItemClickListener((parent, view, pos, id) -> openCardDetail(pos));
		bindList(v);
		
		return v;
	}

	@Override
	public void onDestroyView() {
		if (deviceManager!=null) {
			deviceManager.unsubscribeFileEvents(this);
		}

		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;

		if (getActivity()!=null) {
			View v = getView();
			// Rebuilds on every resume, so card changes made while the fragment was not resumed
			// show up.
			bindList(v);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		resumed = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		resumed = false;
	}

	public void openCardDetail(int position) {

		selectedCard = cards.get(position);

		Card card = selectedCard.getSource();

		Intent intent = null;
		Bundle args = new Bundle();

		// The project prefix plus the id when the card has a project, replaced by the decoded
		// definition when it has one, otherwise empty; PROJECT_ID is sent in every case.
		String definition = "";

		if (card.hasProject()) {
			definition = card.getProjectPrefix() + card.getProjectId();
		}

		if (card.hasDefinition()) {
			definition = AppUtils.decodeDefinition(card.getDefinition());
		}
		args.putString("FILE_DEFINITION", definition);
		args.putLong("PROJECT_ID", card.getProjectId());
		intent = new Intent(getActivity(), TelmerexCardDetailActivity.class);

		intent.putExtras(args);
		startActivity(intent);
	}
}

/*
 * Supplies a fixed number of card-list pages with titles given by the caller, creating a
 * CardListFragment for each position whose arguments tell it which tab it is.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.sdk2.SdkLogger;

import sdk.model.CardAvailability;

public class CardPagerAdapter extends FragmentPagerAdapter {

		private static SdkLogger logger = SdkLogger.getInstance();

		private static String tag = CardPagerAdapter.class.getSimpleName();

		private int count;

		private CharSequence[] titles;

		private Fragment currFragment;

		public CardPagerAdapter(FragmentManager fm, CharSequence[] titles, int count) {
			super(fm);
			this.titles = titles;
			this.count = count;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Fragment getItem(int position) {

			Bundle args = new Bundle();
			// Position 0 becomes the available tab and any other position the deployed tab,
			// through the AppStatus value read in CardListFragment.onCreate.
			args.putInt("AppStatus", position);
			if (position!=0) {
				args.putString("TAG", CardAvailability.DEPLOYED.toString());
				CardListFragment fragment = new CardListFragment();
				currFragment = CardListFragment.newInstance(position);
			} else {
				args.putString("TAG", CardAvailability.AVAILABLE.toString());
				CardListFragment fragment = new CardListFragment();
				currFragment = CardListFragment.newInstance(position);
				currFragment.setArguments(args);
			}

			// This bundle replaces the one from newInstance, so the fragment gets AppStatus and
			// TAG but no num.
			currFragment.setArguments(args);
			return currFragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// titles must hold at least count entries.
			return titles[position];
		}
}

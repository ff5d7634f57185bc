/*
 * Checks the found tab end to end as user 6. It hosts FoundFragment in a bare FragmentActivity and
 * checks that its child pager holds the buyer and stroll pages in that order. It then waits for
 * both lists to load, switches pages through the two tab headers while checking the underline
 * bars, and finally checks that the search box starts SearchActivity.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.R;
import com.zallevia.dldq.view.pullfresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The found tab (FoundFragment): search box, buyers page and stroll page. */
public class FoundTest extends AppTestBase {

	/**
	 * Unwraps the pull-to-refresh wrapper with this id inside a page's view to its inner ListView,
	 * whose count includes header and footer rows; the page's view must already exist, since
	 * getView() is null before it is created.
	 */
	private static ListView list(Fragment page, int id) {
		return ((PullToRefreshListView) page.getView().findViewById(id)).getRefreshableView();
	}

	@Test
	public void foundTabHoldsBuyersAndStrollPagesAndOpensSearch() {
		login("6");
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FoundFragment found = new FoundFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, found).commit();
		// commit() alone only schedules the add; running the pending transactions now makes
		// found.getView() non-null for the lookups below.
		activity.getSupportFragmentManager().executePendingTransactions();
		idle(500);

		ViewPager pager = (ViewPager) found.getView().findViewById(R.id.found_view_pager);
		// the pages are the found tab's children
		List<Fragment> pages = found.getChildFragmentManager().getFragments();
		Fragment buyers = pages.get(0), stroll = pages.get(1);
		assertTrue(buyers instanceof BuyerFragment);
		assertTrue(stroll instanceof StrollFragment);
		// assertSame shows that the fragments in the child manager are the very instances the
		// pager's adapter returns for positions 0 and 1.
		assertSame(buyers, ((FragmentPagerAdapter) pager.getAdapter()).getItem(0));
		assertSame(stroll, ((FragmentPagerAdapter) pager.getAdapter()).getItem(1));
		// both pages load their lists: 4 channels, 6 goods (and the footers)
		waitFor(() -> list(buyers, R.id.buyer_listview).getCount() == 5 && list(stroll, R.id.stroll_listview).getCount() == 7);

		View left = found.getView().findViewById(R.id.found_first_page_bar);
		View right = found.getView().findViewById(R.id.found_second_page_bar);
		// Selecting the second header moves the pager to page 1 and swaps the bars; INVISIBLE
		// rather than GONE keeps the hidden bar's space in the layout.
		found.getView().findViewById(R.id.found_second_page).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.INVISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		found.getView().findViewById(R.id.found_first_page).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.INVISIBLE, right.getVisibility());

		// The search box works as a button: the click starts SearchActivity, which Robolectric
		// records and getNextStartedActivity pops.
		found.getView().findViewById(R.id.search_edit).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
	}
}

/*
 * Feeds the tutorial ViewPager seven pages, each a new TutorialPage whose arguments carry one
 * layout id from PAGE_LAYOUTS.
 */
package jp.co.quavovex.ticket.activity.tutorial;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import jp.co.quavovex.ticket.R;

public class TutorialPagerAdapter extends FragmentPagerAdapter {

	/**
	 * The array order is the page order: position 0 shows tutorial_page_1 and position 6 shows
	 * tutorial_page_7.
	 */
	private static final int[] PAGE_LAYOUTS = {R.layout.tutorial_page_1, R.layout.tutorial_page_2,
			R.layout.tutorial_page_3, R.layout.tutorial_page_4, R.layout.tutorial_page_5,
			R.layout.tutorial_page_6, R.layout.tutorial_page_7};
	
	public TutorialPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		args.putInt(TutorialPage.ARG_LAYOUT_ID, PAGE_LAYOUTS[position]);
		TutorialPage page = new TutorialPage();
		page.setArguments(args);
		return page;
	}

	@Override
	public int getCount() {
		// Must stay equal to PAGE_LAYOUTS.length, because getItem indexes the array directly by
		// position.
		return 7;
	}
	
}

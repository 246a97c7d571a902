/*
 * Shows the tutorial as swipeable pages in a ViewPager and gives layout-bound button handlers that
 * move forward, back or to the first page, open the FAQ link in a browser, or leave. Both exit
 * buttons go through close, so leaving always records that the tutorial was viewed before the
 * activity finishes.
 */
package jp.co.quavovex.ticket.activity.tutorial;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.util.PreferenceHelper;

public class TutorialActivity extends AbstractBaseActivity {
	
	private ViewPager pager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		
		pager = (ViewPager) findViewById(R.id.tutorial_pager);
		pager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));
	}
	
	public void onCloseButtonClick(View v) {
		close();
	}
	
	public void onNextButtonClick(View v) {
		// ViewPager clamps the index to the page range, so Next on the last page and Prev on the
		// first leave the page unchanged.
		pager.setCurrentItem(pager.getCurrentItem() + 1);
	}
	
	public void onPrevButtonClick(View v) {
		pager.setCurrentItem(pager.getCurrentItem() - 1);
	}
	
	public void onFirstButtonClick(View v) {
		pager.setCurrentItem(0);
	}
	
	public void onTopButtonClick(View v) {
		close();
	}
	
	public void onFaqButtonClick(View v) {
		startBrowser(getString(R.string.link_faq),false);
	}
	
	private void close() {
		// The viewed flag is saved before finish so it is stored even though the activity is about
		// to end.
		PreferenceHelper.saveTutorialViewed(this, true);
		finish();
	}
	
}

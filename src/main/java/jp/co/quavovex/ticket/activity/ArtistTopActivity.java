/*
 * Shows an artist's top screen for the artist id taken from saved state or the launching intent.
 * It hosts a TopFragment for that id. It fills the navigation bar with the artist's name and a
 * profile button that opens the artist's detail URL in a web screen. The id is saved in
 * onSaveInstanceState, so a recreated screen looks up the same artist and logs the same analytics
 * screen in onStart.
 */
package jp.co.quavovex.ticket.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.feed.TopFragment;
import jp.co.quavovex.ticket.activity.web.DefaultWebActivity;
import jp.co.quavovex.ticket.db.ArtistTable;
import jp.co.quavovex.ticket.model.Artist;
import jp.co.quavovex.ticket.util.Analytics;

/**
 * タレントトップ画面
 * 
 */
public class ArtistTopActivity extends AbstractBaseActivity {

	/**
	 * Key shared by the launching intent extra and the saved instance state.
	 */
	public static final String ARG_ARTISTID = "arg_artistid";
	/**
	 * One table accessor shared by all instances, used only to look up the artist by id.
	 */
	private static final ArtistTable TABLE = new ArtistTable();

	private String mArtistId;
	private String mDetailUrl;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence over the intent, so the id survives recreation.
		if (savedInstanceState != null) {
			mArtistId = savedInstanceState.getString(ARG_ARTISTID);
		} else if (getIntent() != null) {
			mArtistId = getIntent().getStringExtra(ARG_ARTISTID);
		}
		setContentView(R.layout.activity_artist_top);
		// On recreation the restored TopFragment is reused, because the add is guarded by
		// savedInstanceState.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, TopFragment.createInstance(mArtistId))
					.commit();
		}
		// The artist is read from the local table on every onCreate, and its detail URL is kept
		// for the profile button.
		final Artist artist = TABLE.getByItemId(this, mArtistId);
		setNavigationBarResource(artist);
		mDetailUrl = artist.getDetailUrl();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.sendScreenWithId(this, Analytics.ScreenWithId.ARTIST_TOP, mArtistId);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ARG_ARTISTID, mArtistId);
	}

	/**
	 * Profile button handler: logs the detail screen for this artist and opens mDetailUrl in
	 * DefaultWebActivity.
	 */
	public void onImageButtonClick(final View v) {
		Analytics.sendScreenWithId(this, Analytics.ScreenWithId.ARTIST_DETAIL, mArtistId);
		DefaultWebActivity.start(this, mDetailUrl);
	}

	/**
	 * This overload ignores ActivityMode: the left button is always shown and the close X is
	 * always hidden.
	 */
	protected void setNavigationBarResource(final Artist artist) {
		final View nav = this.findViewById(R.id.navigation_bar);
		if (nav == null) return;
		((TextView) nav.findViewById(R.id.nav_bar_title)).setText(artist.getName());
		((ImageButton) nav.findViewById(R.id.nav_bar_left_button)).setVisibility(View.VISIBLE);
		((ImageButton) nav.findViewById(R.id.nav_bar_right_button_close)).setVisibility(View.GONE);
		final ImageButton rightImageButton = (ImageButton) nav.findViewById(R.id.nav_bar_Image_button);
		// The profile image button appears only when the artist has a non-empty detail URL, the
		// same URL onImageButtonClick opens.
		if (!TextUtils.isEmpty(artist.getDetailUrl())) {
			rightImageButton.setVisibility(View.VISIBLE);
			rightImageButton.setImageResource(R.drawable.navigation_bar_btn_profile);
		} else {
			rightImageButton.setVisibility(View.GONE);
		}
	}
}

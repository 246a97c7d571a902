/*
 * Fragment that inflates whatever layout resource id it is given in its arguments, so one class
 * serves every tutorial page.
 */
package jp.co.quavovex.ticket.activity.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class TutorialPage extends Fragment {
	
	/**
	 * Key shared with TutorialPagerAdapter, which writes the layout id under it.
	 */
	static final String ARG_LAYOUT_ID = "layoutId";

	private int layoutId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments must be set before the view is created, as the adapter does in getItem.
		layoutId = getArguments().getInt(ARG_LAYOUT_ID);
		return inflater.inflate(layoutId, container, false);
	}
	
}

/*
 * Backs the main screen's ViewPager with four tab fragments and supplies their titles and icons.
 * TITLES, ICONS, SELECTED_ICONS and mFragments are parallel arrays read by the same position, so
 * adding or moving a tab means changing all four together. Fragments are created along with the
 * adapter, but instantiateItem replaces each slot with the fragment the FragmentManager actually
 * attaches.
 */
package jp.co.quavovex.ticket.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.activity.menu.HomeFragment_;
import jp.co.quavovex.ticket.activity.menu.MenuActivity;
import jp.co.quavovex.ticket.activity.menu.ProfileFragment;
import jp.co.quavovex.ticket.activity.menu.SettingFragment;
import jp.co.quavovex.ticket.activity.menu.TicketFragment;

/**
 * The four tabs of the main screen: home, calendar, my tickets and settings.
 */
public class HomeTabsAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

    /**
     * Indexed by position like mFragments; a position above 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] TITLES = {R.string.tab_title_home, R.string.tab_title_calendar,
            R.string.tab_title_myticket, R.string.tab_title_settings};
    private static final int[] ICONS = {R.drawable.ic_tab_home, R.drawable.ic_tab_calendar,
            R.drawable.ic_tab_myticket, R.drawable.ic_tab_settings};
    private static final int[] SELECTED_ICONS = {R.drawable.ic_tab_home_selected, R.drawable.ic_tab_calendar_selected,
            R.drawable.ic_tab_myticket_selected, R.drawable.ic_tab_settings_selected};

    private final MenuActivity mActivity;
    /**
     * Created eagerly with the adapter; after recreation, instantiateItem may swap these for the
     * restored instances.
     */
    private final Fragment[] mFragments = {HomeFragment_.builder().build(), new TicketFragment(),
            new ProfileFragment(), new SettingFragment()};

    public HomeTabsAdapter(FragmentManager fm, MenuActivity activity) {
        super(fm);
        mActivity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter asks for this only when the FragmentManager holds no fragment for
        // the position yet.
        return mFragments[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After recreation the pager re-attaches the restored fragment, so that one is kept.
        mFragments[position] = (Fragment) super.instantiateItem(container, position);
        return mFragments[position];
    }

    @Override
    public int getCount() {
        // The count follows mFragments, so each of the three resource arrays must have at least
        // this many entries.
        return mFragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mActivity.getString(TITLES[position]);
    }

    @Override
    public int getIconResId(int index) {
        return ICONS[index];
    }

    /**
     * Not part of IconPagerAdapter; gives the icon for the selected state of a tab.
     */
    public int getSelectedIconId(int index) {
        return SELECTED_ICONS[index];
    }
}

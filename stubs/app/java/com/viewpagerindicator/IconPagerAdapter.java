// Stand-in for the outside library's com.viewpagerindicator.IconPagerAdapter (ViewPagerIndicator),
// with only what the app calls.
package com.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}

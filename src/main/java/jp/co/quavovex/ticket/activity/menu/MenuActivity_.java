/*
 * Adds view binding to MenuActivity. onCreate registers this activity with its own notifier, and
 * every setContentView variant fires that notifier, so onViewChanged looks up homeTabsLayout and
 * vpHome and then calls setupLayout. The layout is set after super.onCreate returns, so the
 * parent's onCreate runs before any view is bound.
 */
package jp.co.quavovex.ticket.activity.menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.widget.HomeTabsLayout;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that sets the content view of MenuActivity, binds its views and runs setupLayout; this
 * is the class to start.
 */
public final class MenuActivity_ extends MenuActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The private notifier is current only around init_ and super.onCreate, and the previous
        // one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here fires onViewChanged, which binds the two views and runs
        // setupLayout.
        setContentView(R.layout.activity_menu);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches the activity's window, so ids from whichever content view was set are found.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        homeTabsLayout = ((HomeTabsLayout) hasViews.internalFindViewById(R.id.homeTabsLayout));
        vpHome = ((ViewPager) hasViews.internalFindViewById(R.id.vpHome));
        // setupLayout runs after both fields are assigned; an id missing from the layout leaves
        // its field null.
        setupLayout();
    }

}

/*
 * Extends HomeFragment with view binding and UI-thread dispatch through the AndroidAnnotations
 * API. During onCreate its own OnViewChangedNotifier is made current so that init_ registers this
 * fragment with it. onCreateView keeps the root view, and onViewCreated fires the notifier, which
 * calls onViewChanged to look up each view field in that root and then call setupUI. onDestroyView
 * clears the root and every bound field, and gotoHome, gotoCalendar and disableMenu are posted to
 * the UI thread before the parent versions run.
 */
package jp.co.quavovex.ticket.activity.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.Map;

import jp.co.quavovex.ticket.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that binds the views of HomeFragment and then runs setupUI; build instances through
 * builder() rather than calling new on the parent.
 */
public final class HomeFragment_ extends HomeFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Holds the listener registered during onCreate; it is fired from onViewCreated once the view
     * exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans keyed by their class for BeanHolder; getBean returns null for a class that was never
     * put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();
    /**
     * Root view returned by the parent's onCreateView; it is null before that call and after
     * onDestroyView.
     */
    private View contentView_;

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, so this reaches onViewChangedNotifier_
        // only when called between the two replaceNotifier calls in onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        return ((T) beans_.get(clazz));
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is put back after super.onCreate, so the swap only covers this
        // fragment's own registration.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked"
    })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // While no root view is held this returns null, so a binding outside the view's lifetime
        // leaves its fields null.
        return ((T) contentView_ == null ? null : contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the layout the parent inflates so that internalFindViewById can search it when
        // onViewChanged runs.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the root and every bound view lets the old hierarchy go while the fragment
        // object stays, for example inside a pager. The next onCreateView and onViewCreated bind
        // fresh views.
        contentView_ = null;
        wv_home = null;
        progressbar = null;
        progressbarView = null;
        refreshView = null;
        tv_title = null;
        imgPrevHome = null;
        logo = null;
        disableView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding runs after super.onViewCreated and ends in setupUI, so setupUI sees all fields
        // assigned.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static HomeFragment_ .FragmentBuilder_ builder() {
        return new HomeFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        wv_home = ((WebView) hasViews.internalFindViewById(R.id.wv_home));
        progressbar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressbar));
        progressbarView = ((FrameLayout) hasViews.internalFindViewById(R.id.progressbarView));
        refreshView = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.refreshView));
        tv_title = ((TextView) hasViews.internalFindViewById(R.id.tv_title));
        imgPrevHome = ((ImageView) hasViews.internalFindViewById(R.id.imgPrevHome));
        logo = ((ImageView) hasViews.internalFindViewById(R.id.logo));
        disableView = hasViews.internalFindViewById(R.id.disableView);
        // setupUI runs only after all eight fields are assigned; an id missing from the layout
        // leaves its field null.
        setupUI();
    }

    @Override
    protected void gotoHome() {
        // A delay of 0 posts the parent's gotoHome to the UI thread, so callers on a worker thread
        // may use this method.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                HomeFragment_.super.gotoHome();
            }

        }
        , 0);
    }

    @Override
    protected void gotoCalendar() {
        // Same UI-thread posting as gotoHome, here for the parent's gotoCalendar.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                HomeFragment_.super.gotoCalendar();
            }

        }
        , 0);
    }

    @Override
    protected void disableMenu() {
        // Same UI-thread posting, here for the parent's disableMenu.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                HomeFragment_.super.disableMenu();
            }

        }
        , 0);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<HomeFragment_ .FragmentBuilder_, HomeFragment>
    {


        @Override
        public HomeFragment build() {
            // args is the bundle filled through the builder; it is set on the new instance before
            // the fragment is handed back, so it is in place before the fragment is attached.
            HomeFragment_ fragment_ = new HomeFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

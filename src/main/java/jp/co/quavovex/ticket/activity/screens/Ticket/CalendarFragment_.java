/*
 * Connects the calendar screen's layout to the fields of CalendarFragment through the
 * AndroidAnnotations notifier mechanism and runs some of its navigation on the UI thread. onCreate
 * temporarily makes this fragment's notifier the active one so init_ can register the fragment as
 * its listener. After the parent's onCreateView and onViewCreated, the notifier fires
 * onViewChanged. That method resolves the nine view fields, hooks the previous-calendar button to
 * goBack and then calls setupUI. onDestroyView nulls the same fields, and builder() is the way to
 * create an instance carrying arguments.
 */
package jp.co.quavovex.ticket.activity.screens.Ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public final class CalendarFragment_ extends CalendarFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this instance. Its only listener is the fragment itself, added in init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backs getBean and putBean. Each class maps to at most one object, and lookups for an unknown
     * class yield null.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();
    /**
     * Set from the parent's onCreateView and searched by internalFindViewById. Lookups return null
     * while it is unset.
     */
    private View contentView_;

    /**
     * Must run while onViewChangedNotifier_ is the active notifier, which onCreate arranges, or
     * the listener would be added elsewhere.
     */
    private void init_(Bundle savedInstanceState) {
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
        // The swap brackets init_ and super.onCreate. Afterwards the earlier notifier is active
        // again for other components.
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
        return ((T) contentView_ == null ? null : contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The returned view becomes the search root for every internalFindViewById call.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the root and all nine bound views so the fragment holds no reference to the
        // destroyed layout. onViewChanged restores them for a new view.
        contentView_ = null;
        disableView = null;
        wv_calendar = null;
        progressbar = null;
        progressbarView = null;
        imgPrevCalendar = null;
        refreshView = null;
        tv_title = null;
        btnPrevCalendar = null;
        logo = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens only here, after the parent's onViewCreated has returned, so that method
        // cannot rely on the fields.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static CalendarFragment_ .FragmentBuilder_ builder() {
        return new CalendarFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // disableView is assigned without a cast, so its field takes the plain View type returned
        // by the lookup.
        disableView = hasViews.internalFindViewById(R.id.disableView);
        wv_calendar = ((WebView) hasViews.internalFindViewById(R.id.wv_calendar));
        progressbar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressbar));
        progressbarView = ((FrameLayout) hasViews.internalFindViewById(R.id.progressbarView));
        imgPrevCalendar = ((ImageView) hasViews.internalFindViewById(R.id.imgPrevCalendar));
        // Each lookup returns null when the id is missing from the inflated layout, and the field
        // is then left null.
        refreshView = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.refreshView));
        tv_title = ((TextView) hasViews.internalFindViewById(R.id.tv_title));
        btnPrevCalendar = ((LinearLayout) hasViews.internalFindViewById(R.id.btnPrevCalendar));
        logo = ((ImageView) hasViews.internalFindViewById(R.id.logo));
        // Only this button gets a listener here. The null check keeps a layout without it from
        // failing; a click calls goBack.
        if (btnPrevCalendar!= null) {
            btnPrevCalendar.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    goBack();
                }

            }
            );
        }
        // Runs after all fields are assigned, so setupUI can use any of them.
        setupUI();
    }

    @Override
    protected void gotoHome() {
        // Posts the parent's gotoHome through UiThreadExecutor with zero delay so it always
        // executes on the UI thread. gotoCalendar and disableMenu are wrapped the same way.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CalendarFragment_.super.gotoHome();
            }

        }
        , 0);
    }

    @Override
    protected void gotoCalendar() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CalendarFragment_.super.gotoCalendar();
            }

        }
        , 0);
    }

    @Override
    protected void disableMenu() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CalendarFragment_.super.disableMenu();
            }

        }
        , 0);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<CalendarFragment_ .FragmentBuilder_, CalendarFragment>
    {


        @Override
        public CalendarFragment build() {
            // Builds the subclass so its binding logic applies, then hands over the builder's
            // argument bundle.
            CalendarFragment_ fragment_ = new CalendarFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

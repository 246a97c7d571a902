/*
 * Extends TicketHistoryFragment so that it binds its views and wires its back button once the view
 * exists, and runs three navigation calls on the main thread. During onCreate the fragment
 * registers itself with its own OnViewChangedNotifier. onViewCreated then fires that notifier,
 * which calls onViewChanged to look up each view in the inflated layout, attach the click handler
 * and call setupUI. onDestroyView clears every view reference again, so those fields are usable
 * only between onViewChanged and onDestroyView. Instances are built through builder(), which
 * attaches the argument Bundle.
 */
package jp.co.quavovex.ticket.activity.screens.Profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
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

public final class TicketHistoryFragment_
    extends TicketHistoryFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Root view returned by the superclass's onCreateView. Every lookup in internalFindViewById
     * searches it, and onDestroyView clears it.
     */
    private View contentView_;
    /**
     * Holds only the listeners registered while it was installed as the current notifier in
     * onCreate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans keyed by their class: putBean replaces any earlier entry for the same class, and
     * getBean reads it back.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped for this fragment's own so that the registration
        // in init_ lands on onViewChangedNotifier_. The previous notifier is restored after
        // super.onCreate has run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no layout to search, so every lookup
        // returns null and the view fields stay null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // View fields are nulled after the superclass tears down, so the fragment keeps no views
        // from a destroyed layout; onViewChanged assigns them again for the next view.
        super.onDestroyView();
        contentView_ = null;
        wv_ticket_history = null;
        progressbar = null;
        progressbarView = null;
        refreshView = null;
        tv_title = null;
        btnPrevTicket = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the superclass has handled the new view, so contentView_ is already set and
        // the lookups in onViewChanged find the inflated views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static TicketHistoryFragment_ .FragmentBuilder_ builder() {
        return new TicketHistoryFragment_ .FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T>
    T getBean(Class<T> beanClass) {
        // Returns null when no bean of that class has been put.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T10>
    void putBean(Class<T10> beanClass, T10 bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        wv_ticket_history = ((WebView) hasViews.internalFindViewById(R.id.wv_ticket_history));
        progressbar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressbar));
        progressbarView = ((FrameLayout) hasViews.internalFindViewById(R.id.progressbarView));
        refreshView = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.refreshView));
        tv_title = ((TextView) hasViews.internalFindViewById(R.id.tv_title));
        btnPrevTicket = ((LinearLayout) hasViews.internalFindViewById(R.id.btnPrevTicket));
        // The click listener is attached only when the layout contains btnPrevTicket.
        if (btnPrevTicket!= null) {
            btnPrevTicket.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TicketHistoryFragment_ .this.goBack();
                }

            }
            );
        }
        // Called last, once every view field is assigned, so setupUI can use them.
        setupUI();
    }

    @Override
    protected void gotoHome() {
        // The superclass's gotoHome is handed to UiThreadExecutor with no delay instead of being
        // called directly, so the real work runs on the main thread whichever thread calls this.
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                TicketHistoryFragment_.super.gotoHome();
            }

        }
        ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    @Override
    protected void gotoCalendar() {
        // Same main-thread hand-off as gotoHome, applied to gotoCalendar.
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                TicketHistoryFragment_.super.gotoCalendar();
            }

        }
        ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    @Override
    protected void disableMenu() {
        // Same main-thread hand-off, applied to disableMenu.
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                TicketHistoryFragment_.super.disableMenu();
            }

        }
        ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<TicketHistoryFragment_.FragmentBuilder_, TicketHistoryFragment>
    {


        @Override
        public TicketHistoryFragment build() {
            // Builds this subclass rather than the base class, so that view binding and the
            // main-thread overrides apply, and gives it the arguments collected by the builder.
            TicketHistoryFragment_ fragment_ = new TicketHistoryFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

/*
 * Binds the widgets of MyTicketFragment's layout and hands their events to the parent class, using
 * the AndroidAnnotations view-notifier API. onCreate registers this instance as a listener on its
 * own notifier. onCreateView keeps the root view, and onViewCreated fires the notifier. That calls
 * onViewChanged, which looks up each widget by id, makes both history text views call goHistory,
 * and then runs setupLayout. onDestroyView drops every view reference, and several navigation and
 * screen methods are queued onto the main thread before the parent runs them.
 */
package jp.co.quavovex.ticket.activity.screens.Profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.co.quavovex.ticket.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MyTicketFragment_
  extends MyTicketFragment
  implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance; init_ registers the listener on it, and it fires once per
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Backs the BeanHolder methods with one bean per class key; putting a second bean for the same
     * class replaces the first.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this instance's notifier the current static one and returns the
        // old one, so the registration inside init_ lands on onViewChangedNotifier_. Restoring the
        // old notifier afterwards keeps later fragments from registering here, so init_ must stay
        // between the two calls.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is stored before onViewCreated fires, so internalFindViewById can search it
        // during onViewChanged.
        return this.contentView_= super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notification comes after the parent's onViewCreated, so the fields are bound only
        // once the view hierarchy exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root and every bound widget lets the old hierarchy be released while the
        // fragment lives on; lookups return null until the next onCreateView.
        contentView_= null;
        rl_myticket = null;
        rl_myticket_empty = null;
        progressbar = null;
        pay_ticket = null;
        info_detail = null;
        info_detail_view = null;
        tv_ticket_history = null;
        tv_purchase_history = null;
        wv_my_ticket_view = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        // Unchecked cast; yields null when no bean was stored for the class.
        return (T) beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz,bean);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no root, so every lookup yields null
        // instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id gives a null field; an id that names a different widget type throws
        // ClassCastException at the cast.
        rl_myticket = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_myticket));
        rl_myticket_empty = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_myticket_empty));
        progressbar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressbar));
        pay_ticket = ((ImageButton) hasViews.internalFindViewById(R.id.pay_ticket));
        info_detail = ((Button) hasViews.internalFindViewById(R.id.info_detail));
        info_detail_view = ((ImageView) hasViews.internalFindViewById(R.id.info_detail_view));
        tv_ticket_history = ((TextView) hasViews.internalFindViewById(R.id.tv_ticket_history));
        tv_purchase_history = ((TextView) hasViews.internalFindViewById(R.id.tv_purchase_history));
        wv_my_ticket_view = ((WebView) hasViews.internalFindViewById(R.id.wv_my_ticket_view));
        {
            // A listener is attached only when the view exists; both history views pass themselves
            // to goHistory, which must tell them apart by the view it receives.
            View view = hasViews.internalFindViewById(R.id.tv_purchase_history);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MyTicketFragment_.this.goHistory(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.tv_ticket_history);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MyTicketFragment_.this.goHistory(view);
                    }

                }
                );
            }
        }
        // Runs last, after every field is assigned and both listeners are attached.
        setupLayout();
    }

    @Override
    protected void gotoHome() {
        // The parent call is queued on the main-thread handler with zero delay, so it runs on the
        // UI thread after the caller returns, whatever thread the caller is on.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MyTicketFragment_.super.gotoHome();
            }

        }
        , 0);
    }

    @Override
    protected void gotoCalendar() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MyTicketFragment_.super.gotoCalendar();
            }

        }
        , 0);
    }

    @Override
    protected void disableMenu() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MyTicketFragment_.super.disableMenu();
            }

        }
        , 0);
    }

    @Override
    public void setBrightness(final float brightness) {
        // The argument is final so the queued runnable can capture it.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MyTicketFragment_.super.setBrightness(brightness);
            }

        }
        , 0);
    }

    @Override
    public void setKeepScreen(final boolean enable) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MyTicketFragment_.super.setKeepScreen(enable);
            }

        }
        , 0);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MyTicketFragment>
    {


        @Override
        public MyTicketFragment build() {
            // Builds this subclass rather than the parent so that the view wiring above applies,
            // and passes on the arguments collected by the builder.
            MyTicketFragment_ fragment_ = new MyTicketFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

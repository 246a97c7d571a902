/*
 * Binds the widgets of PurchaseHistoryFragment's layout and starts its page load, using the
 * AndroidAnnotations view-notifier API. onCreate registers this instance on its own notifier.
 * onCreateView keeps the root view, and onViewCreated fires the notifier. onViewChanged then binds
 * six fields, makes btnPrevTicket call goBack, and calls setTguardId, so a new login check or POST
 * runs each time the view is created. onDestroyView drops every view reference.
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

public final class PurchaseHistoryFragment_
  extends PurchaseHistoryFragment
  implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance; init_ registers the listener on it, and it fires once per
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is current only while init_ and the parent's onCreate run, then
        // the old one is restored, so the registration lands here and nowhere else.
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
        // The root is stored before onViewCreated fires, so onViewChanged can find views inside
        // it.
        return this.contentView_= super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notification comes after the parent's onViewCreated, so widgets are bound only once
        // the view exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root and all bound widgets lets the old hierarchy be released; lookups
        // return null until the next onCreateView.
        contentView_= null;
        wv_purchase_history = null;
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
        // With no root, before onCreateView or after onDestroyView, every lookup yields null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves its field null; setupUI dereferences these fields, including the
        // progress bar views and btnPrevTicket.
        wv_purchase_history = ((WebView) hasViews.internalFindViewById(R.id.wv_purchase_history));
        progressbar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressbar));
        progressbarView = ((FrameLayout) hasViews.internalFindViewById(R.id.progressbarView));
        refreshView = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.refreshView));
        tv_title = ((TextView) hasViews.internalFindViewById(R.id.tv_title));
        btnPrevTicket = ((LinearLayout) hasViews.internalFindViewById(R.id.btnPrevTicket));
        {
            // The back control in the layout runs goBack, which steps back in the WebView or pops
            // the parent's child back stack.
            View view = hasViews.internalFindViewById(R.id.btnPrevTicket);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PurchaseHistoryFragment_.this.goBack();
                    }

                }
                );
            }
        }
        // Called last, so every field setTguardId and setupUI touch is already bound.
        setTguardId();
    }

    @Override
    protected void gotoHome() {
        // The parent call is queued on the main-thread handler with zero delay, so it runs on the
        // UI thread after the caller returns.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                PurchaseHistoryFragment_.super.gotoHome();
            }

        }
        , 0);
    }

    @Override
    protected void gotoCalendar() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                PurchaseHistoryFragment_.super.gotoCalendar();
            }

        }
        , 0);
    }

    @Override
    protected void disableMenu() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                PurchaseHistoryFragment_.super.disableMenu();
            }

        }
        , 0);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, PurchaseHistoryFragment>
    {


        @Override
        public PurchaseHistoryFragment build() {
            // Builds this subclass so that the view wiring applies, and passes on the builder's
            // arguments.
            PurchaseHistoryFragment_ fragment_ = new PurchaseHistoryFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

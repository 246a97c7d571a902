/*
 * Subclass of TicketDetailFragment that binds its widgets through the AndroidAnnotations
 * view-change notifier and offers a builder for creating instances. onCreate briefly installs its
 * own notifier so this object registers as a listener, onCreateView keeps the inflated root, and
 * onViewCreated fires onViewChanged. That callback looks up each widget, wires the back button to
 * goBack and then calls setupUI. onDestroyView clears the root and widget references, and
 * gotoHome, gotoCalendar and disableMenu run the parent versions through UiThreadExecutor.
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

/**
 * Create instances through builder(), which returns this subclass; the plain parent class has no
 * code that binds its widgets or calls setupUI.
 */
public final class TicketDetailFragment_
    extends TicketDetailFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only for init_, so registration targets this fragment's
        // notifier, and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after super so the view exists; this triggers onViewChanged, and with it setupUI,
        // once for each created view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @SuppressWarnings({
        "unchecked"
    })
    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Returns null for any class that was never stored with putBean.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // contentView_ is null before onCreateView and after onDestroyView, so lookups at those
        // times yield null widgets.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The references are dropped along with the view; goBack and setupUI must not run again
        // until onViewChanged rebinds them.
        super.onDestroyView();
        contentView_ = null;
        wv_ticket_web = null;
        progressbar = null;
        progressbarView = null;
        refreshView = null;
        tv_title = null;
        btnPrevTicket = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        wv_ticket_web = ((WebView) hasViews.internalFindViewById(R.id.wv_ticket_web));
        progressbar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressbar));
        progressbarView = ((FrameLayout) hasViews.internalFindViewById(R.id.progressbarView));
        refreshView = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.refreshView));
        tv_title = ((TextView) hasViews.internalFindViewById(R.id.tv_title));
        btnPrevTicket = ((LinearLayout) hasViews.internalFindViewById(R.id.btnPrevTicket));
        if (btnPrevTicket!= null) {
            btnPrevTicket.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TicketDetailFragment_.this.goBack();
                }

            }
            );
        }
        // Runs last, after every widget field is assigned, because setupUI uses them directly.
        setupUI();
    }

    @Override
    protected void gotoHome() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // super must be qualified with the outer class because the call sits inside an
                // anonymous Runnable.
                TicketDetailFragment_.super.gotoHome();
            }

        }
        , 0L);
    }

    @Override
    protected void gotoCalendar() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TicketDetailFragment_.super.gotoCalendar();
            }

        }
        , 0L);
    }

    @Override
    protected void disableMenu() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TicketDetailFragment_.super.disableMenu();
            }

        }
        , 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<TicketDetailFragment_.FragmentBuilder_, TicketDetailFragment>
    {


        @Override
        public TicketDetailFragment build() {
            // Builds the subclass so that view binding happens, attaching the builder's arguments,
            // which onCreate reads as USER_ID, TICKET_NO and TEL.
            TicketDetailFragment_ fragment_ = new TicketDetailFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

/*
 * Extends SettingInfoFragment with AndroidAnnotations runtime wiring for view binding, click
 * handling, UI-thread dispatch and a per-instance bean map. In onCreate this fragment registers
 * itself as a listener on its own notifier. onCreateView keeps the root view. onViewCreated then
 * fires that notifier, which calls onViewChanged to bind sv_menu, attach click handlers to ten
 * rows and run setupUI. Three navigation and menu methods forward to the parent class through the
 * UI-thread executor, and FragmentBuilder_ creates this subclass with its arguments.
 */
package jp.co.quavovex.ticket.activity.screens.Settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.Map;

import jp.co.quavovex.ticket.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingInfoFragment_ extends SettingInfoFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Owned by this instance, so onViewChanged is triggered only by this fragment's own
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private View contentView_;

    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener in init_ adds to whichever notifier is current, so the
        // swap must come before init_ for this listener to land in onViewChangedNotifier_.
        // Restoring the previous notifier afterwards leaves any enclosing notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
       // Returns null before onCreateView runs or after onDestroyView, and searches only within
       // the root view that the parent class returned.
       return contentView_ == null? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing both references drops this fragment's hold on the destroyed hierarchy and makes
        // lookups return null until the next onCreateView and onViewCreated rebind them.
        contentView_ = null;
        sv_menu = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent's onViewCreated, when contentView_ is already set, and results in
        // onViewChanged(this) through the listener registered in init_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Static entry point for creating the fragment with arguments attached.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T> T getBean(Class<T> key) {
        // Unchecked cast, so a key with no stored bean yields null.
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        // Putting a second value under the same class key replaces the first.
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any lookup can return null if the layout lacks that id, and each row below is wired only
        // when found.
        sv_menu = (ScrollView) hasViews.internalFindViewById(R.id.sv_menu);
        View view_rl_inbox = hasViews.internalFindViewById(R.id.rl_inbox);
        View view_rl_info = hasViews.internalFindViewById(R.id.rl_info);
        View view_rl_mail = hasViews.internalFindViewById(R.id.rl_mail);
        View view_rl_baseballcap = hasViews.internalFindViewById(R.id.rl_baseballcap);
        View view_rl_ydome = hasViews.internalFindViewById(R.id.rl_ydome);
        View view_rl_clubhawks = hasViews.internalFindViewById(R.id.rl_clubhawks);
        View view_rl_takapoint = hasViews.internalFindViewById(R.id.rl_takapoint);
        View view_rl_internet = hasViews.internalFindViewById(R.id.rl_internet);
        View view_rl_question = hasViews.internalFindViewById(R.id.rl_question);
        View view_rl_tickets = hasViews.internalFindViewById(R.id.rl_tickets);
        if (view_rl_inbox!=null){
            view_rl_inbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All ten rows share clickBox, and the clicked view passed in is the only
                    // thing that tells them apart here.
                    clickBox(v);

                }
            });
        }
        if (view_rl_info!=null){
            view_rl_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickBox(v);

                }
            });
        }
        if (view_rl_mail!=null){
            view_rl_mail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickBox(v);

                }
            });
        }
        if (view_rl_baseballcap!=null){
            view_rl_baseballcap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickBox(v);

                }
            });
        }
        if (view_rl_ydome!=null){
            view_rl_ydome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickBox(v);

                }
            });
        }
        if (view_rl_clubhawks!=null){
            view_rl_clubhawks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickBox(v);

                }
            });
        }
        if (view_rl_takapoint!=null){
            view_rl_takapoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickBox(v);

                }
            });
        }
        if (view_rl_internet!=null){
            view_rl_internet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickBox(v);

                }
            });
        }
        if (view_rl_question!=null){
            view_rl_question.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickBox(v);

                }
            });
        }
        if (view_rl_tickets!=null){
            view_rl_tickets.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickBox(v);

                }
            });
        }
        // Called last, after sv_menu is assigned and every found row has its click listener.
        setupUI();
    }

    // Runs the superclass navigation on the UI thread
    @Override
    protected void gotoHome() {
        // SettingInfoFragment_.super reaches the parent implementation from inside the anonymous
        // Runnable. A plain gotoHome() call would re-enter this override and post again without
        // end.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SettingInfoFragment_.super.gotoHome();
            }
        }, 0L);
    }

    @Override
    protected void gotoCalendar() {
        // Uses the same pattern as gotoHome: an empty task id, zero delay, and the parent method
        // invoked through the qualified super.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SettingInfoFragment_.super.gotoCalendar();
            }
        }, 0L);
    }

    @Override
    protected void disableMenu() {
        // Only the parent's disableMenu body is moved onto the UI thread. The caller returns
        // without waiting for it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SettingInfoFragment_.super.disableMenu();
            }
        }, 0L);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, SettingInfoFragment> {

        @Override
        public SettingInfoFragment build() {
            // Builds the subclass rather than SettingInfoFragment itself, so the wiring above is
            // always active, and attaches the collected args before returning.
            SettingInfoFragment_ fragment_ = new SettingInfoFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

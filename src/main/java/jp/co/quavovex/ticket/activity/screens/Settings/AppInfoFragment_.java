/*
 * Extends AppInfoFragment so that it binds its scroll view and version label, and routes clicks on
 * five rows to clickBox and the back button to goBack. onCreate registers the fragment with its
 * own OnViewChangedNotifier. onViewCreated fires that notifier, and onViewChanged then looks up
 * the views in the inflated layout, attaches listeners and finally calls setupUI. The bound fields
 * are cleared in onDestroyView. gotoHome, gotoCalendar and disableMenu are re-routed to run on the
 * main thread, and builder() creates instances with their argument Bundle.
 */
package jp.co.quavovex.ticket.activity.screens.Settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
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

public final class AppInfoFragment_
    extends AppInfoFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Root view from the superclass's onCreateView. It is non-null only between onCreateView and
     * onDestroyView, and all view lookups go through it.
     */
    private View contentView_;
    /**
     * Receives this fragment's registration during onCreate and is fired from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans keyed by class; each class maps to at most one bean.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is replaced while init_ runs, so the registration targets
        // onViewChangedNotifier_ rather than whichever notifier was current. The old notifier is
        // restored once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // With no root view, lookups return null instead of failing, and onViewChanged skips the
        // listeners for views it cannot find.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates fragment_app_info; keeping the result here is what lets
        // internalFindViewById search it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Clears the bound views after the superclass has torn down, so sv_menu and tv_version are
        // null until the next onViewChanged.
        super.onDestroyView();
        contentView_ = null;
        sv_menu = null;
        tv_version = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notifier is fired only after the superclass call, once contentView_ already holds
        // the inflated layout.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static AppInfoFragment_ .FragmentBuilder_ builder() {
        return new AppInfoFragment_ .FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T>
    T getBean(Class<T> beanClass) {
        // Returns null for a class that was never put.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T10>
    void putBean(Class<T10> beanClass, T10 bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both fields are read later by setupUI and getScrollView; either is null if the layout
        // lacks that id.
        sv_menu = ((ScrollView) hasViews.internalFindViewById(R.id.sv_menu));
        tv_version = ((TextView) hasViews.internalFindViewById(R.id.tv_version));
        // These row views are looked up only to attach listeners and are not kept in fields.
        View view_rl_user_guide = hasViews.internalFindViewById(R.id.rl_user_guide);
        View view_rl_term = hasViews.internalFindViewById(R.id.rl_term);
        View view_rl_law = hasViews.internalFindViewById(R.id.rl_law);
        View view_rl_persional = hasViews.internalFindViewById(R.id.rl_persional);
        View view_rl_policy = hasViews.internalFindViewById(R.id.rl_policy);
        View view_btnPrev = hasViews.internalFindViewById(R.id.btnPrev);
        // All five rows share clickBox, which tells them apart by view id, so a row added to the
        // layout also needs a case there.
        if (view_rl_user_guide!= null) {
            view_rl_user_guide.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AppInfoFragment_ .this.clickBox(view);
                }

            }
            );
        }
        if (view_rl_term!= null) {
            view_rl_term.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AppInfoFragment_ .this.clickBox(view);
                }

            }
            );
        }
        if (view_rl_law!= null) {
            view_rl_law.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AppInfoFragment_ .this.clickBox(view);
                }

            }
            );
        }
        if (view_rl_persional!= null) {
            view_rl_persional.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AppInfoFragment_ .this.clickBox(view);
                }

            }
            );
        }
        if (view_rl_policy!= null) {
            view_rl_policy.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AppInfoFragment_ .this.clickBox(view);
                }

            }
            );
        }
        // The back button calls goBack, which pops the parent's back stack only when it holds more
        // than one entry.
        if (view_btnPrev!= null) {
            view_btnPrev.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AppInfoFragment_ .this.goBack();
                }

            }
            );
        }
        // Runs after the lookups, so tv_version is already bound when setupUI writes the version
        // text; a layout without tv_version would make that call fail.
        setupUI();
    }

    @Override
    protected void gotoHome() {
        // Posts the superclass's gotoHome to the main thread with no delay instead of calling it
        // directly.
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                AppInfoFragment_.super.gotoHome();
            }

        }
        ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    @Override
    protected void gotoCalendar() {
        // Same main-thread hand-off, applied to gotoCalendar.
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                AppInfoFragment_.super.gotoCalendar();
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
                AppInfoFragment_.super.disableMenu();
            }

        }
        ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<AppInfoFragment_.FragmentBuilder_, AppInfoFragment>
    {


        @Override
        public AppInfoFragment build() {
            // Builds this subclass so that the view binding applies, and passes on the builder's
            // arguments.
            AppInfoFragment_ fragment_ = new AppInfoFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

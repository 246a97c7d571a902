/*
 * Binds the settings screen's views to the fields of SettingViewFragment and moves some of its
 * navigation calls onto the UI thread, using the AndroidAnnotations runtime classes. During
 * onCreate the fragment installs its own OnViewChangedNotifier and registers itself as the
 * listener. When onViewCreated runs, the notifier calls onViewChanged, which looks up each view
 * under contentView_, wires the back button and calls setupUI. onDestroyView clears those
 * references, so the fields are non-null only between onViewChanged and onDestroyView. Instances
 * come from builder(), which passes on the builder's arguments bundle.
 */
package jp.co.quavovex.ticket.activity.screens.Settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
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

public final class SettingViewFragment_ extends SettingViewFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier whose only listener is this fragment, registered in init_ while it is
     * the active notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Class-keyed store behind getBean and putBean. A second put for the same class replaces the
     * first, and an absent class returns null.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?> , Object>();
    /**
     * Root view returned by the parent's onCreateView. internalFindViewById searches only under
     * it.
     */
    private View contentView_;

    public SettingViewFragment_() {
    }

    public <T> T getBean(Class<T> clazz) {
        return (T)beans_.get(clazz);
    }

    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one so the registration in init_ lands on it.
        // The previous notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked"
    })
    public <T extends View> T internalFindViewById(int id) {
        return ((T) contentView_ == null ? null : contentView_.findViewById(id));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so internalFindViewById has a root to search when onViewChanged runs.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Drops the root and every bound widget so none outlives the destroyed view hierarchy.
        // They are bound again on the next onViewChanged.
        contentView_ = null;
        tv_title = null;
        progressbar = null;
        progressbarMenuview = null;
        wv_infomenu = null;
        resetLockLayout = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent's onViewCreated, so the view fields are still unbound inside it.
        // The notify call then invokes onViewChanged with this fragment.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SettingViewFragment_ .FragmentBuilder_ builder() {
        return new SettingViewFragment_ .FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        tv_title = ((TextView) hasViews.internalFindViewById(R.id.tv_title));
        progressbar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressbar));
        progressbarMenuview = ((FrameLayout) hasViews.internalFindViewById(R.id.progressbarMenuview));
        wv_infomenu = ((WebView) hasViews.internalFindViewById(R.id.wv_infomenu));
        resetLockLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.resetLockLayout));
        // The back button is not kept in a field. It is looked up only to attach a click handler
        // that calls goBack, and is skipped if the layout has no such id.
        View view_btnPrev = hasViews.internalFindViewById(R.id.btnPrev);
        if (view_btnPrev!= null) {
            view_btnPrev.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    goBack();
                }

            }
            );
        }
        // Called last so setupUI sees every field already bound. A field is null if its id is
        // absent from the layout.
        setupUI();
    }

    protected void gotoHome() {
        // Hands the parent's gotoHome to UiThreadExecutor with a delay of 0, so it runs on the UI
        // thread whichever thread calls it. gotoCalendar and disableMenu below follow the same
        // pattern.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                SettingViewFragment_.super.gotoHome();
            }

        }
        , 0);
    }

    protected void gotoCalendar() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                SettingViewFragment_.super.gotoCalendar();
            }

        }
        , 0);
    }

    protected void disableMenu() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                SettingViewFragment_.super.disableMenu();
            }

        }
        , 0);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SettingViewFragment_ .FragmentBuilder_, SettingViewFragment>
    {


        @Override
        public SettingViewFragment build() {
            // Creates the subclass, so the view binding above applies, and attaches the arguments
            // collected by the builder.
            SettingViewFragment_ fragment_ = new SettingViewFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

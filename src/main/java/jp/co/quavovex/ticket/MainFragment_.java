/*
 * Subclass of MainFragment in the AndroidAnnotations style. It wires the view-changed notifier
 * around onCreate, keeps the created content view for lookups, and holds a map of beans keyed by
 * class. It reruns gotoHome, gotoCalendar and disableMenu through UiThreadExecutor so they execute
 * on the UI thread. Instances come from builder(), which passes the builder's arguments to a new
 * MainFragment_.
 */
package jp.co.quavovex.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainFragment_
    extends MainFragment
    implements HasViews, BeanHolder
{


    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();
    private View contentView_;

    /**
     * The Fragment which can be set up using the {@link FragmentBuilder_}.
     * <br/>
     * You can create a new instance using the {@link #builder()} method.
     * <br/>
     * Call {@link FragmentBuilder_#build() FragmentBuilder_#build()} to get a ready to use instance.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only while init_ and the parent onCreate run; the previous
        // one is then restored, so registrations made in that window go to this fragment's
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
    	// Returns null before onCreateView or after onDestroyView, when no view is held.
    	if (contentView_ == null) {
    		return null;
    	}
    	return (T) contentView_.findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps whatever the parent returns so internalFindViewById can search it.
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so the fragment does not hold a destroyed view.
        this.contentView_ = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners registered on the notifier are told only after the parent has run.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MainFragment_ .FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Returns null for a class never stored; the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanInterface) {
        return (T) beans_.get(beanInterface);
    }

    public <T> void putBean(Class<T> beanInterface, T bean) {
        beans_.put(beanInterface, bean);
    }


    protected void gotoHome() {
        // Hands the parent's method to UiThreadExecutor with no delay and an empty id, so it runs
        // on the UI thread whichever thread calls it.
        UiThreadExecutor.runTask("", new Runnable() {

			@Override
			public void run() {
				MainFragment_.super.gotoHome();
			}
		}, 0L);

    }


    protected void gotoCalendar() {
        UiThreadExecutor.runTask("", new Runnable() {

			@Override
			public void run() {
				MainFragment_.super.gotoCalendar();
			}
		}, 0L);

    }


    protected void disableMenu() {
        UiThreadExecutor.runTask("", new Runnable() {

			@Override
			public void run() {
				MainFragment_.super.disableMenu();
			}
		}, 0L);

    }

    public static class FragmentBuilder_
        extends FragmentBuilder<MainFragment_ .FragmentBuilder_, MainFragment>
    {



        @Override
        public MainFragment build() {
            MainFragment_ fragment_ = new MainFragment_();
            // args is the bundle filled by the builder's setters.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

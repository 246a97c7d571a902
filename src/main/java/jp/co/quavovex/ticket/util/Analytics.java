/*
 * Defines the analytics vocabulary as enums: events with a fixed label, events whose label is
 * given per call, plain screens, screens named by a prefix plus an id, and load timings. The
 * static entry points accept these enum constants rather than raw strings. Both public sendEvent
 * overloads unpack a constant's category, action and label and pass them to one private sendEvent
 * with a value of 1.
 */
package jp.co.quavovex.ticket.util;

import android.content.Context;

public final class Analytics {

    private static final boolean DEBUG = false;

    private Analytics() {
        // Deny to call.
    }

    public static void sendEvent(Context context, Event event) {
        // An Event's label is fixed when the constant is declared. Most constants use an empty
        // string for it.
        sendEvent(context, event.mCategory, event.mAction, event.mLabel, 1);
    }

    /**
     * A null label drops the event instead of sending it without a label. For events whose label
     * never varies, use the Event overload.
     */
    public static void sendEvent(Context context, EventWithLabel event, String label) {
        if (label != null) {
            sendEvent(context, event.mCategory, event.mAction, label, 1);
        }
    }

    public static void sendTiming(Context context, Timing timing, long milliseconds) {
    }

    public static void sendScreen(Context context, Screen screen) {
    }

    public static void sendScreenWithId(Context context, ScreenWithId screen, String id) {
    }

    public static void sendWebScreen(Context context, String url) {
    }

    /**
     * This is the single sink for both public event overloads. Those callers always pass a value
     * of 1.
     */
    private static void sendEvent(Context context, String category, String action, String label, long value) {
    }

    /**
     * Events with a label fixed at declaration. The three CHECK_FINISH_* constants share category
     * and action and differ only in their label.
     */
    public enum Event {
        LAUNCH_DEFAULT("launch", "default", ""),
        LOGIN_LOGIN("login", "login", ""),
        LOGIN_FAQ("login", "faq", ""),
        CHECK_START("stamp_check", "start", ""),
        CHECK_RESTART("stamp_check", "restart", ""),
        CHECK_CANCEL("stamp_check", "cancel", ""),
        CHECK_FINISH_SUCCESS("stamp_check", "finish", "success"),
        CHECK_FINISH_FAILURE("stamp_check", "finish", "failure"),
        CHECK_FINISH_TOUCH("stamp_check", "finish", "no_touch");

        private String mCategory;
        private String mAction;
        private String mLabel;
        /**
         * Fixed at 1 for every constant, the same value both public sendEvent overloads pass.
         */
        private final long mValue = 1;

        Event(String category, String action, String label) {
            mCategory = category;
            mAction   = action;
            mLabel    = label;
        }
    }

    /**
     * Events whose label comes from the caller through sendEvent(Context, EventWithLabel, String),
     * so only category and action are stored.
     */
    public enum EventWithLabel {
        LAUNCH_NOTIFICATION("launch", "notification"),
        HOME_BANNER("home", "banner"),
        TICKET_SHOW("ticket", "show"),
        TICKET_STAMP("ticket", "stamp"),
        UPLOAD_START("web", "start_upload"),
        UPLOAD_COMPLETE("web", "complete_upload"),
        DISTRIBUTE_START_FROM_LIST("distribute", "start_from_list"),
        DISTRIBUTE_START_FROM_TICKET("distribute", "start_from_ticket"),
        DISTRIBUTE_SEND_WITH_LINE("distribute", "send_with_line"),
        DISTRIBUTE_SEND_WITH_MAIL("distribute", "send_with_mail"),
        FEED_EXPAND("feed", "expand"),
        FEED_LINK("feed", "link"),
        FEED_IMAGE("feed", "image"),
        FEED_MOVIE("feed", "movie");

        private String mCategory;
        private String mAction;
        private final long mValue = 1;

        EventWithLabel(String category, String action) {
            mCategory = category;
            mAction   = action;
        }
    }

    /**
     * Screens whose stored name is a prefix ending in an underscore, used together with the id
     * argument of sendScreenWithId.
     */
    public enum ScreenWithId {
        ARTIST_TOP("top_"),
        ARTIST_DETAIL("detail_");

        private String mNamePrefix;

        ScreenWithId(String prefix) {
            mNamePrefix = prefix;
        }
    }

    public enum Screen {
        LOGIN("login"),
        TOP("top"),
        MYLIST("mylist"),
        TICKET_PRIVILEGE("ticket_privilege"),
        MYTICKET("myticket"),
        TICKET("ticket"),
        TICKET_DETAIL("ticket_detail"),
        TICKET_SEND("ticket_send"),
        NOTICE("notice"),
        MENU("menu"),
        STAMP_CHECK("stamp_check"),
        VERSION("version");

        private String mName;

        Screen(String name) {
            mName = name;
        }
    }

    /**
     * Load-time measurements, each with a category, name and label, reported with a duration
     * through sendTiming. HOME and PRIVILEGE carry an empty label.
     */
    public enum Timing {
        HOME("home", "loadtime", ""),
        TICKET("ticket", "loadtime", "today"),
        DETAIL("ticket_detail", "loadtime", "today"),
        PRIVILEGE("ticket_privilege", "loadtime", "");

        private String mCategory;
        private String mName;
        private String mLabel;

        Timing(String category, String name, String label) {
            mCategory = category;
            mName     = name;
            mLabel    = label;
        }
    }
}

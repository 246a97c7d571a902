/*
 * Application singleton that, at startup, copies string resources into Consts fields: API domains,
 * page URLs built on BASE_URL_, keys and outside links. This happens before any other code reads
 * them. The constructor stores the instance in a static field, so the static resource getters work
 * as soon as the application object exists. It also carries small cross-screen state: a pending
 * URI, a ticket id, a from-home flag, reload and counter fields, and a main-thread Handler.
 */
package jp.co.quavovex.ticket;

import android.app.Application;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;

import jp.co.quavovex.ticket.widget.HomeTabsLayout;

public final class TicketApplication extends Application {

	/**
	 * Set in the constructor; the static getters dereference it without a null check.
	 */
	private static TicketApplication instance;
	private Uri mUri;
	private String mTicketId;
	private boolean isFromHome;
	public Handler handler;

	public void onCreate() {

        final Resources resources = this.getResources();

		// EMTG API
		Consts.mApiDomain = resources.getString(R.string.emtg_api_domain);
		Consts.mApiDomainHttp = resources.getString(R.string.emtg_api_domain_http);
		// BASE_URL_ is the API domain plus an init-link suffix; it is assigned before the many
		// URLs below that concatenate it.
		Consts.BASE_URL_ = resources.getString(R.string.emtg_api_domain) + resources.getString(R.string.suffix_init_link);
		// HOME_URL carries ?_post_=1, the marker CyWebViewClient turns into a POST with the uuid
		// when the host is an API host.
		Consts.HOME_URL = Consts.BASE_URL_ + "?_post_=1";
		Consts.URL_INBOX = Consts.BASE_URL_ + resources.getString(R.string.url_inbox);
		Consts.URL_MAIL = Consts.BASE_URL_ + resources.getString(R.string.url_mail);
		Consts.URL_MAIL_REGISTERED = Consts.BASE_URL_ + resources.getString(R.string.url_mail_registered);
		Consts.URL_INFO = Consts.BASE_URL_ + resources.getString(R.string.url_info);
		Consts.URL_QUESTION = Consts.BASE_URL_ + resources.getString(R.string.url_question);
		// Some URLs are taken whole from resources rather than appended to BASE_URL_.
		Consts.URL_INTERNET = resources.getString(R.string.url_internet);
		Consts.URL_YDOME = resources.getString(R.string.url_ydome);
		Consts.URL_TECKIT = resources.getString(R.string.url_ticket);
		Consts.URL_BASE_BALL_CAP = resources.getString(R.string.url_base_ball_cap);
		Consts.URL_CLUBHAWKS = resources.getString(R.string.url_clubhawks);
		Consts.URL_TAKAPOINT = resources.getString(R.string.url_takapoint);
		Consts.URL_TICKET = Consts.BASE_URL_ + resources.getString(R.string.url_calendar);
		
		
		Consts.KEY_INBOX = resources.getString(R.string.key_inbox);
		Consts.URL_REGISTER = Consts.BASE_URL_ + resources.getString(R.string.url_register);
		Consts.URL_TICKET_WEB = resources.getString(R.string.url_ticket_web);
		// These three are stored as bare paths; CyWebViewClient prefixes them with BASE_URL_ when
		// posting.
		Consts.PROVISIONAL_URL = resources.getString(R.string.provisional_url);
		Consts.REGISTER_URL = resources.getString(R.string.register_url);
		Consts.DATA_TAKEOVER_URL = resources.getString(R.string.data_takeover_url);
		Consts.DATA_TAKEOVER_URL2 = Consts.BASE_URL_ + resources.getString(R.string.data_takeover_url2);
		Consts.URL_TICKET_HISTORY = Consts.BASE_URL_ + resources.getString(R.string.url_ticket_history);
		Consts.URL_PURCHASE_HISTORY = resources.getString(R.string.url_purchase_web);
		Consts.URL_CALENDAR = resources.getString(R.string.url_calendar_swipe);
		Consts.URL_INFO_USER_GUIDE = Consts.BASE_URL_ + resources.getString(R.string.url_info_user_guide);
		Consts.URL_INFO_TERM = Consts.BASE_URL_ + resources.getString(R.string.url_info_term);
		Consts.URL_INFO_LAW = Consts.BASE_URL_ + resources.getString(R.string.url_info_law);
		Consts.URL_INFO_PERSIONAL = resources.getString(R.string.url_info_persional);
		Consts.URL_INFO_POLICY = resources.getString(R.string.url_info_policy);
		// INIT_LINK is built exactly the way BASE_URL_ is.
		Consts.INIT_LINK = resources.getString(R.string.emtg_api_domain) + resources.getString(R.string.suffix_init_link);
		Consts.MTG_SECRET_MD5_KEY = resources.getString(R.string.secret_md5_key);
		Consts.APPENDIX_USER_AGENT = resources.getString(R.string.appendix_user_agent);

		Consts.PIA_QR_TICKET = resources.getString(R.string.PIA_QR_TICKET);
		Consts.PIA_QR_RECEIVE = resources.getString(R.string.PIA_QR_RECEIVE);
		Consts.PIA_QR_TODAY_TICKET = resources.getString(R.string.PIA_QR_TODAY_TICKET);
		Consts.PIA_QR_LOGIN = resources.getString(R.string.PIA_QR_LOGIN);
		Consts.PIA_QR_URL_FOOK_RECEPTION = resources.getString(R.string.PIA_QR_URL_FOOK_RECEPTION);
		Consts.EMTG_API_MYTICKET_LOGIN = Consts.BASE_URL_ + resources.getString(R.string.EMTG_API_MYTICKET_LOGIN);
		Consts.PIA_QR_URL_FOOK_RECEPTION_SUB = resources.getString(R.string.PIA_QR_URL_FOOK_RECEPTION_SUB);
		Consts.PIA_QR_PATH = resources.getString(R.string.PIA_QR_PATH);
		Consts.PIA_API_PURCHASE = resources.getString(R.string.PIA_API_PURCHASE);
		// The static tab-swipe flag is reset to enabled here, since MainFragment.disableMenu can
		// turn it off.
		HomeTabsLayout.enableViewPager = true;
		// Reload bookkeeping starts fresh on each process start; noMoreLoad is left at its default
		// false.
		previousReloadTime = 0;
		shouldRefresh = true;
		openTicketCounter = 0;
		// Created in onCreate, which runs on the main thread, so the Handler posts to the main
		// looper.
		handler = new Handler();
		super.onCreate();
	}

	public TicketApplication() {

		instance = this;
	}

	/**
	 * MainThreadへの通知
	 * @return
	 */
	public Handler getMainHandler() {
		return handler;
	}

	/**
	 * String ResourceValueの取得
	 * @param resId
	 * @return String ResourecValue
	 */
	public static String getStringResource(int resId) {
		return instance.getString(resId);
	}

	/**
	 * Integer Resourceの取得
	 * @param resId
	 * @return Integer Resource
	 */
	public static int getIntegerResource(int resId) {
		// These read through the singleton, so they need the application to have been constructed.
		return instance.getResources().getInteger(resId);
	}

	public static boolean getBooleanResource(int resId) {
		return instance.getResources().getBoolean(resId);
	}

	public static TicketApplication getInstance() {
		return instance;
	}

	public Uri getUri() {
		return mUri;
	}

	public void setUri(Uri mUri) {
		this.mUri = mUri;
	}
	
	public void removeUri() {
		this.mUri = null;
	}
	
	public void setFromHome(boolean isFromHome) {
		this.isFromHome = isFromHome;
	}
	
	public boolean isFromHome() {
		return isFromHome;
	}

	public void setTicketId(String ticketId){
		this.mTicketId = ticketId;
	}
	
	public String getTicketId() {
		return this.mTicketId;
	}
	
	/**
	 * Public mutable fields shared across screens, with no synchronization.
	 */
	public long previousReloadTime;
	public boolean shouldRefresh;
	public boolean noMoreLoad;
	public long openTicketCounter;
}

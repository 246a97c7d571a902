/*
 * Process-wide static holder. Most URL, domain, id and device fields are public or settable and
 * start null, while a few derived values are fixed at class initialisation. Helpers format
 * second-based timestamps in Japan time, group concerts into month buckets with the newest first,
 * and produce an MD5 hex digest. getListConcert passes getMapDataByKey a date-sorted list, which
 * keeps concerts of the same month next to each other.
 */
package jp.co.quavovex.ticket;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Pattern;

import jp.co.quavovex.ticket.api.contents.ContentsApiResult;
import jp.co.quavovex.ticket.model.Concert;


public class Consts {
	static final String EM_IDENTIFY = "X-EM-IDENTIFY";
	static final String ENC_KEY = "YOUR_ENC_KEY";
	
	public static String SUFFIX_INIT_LINK;
	public static String mApiDomain;
	public static String mApiDomainHttp;
	private static String mApiSignaturePattern;
	private static String mGcmSenderId;
	private static String mGaId;
	private static String mApiVersionCheck;
	
	private static String mPhoneNumber;
	private static String mUuid;

	private static ContentsApiResult mContentResult;
	
	
	public static String APPENDIX_USER_AGENT;
	public static String BASE_URL_;
	public static String DATA_TAKEOVER_URL;
	public static String DATA_TAKEOVER_URL2;
	
	
	
	/**
	 * Month and day are unpadded here; DISTRIBUTE_DATE_FORMAT pads them with zeros and adds HH:mm.
	 * With Locale.JAPAN, both formats print the weekday in Japanese.
	 */
	private static final SimpleDateFormat CONCERT_DATE_FORMAT = new SimpleDateFormat("yyyy年M月d日(E)", Locale.JAPAN);
	static {
		// Formatting uses Japan time rather than the device's time zone.
		CONCERT_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("Japan"));
	}
	private static final SimpleDateFormat DISTRIBUTE_DATE_FORMAT = new SimpleDateFormat("yyyy年MM月dd日(E) HH:mm", Locale.JAPAN);
	static {
		DISTRIBUTE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("Japan"));
	}
	private static SimpleDateFormat sDistributionPeriodFormat = null;
	
	public static String PROVISIONAL_URL;
	public static String REGISTER_URL;
	public static String HOME_URL;
	
	
	
	public static String KEY_INBOX;
	

	public static String PIA_API_PURCHASE;

	public static String URL_MAIL;
	public static String URL_MAIL_REGISTERED;
	public static String URL_INTERNET;
	public static String URL_INBOX;
	public static String URL_REGISTER;

	public static String EMTG_API_MYTICKET_LOGIN;

	public static String PIA_QR_URL_FOOK_RECEPTION;
	public static String PIA_QR_URL_FOOK_RECEPTION_SUB;
	public static String PIA_QR_LOGIN;
	public static String PIA_QR_TICKET;
	public static String PIA_QR_TODAY_TICKET;
	public static String PIA_QR_PATH;
	public static String PIA_QR_RECEIVE;

	
	
	/**
	 * Read by isDebugable; because the field is public, code can also write it directly instead of
	 * calling setDebugMode.
	 */
	public static boolean DEBUG = false;
	
	public static boolean isDebugable()
	{
		return DEBUG;
	}
	
	public static void setDebugMode(boolean debug)
	{
		DEBUG = debug;
	}
	public static String getInitLink() {
		return SUFFIX_INIT_LINK;
	}
	public static void setInitLink(String mInitLink) {
		Consts.SUFFIX_INIT_LINK = mInitLink;
	}
	
	/**
	 * The flag starts false and the header map starts null until their setters run.
	 */
	private static boolean WEBVIEW_PERMEATION = false;
	private static Map<String, String> EXTRA_HEADERS = null;
	/**
	 * Fixed at class initialisation; a later setDebugMode call does not change it.
	 */
	public static final String  UA_SUFFIX = isDebugable() ? " -emdebug-" : " -emapp-";
	static String PUSH_URL = "/sbticket01/push_recieve.php";
	/**
	 * Built once at class initialisation from the domain as it stands then; later setApiDomain
	 * calls do not update it.
	 */
	static String PUSH_LINK = Consts.getApiDomain() + PUSH_URL;
	public static String SP_DEVICE_TOKEN = "device_token";
	/**
	 * Also fixed at initialisation; later setApiDomain or setInitLink calls leave it unchanged.
	 */
	public static String INIT_LINK = getApiDomain() + getInitLink();
	
	public static void setWebViewPermeation(boolean isIt){
		WEBVIEW_PERMEATION = isIt;
	}
	public static boolean getWebViewPermeation(){
		return WEBVIEW_PERMEATION;
	}
	public static void setExtraHeaders(Map<String, String> headers){
		// Keeps the caller's map itself rather than a copy, so later edits to that map show
		// through getExtraHeaders.
		EXTRA_HEADERS = headers;
	}
	public static Map<String, String> getExtraHeaders(){
		return EXTRA_HEADERS;
	}

	public static String getApiDomain() {
		return mApiDomain;
	}
	public static void setApiDomain(String apiDomain) {
		Consts.mApiDomain = apiDomain;
	}
	public static String getApiDomainHttp() {
		return mApiDomainHttp;
	}
	public static void setApiDomainHttp(String apiDomainHttp) {
		Consts.mApiDomainHttp = apiDomainHttp;
	}
	public static String getApiSignaturePattern() {
		return mApiSignaturePattern;
	}
	public static void setApiSignaturePattern(String apiSignaturePattern) {
		Consts.mApiSignaturePattern = apiSignaturePattern;
	}
	public static String getGcmSenderId() {
		return mGcmSenderId;
	}
	public static void setGcmSenderId(String gcmSenderId) {
		Consts.mGcmSenderId = gcmSenderId;
	}
	public static String getGaId() {
		return mGaId;
	}
	public static void setGaId(String gaId) {
		Consts.mGaId = gaId;
	}
	
	public static String getApiVersionCheck() {
		return mApiVersionCheck;
	}
	public static void setApiVersionCheck(String apiVersionCheck) {
		Consts.mApiVersionCheck = apiVersionCheck;
	}
	public static String getPhoneNumber() {
		return mPhoneNumber;
	}
	public static void setPhoneNumber(String phoneNumber) {
		Consts.mPhoneNumber = phoneNumber;
	}
	
	public static void setUuid(String uid) {
		Consts.mUuid = uid;
	}
	public static String getUuid() {
		return mUuid;
	}
	public static void setContentsResult(ContentsApiResult contentsresult) {
		Consts.mContentResult = contentsresult;
	}
	public static ContentsApiResult getContentsResult() {
		return mContentResult;
	}
	public static String MTG_SECRET_MD5_KEY;
	
	/**
	 * Changes the concerts passed in, since each one gets startDateD from its startDate seconds. A
	 * null list gives an empty map.
	 */
	public static Map<String, List<Concert>> getListConcert(List<Concert> allConcert) {
		List<Concert> list = new ArrayList<Concert>();
		if(allConcert != null){
			for(int i = 0; i < allConcert.size(); i++) {
				Date dt = convertDate(allConcert.get(i).getStartDate(), dateFomat);
		        allConcert.get(i).setStartDateD(dt);
		        list.add(allConcert.get(i));
			}
		}
		// Sorts in descending order: t1 is compared with s, so later start dates come first.
		Collections.sort(list, new Comparator<Concert>() {
			@Override
			public int compare(Concert s, Concert t1) {
				return t1.getStartDateD().compareTo(s.getStartDateD());
			}
		});
		return getMapDataByKey(list);
	}
	private static String dateFomat = "dd/MM/yyyy";
	/**
	 * The format string parameter and dayFormat are not used; the result only depends on startDate
	 * seconds, e.g. 86400 gives 1970-01-02 00:00 UTC.
	 */
	public static Date convertDate(long startDate, String dateFomat) {
		SimpleDateFormat dayFormat= new SimpleDateFormat("dd/MM/yyyy", Locale.JAPAN);
		dayFormat.setTimeZone(TimeZone.getTimeZone("Japan"));

		Calendar currentCal = Calendar.getInstance();
		currentCal.setTimeZone(TimeZone.getTimeZone("Japan"));
		// Seconds are scaled to milliseconds. The Japan zone set above affects only calendar
		// fields, not the instant that getTime returns.
		currentCal.setTimeInMillis(startDate*1000);
		return currentCal.getTime();
	}
	public static Map<String, List<Concert>> getMapDataByKey(List<Concert> allConcert) {
		Map<String, List<Concert>> lst = new TreeMap<String, List<Concert>>();
		SimpleDateFormat monthKeyFormat = new SimpleDateFormat("MM/yyyy", Locale.JAPAN);
		monthKeyFormat.setTimeZone(TimeZone.getTimeZone("Japan"));

		List<String> monthKeys = new ArrayList<String>();
		// The empty string never equals a formatted key, so the first concert always starts a key.
		String cDate = "";
		for(int i = 0; i < allConcert.size(); i++) {
			String mDate = monthKeyFormat.format(allConcert.get(i).getStartDateD());
			// A key is added only when the month differs from the previous concert's month, so in
			// a date-sorted list each month appears once.
			if(!cDate.equals(mDate)) {
				cDate = mDate;
				monthKeys.add(cDate);
			}
		}
		// Each key rescans the whole list, which costs keys times concerts comparisons. Within a
		// month, concerts keep their input order.
		for(int j = 0; j < monthKeys.size(); j++) {
			List<Concert> l = new ArrayList<Concert>();
			for(int i = 0; i < allConcert.size(); i++) {
				String mDate = monthKeyFormat.format(allConcert.get(i).getStartDateD());
				if(monthKeys.get(j).equals(mDate)) {
					l.add(allConcert.get(i));
				} 
			}
			lst.put(monthKeys.get(j), l);
		}
		// Keys compare by year, then month, newest first, so "01/2024" sorts above "12/2023".
		Map<String, List<Concert>> sortedMap = new TreeMap<String, List<Concert>>(new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				// Rebuilds "MM/yyyy" as "yyyyMM" (year from index 3, month from the first two
				// characters), so string order matches time order; comparing b before a makes the
				// order descending.
				return (b.substring(3) + b.substring(0, 2)).compareTo(a.substring(3) + a.substring(0, 2));
			}
		});
		// Two keys are equal under this comparator only when they are identical, so putAll drops
		// nothing.
		sortedMap.putAll(lst);
		return sortedMap;
	}
	
	public static String getDateString(long time) {
		// time is in seconds, the same unit as startDate in convertDate.
		return CONCERT_DATE_FORMAT.format(new Date(time * 1000));
	}

	public static String getDateDistributeString(long time) {
		return DISTRIBUTE_DATE_FORMAT.format(new Date(time * 1000));
	}

	public static String md5Encrypt(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
			// Signum 1 reads the digest as non-negative, so no minus sign appears. Leading zero
			// digits are dropped, so a first byte of 0x0F leaves 31 digits before padding.
			String hex = new BigInteger(1, digest).toString(16);
			// left-pad to the full 32 hex digits
			while (hex.length() < 32) {
				hex = "0" + hex;
			}
			return hex;
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5, so this wrapper is not expected to
			// run.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Stays null until some code assigns a map.
	 */
	public static HashMap<String, Integer> itemIdPrice = null;

	
	public static String SP_FILE_NAME = "for_sp_data";
	
	/**
	 * A single shared list, empty at start, that any code can change directly.
	 */
	public static List<Pattern> urlPatternToSendList = new ArrayList<Pattern>();
	
	public static String URL_CLUBHAWKS;
	public static String URL_BASE_BALL_CAP;
	public static String URL_TICKET_HISTORY;
	public static String URL_TICKET_WEB;
	public static String URL_TICKET;
	public static String URL_TECKIT;
	public static String URL_CALENDAR;
	public static String URL_YDOME;
	public static String URL_INFO;
	public static String URL_INFO_USER_GUIDE;
	public static String URL_INFO_TERM;
	public static String URL_INFO_LAW;
	public static String URL_INFO_POLICY;
	public static String URL_INFO_PERSIONAL;
	public static String URL_INFO_CLUBHAWKS_TERM;
	public static String URL_TAKAPOINT;
	public static String URL_QUESTION;
	public static String URL_PURCHASE_HISTORY;
}

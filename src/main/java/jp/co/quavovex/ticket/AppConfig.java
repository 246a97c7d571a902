/*
 * Exposes build-mode ids, server domains, a push sender id, an analytics id and a version-check
 * value as constants read from app resources through TicketApplication. Each value is read once,
 * when AppConfig is first initialised, so the resource lookup must already work at that point.
 * Values are never re-read afterwards.
 */
package jp.co.quavovex.ticket;

public final class AppConfig {

	public static final int MODE_ID = getInteger(R.integer.mode_id);
	
	public static final int MODE_ID_EMTG_DEV = getInteger(R.integer.mode_id_emtg_dev);
	public static final int MODE_ID_EMTG_STG = getInteger(R.integer.mode_id_emtg_stg);
	public static final int MODE_ID_EMTG_LIVE = getInteger(R.integer.mode_id_emtg_live);

	public static final String EMTG_API_DOMAIN = getString(R.string.emtg_api_domain);
	
	public static final String EMTG_API_DOMAIN_HTTP = getString(R.string.emtg_api_domain_http);
	

	public static final String GCM_SENDER_ID = getString(R.string.gcm_push_sender_id);

	
	public static final String GA_ID = getString(R.string.googleanalytics_tracking_id);

	public static final String EMTG_API_VERSIONCHECK = getString(R.string.emtg_api_versioncheck);

	private static String getString(int resourceId) {
		return TicketApplication.getStringResource(resourceId);
	}

	private static int getInteger(int resourceId) {
		return TicketApplication.getIntegerResource(resourceId);		
	}
}

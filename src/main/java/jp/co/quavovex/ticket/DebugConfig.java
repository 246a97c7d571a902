package jp.co.quavovex.ticket;

/**
 * Debug-only switches, fixed as compile-time constants.
 */
public final class DebugConfig {
	
	/* デバッグ用設定  XXXXX ここから XXXXX */

	public static final boolean CAN_LOGIN_LATTER= false;
	public static final String DUMMY_PHONE_NUMBER = null;
	
	/* デバッグ用設定  XXXXX ここまで XXXXX */

	private DebugConfig() { }

}

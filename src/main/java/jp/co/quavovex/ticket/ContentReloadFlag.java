/*
 * Holds two public static booleans, both false until code sets them.
 */
package jp.co.quavovex.ticket;

public class ContentReloadFlag {
	
	public static boolean contentReloadFlag; 

	public static boolean contentReloadTicketsFlag;
	
}

/*
 * Detects and strips the _nb_=1 query parameter that marks a URL for the external browser.
 */
package jp.co.quavovex.ticket.util;

/**
 * This implements simple processing to control external browser.
 */
public final class LinkUrlUtil {

    /**
     * Matches only when _nb_=1 comes after a ? or & preceded by at least one character, and either
     * ends the URL or is followed by another ? or &. For example, a?_nb_=10 does not match.
     */
    private static final String PATTERN_EXTERNAL_LINK_FLAG = ".+[&\\?]_nb_=1($|[&\\?].*)";
    private static final String PATTERN_MULTI_QUERY_FIRST  = "?_nb_=1&";
    private static final String PATTERN_MULTI_QUERY_MIDDLE = "&_nb_=1&";

    private LinkUrlUtil() {
        // Deny to call.
    }

    public static boolean hasExternalLinkFlag(String url) {
        return url != null && url.matches(PATTERN_EXTERNAL_LINK_FLAG);
    }

    /**
     * The replacement depends on where the flag sits. For example, x?_nb_=1&a=2 becomes x?a=2,
     * x?a=2&_nb_=1&b=3 becomes x?a=2&b=3, and a trailing flag is simply deleted. A null url throws
     * NullPointerException.
     */
    public static String removeExternalLinkFlag(String url) {
        if (url.contains(PATTERN_MULTI_QUERY_FIRST)) {
            return url.replaceAll("\\?_nb_=1&", "?");
        } else if (url.contains(PATTERN_MULTI_QUERY_MIDDLE)) {
            return url.replaceAll("&_nb_=1&", "&");
        } else {
            return url.replaceAll("[&\\?]_nb_=1", "");
        }
    }
}

/*
 * Computes HMAC signatures for backend requests and returns them as lowercase hex. createSignature
 * signs a newline-joined text of the method, the path captured by a configured URL pattern, the
 * sorted query string and the timestamp. createEasySignature signs the timestamp with a sorted
 * JSON-like rendering of the parameters, then repeats the MAC over its own hex output stretchCount
 * times. Both derive the MAC key by adding one to every byte of K.
 */
package jp.co.quavovex.ticket.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.TicketApplication;

public final class EmtgRestfulApi {

    private static final String REGEX_EMTG_RESTFUL_API = TicketApplication
            .getStringResource(R.string.emtg_api_signature_pattern);
    private static final String K = "EMTG_HMAC_KEY_PLACEHOLDER";
    private static final String MAC_ALGORITHM = "HMAC-SHA256";
    private static final String FS = "%s\n%s\n%s\n%s\n";
    private static final String FS_ES = "%s\n%s";
    private static final int HM = 255;

    /**
     * Compiled once from a string resource when the class loads. createSignature requires the
     * whole URL to match and uses capture group 1.
     */
    private static final Pattern PATTERN_EMTG_RESTFUL_API = Pattern
            .compile(REGEX_EMTG_RESTFUL_API);

    private static final List<String> VALID_METHODS = Arrays.asList("POST", "GET");

    private EmtgRestfulApi() {
    }

    /**
     * Signs with a single MAC pass.
     */
    public static String createSignature(String method, String url, Map<String, Object> requestParameterMap,
                                         long timestamp, String encoding) throws Exception{
        return createSignature(method,url,requestParameterMap,timestamp,encoding,1);
    }

    /**
     * Returns null rather than throwing in four cases: a method other than POST or GET, a null
     * URL, a stretch count below 1, or a URL the pattern does not fully match. Callers treat null
     * as unsigned.
     */
    public static String createSignature(String method, String url, Map<String,Object> requestParameterMap,
                                         long timestamp,String encoding,int stretchCount) throws Exception{
        if(!VALID_METHODS.contains(method)){
            return null;
        }
        if(url == null){
            return null;
        }
        if(stretchCount < 1){
            return null;
        }
        Matcher matcher = PATTERN_EMTG_RESTFUL_API.matcher(url);
        if (!matcher.matches()) {
            return null;
        }
        // 署名鍵を作ります
        SecretKeySpec key;
        // String.getBytes() uses the platform default charset for both the message and the key.
        byte[] shaBytes = (String.format(FS,method, matcher.group(1),
                createQueryString(requestParameterMap, encoding), String.valueOf(timestamp))).getBytes();
        byte[] kBytes = K.getBytes();
        // Each byte is raised by one, and 127 wraps to -128; createEasySignature repeats the same
        // derivation.
        for (int i = 0; i < kBytes.length; i++) {
            kBytes[i] = (byte)(kBytes[i] + 1);
        }
        Mac mac;
        // When stretchCount is above 1, each pass runs the MAC over the previous raw 32-byte
        // digest, not over its hex form.
        for(int i=0;i<stretchCount;i++){
            key = new SecretKeySpec(kBytes,MAC_ALGORITHM);
            mac = Mac.getInstance(MAC_ALGORITHM);
            mac.init(key);
            shaBytes = mac.doFinal(shaBytes);
        }

        StringBuffer signs = new StringBuffer();
        String s;
        for (byte shaByte : shaBytes) {
            // Masking with 0xFF turns -1 into 255, giving "ff". A one-digit result such as "a" for
            // 10 is padded to "0a", so every byte yields two characters.
            s = Integer.toHexString(shaByte & 0xFF);
            signs.append((s.length() == 1 ? "0" : ""));
            signs.append(s);
        }
        return signs.toString();
    }

    /**
     * A TreeMap sorts the keys, so the output does not depend on the caller's map order: {b=2, a=x
     * y} gives a=x+y&b=2. A null or empty map gives an empty string, which leaves that line of the
     * signed text blank.
     */
    private static String createQueryString(Map<String, Object> requestParameterMap, String encoding)
            throws UnsupportedEncodingException {
        if(requestParameterMap != null && requestParameterMap.size() >= 1){
            Map<String, Object> params = new TreeMap<String, Object>(requestParameterMap);
            StringBuilder sb = new StringBuilder();
            for (Entry<String, Object> entry : params.entrySet()) {
                String query = URLEncoder.encode(entry.getKey(), encoding);
                String value = URLEncoder.encode(entry.getValue().toString(), encoding);
                sb.append(query).append("=").append(value).append("&");
            }
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
        else{
            return "";
        }

    }

    /**
     * Builds a JSON-like object from the sorted pairs, with keys and values URL-encoded: {uuid=ab
     * cd} becomes {"uuid":"ab+cd"}. A null or empty map gives an empty string.
     */
    private static String createJsonString(Map<String, Object> requestParameterMap, String encoding)
            throws UnsupportedEncodingException {
        if(requestParameterMap != null && requestParameterMap.size() >= 1){
            Map<String, Object> params = new TreeMap<String, Object>(requestParameterMap);
            StringBuilder sb = new StringBuilder("{");
            for (Entry<String, Object> entry : params.entrySet()) {
                String query = URLEncoder.encode(entry.getKey(), encoding);
                String value = URLEncoder.encode(entry.getValue().toString(), encoding);
                sb.append("\"").append(query).append("\":\"").append(value).append("\",");
            }
            sb.deleteCharAt(sb.length() - 1).append("}");
            return sb.toString();
        }
        else{
            return "";
        }

    }

    /**
     * Signs the text made of the timestamp, a newline and the JSON string. Unlike createSignature,
     * each pass runs the MAC over the hex string of the previous pass, so 1001 means 1001 MAC
     * runs. A count of 0 or less returns that text unchanged.
     */
    public static String createEasySignature(Map<String,Object> requestParameterMap,
                                         long timestamp,String encoding,int stretchCount) throws Exception{
        String json = createJsonString(requestParameterMap,encoding);
        String keyword = String.format(FS_ES,String.valueOf(timestamp),json);

        byte[] kBytes = K.getBytes();
        for (int i = 0; i < kBytes.length; i++) {
            kBytes[i] = (byte)(kBytes[i] + 1);
        }
        String retkeyword = keyword;
        for(int i=0;i<stretchCount;i++) {

            byte[] shaBytes = retkeyword.getBytes();
            SecretKeySpec key = new SecretKeySpec(kBytes, MAC_ALGORITHM);
            Mac mac = Mac.getInstance(MAC_ALGORITHM);
            mac.init(key);
            shaBytes = mac.doFinal(shaBytes);

            StringBuffer signs = new StringBuffer();
            String s;
            for (byte shaByte : shaBytes) {
                s = Integer.toHexString(shaByte & 0xFF);
                signs.append((s.length() == 1 ? "0" : ""));
                signs.append(s);
            }
            retkeyword = signs.toString();
        }

        return retkeyword;
    }
}

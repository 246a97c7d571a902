/*
 * Eagerly created, process-wide singleton that exposes a mutable list of Data_url entries for
 * callers to read and modify directly.
 */
package jp.co.quavovex.ticket.util;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {


    private static SessionManager ourInstance = new SessionManager();

    public static SessionManager getInstance() {
        return ourInstance;
    }


    public List<Data_url> listmenu = new ArrayList<>();
    private Data_url objecurl;


}

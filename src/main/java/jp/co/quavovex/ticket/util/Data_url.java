/*
 * Plain holder for one URL string and a list of URL strings; both setters store the given values
 * as they are, with no checks.
 */
package jp.co.quavovex.ticket.util;

import java.util.List;

public class Data_url {
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    String url;

    public List<String> getListurl() {
        return Listurl;
    }

    public void setListurl(List<String> listurl) {
        Listurl = listurl;
    }

    List<String>Listurl;
}

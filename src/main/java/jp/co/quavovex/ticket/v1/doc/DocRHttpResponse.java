/*
 * Carries the context and request URL alongside the Apache response, so RHttpRequest can store
 * cookies for that URL.
 */
package jp.co.quavovex.ticket.v1.doc;

import android.content.Context;

import org.apache.http.HttpResponse;

public class DocRHttpResponse {
    public Context mcsContext = null ;
    public String mstrRequestURL = "" ;
    public HttpResponse mhttpResponse = null ;

    public DocRHttpResponse(Context context, String strRequestURL){
        mcsContext = context;
        mstrRequestURL = strRequestURL;
    }
}

/*
 * Asks the version-check endpoint about the installed app version on a background thread and
 * returns the response as a string.
 */
package jp.co.quavovex.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.ixvabex.bootstrap.utils.SystemInfo;

import jp.co.quavovex.ticket.AppConfig;
import jp.co.quavovex.ticket.v1.RHttpRequest;
import jp.co.quavovex.ticket.v1.doc.DocRHttpRequest;

public class VersionCheckLoader extends AsyncTaskLoader<String> {

	public VersionCheckLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public String loadInBackground() {
        Context context = getContext();

		final String appVersion = SystemInfo.getAppVersion(context);

		// The request carries the pair "v" and the installed app version; it is executed as a GET
		// below, and the response info is turned into a String by GetStringFromResponseInfo.
		DocRHttpRequest mDocRequest = new DocRHttpRequest(context, AppConfig.EMTG_API_VERSIONCHECK, null, null, "v", appVersion);

        RHttpRequest rq = new RHttpRequest();
        return rq.GetStringFromResponseInfo(rq.RHttpRequestExecute(mDocRequest, RHttpRequest.RHTTPREQUEST_REQUEST_TYPE_GET));
	}
}

/*
 * Sends an image as a multipart POST to a URL supplied by the caller, together with the caller's
 * parameters and the image bytes, and turns the JSON reply into an UploadImageApiResult.
 */
package jp.co.quavovex.ticket.api.uploadimage;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.quavovex.ticket.api.AbstractApi;
import jp.co.quavovex.ticket.api.CommonHttpClient;

public final class UploadImageApi extends AbstractApi<UploadImageApiResult> {

	public static final String KEY_IMAGE = "image_file";

	private String mApi;

	private Map<String, Object> mParams;

	/**
	 * The caller's map is changed in place and kept by reference. The image bytes go in under
	 * KEY_IMAGE and replace any value already stored under that key.
	 */
	public UploadImageApi(String api, HashMap<String, Object> params, byte[] imageFile) {
		// Store the API URL.
		this.mApi = api;

		// Add the file and make part.
		params.put(KEY_IMAGE, imageFile);
		this.mParams = params;
	}

	@Override
	protected UploadImageApiResult parse(String jsonString) {

		return UploadImageApiResult.fromJson(jsonString);
	}

	@Override
	protected String createUrlString(Context context, int method, Object... values) {

		return mApi;
	}

	@Override
	protected CommonHttpClient.Method getMethod() {

		return CommonHttpClient.Method.MULTIPART_POST;
	}

	@Override
	protected Map<String, Object> getParameters(Context context) {

		return mParams;
	}

	@Override
	protected int getApiNameStringId() {
		return 0;
	}
}

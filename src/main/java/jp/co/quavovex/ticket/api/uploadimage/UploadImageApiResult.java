/*
 * Holds the status and error message of an image upload reply, read from JSON with Gson. A reply
 * that fails to parse is replaced by a fixed error reply whose status is -1.
 */
package jp.co.quavovex.ticket.api.uploadimage;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public final class UploadImageApiResult {

	private static final int STATUS_OK = 1;

	private static final String JSON_ERROR = "{\"status\":-1,\"error\":{\"message\":\"エラーが発生しました。\nアプリを再起動させて、もう一度お試しください。\"}}";

	@SerializedName("error")
	private Error mError;

	@SerializedName("status")
	private int mStatus;

	private UploadImageApiResult() {

	}

	/**
	 *
	 * @param jsonString JSON形式の文字列
	 * @return UploadImageApiResultオブジェクト
	 */
	public static UploadImageApiResult fromJson(String jsonString) {
		try {
			return new Gson().fromJson(jsonString, UploadImageApiResult.class);
		}
		catch (JsonSyntaxException e) {
			// 解析に失敗した場合は固定のエラーレスポンスを返す。
			return new Gson().fromJson(JSON_ERROR, UploadImageApiResult.class);
		}
	}

	/**
	 * このレスポンスがerrorを含むときは、errorに含まれるメッセージを返す。
	 * 含まない場合は空文字を返す。
	 * @return レスポンスに含まれるエラーメッセージ
 	 */
	public String getMessage() {
		return mError == null ? "" : mError.mMessage;
	}

	/**
	 * レスポンスのステータスを取得する。
	 * @return ステータスが正しい場合はtrue
	 */
	public boolean getStatus() {
		// Only status 1 counts as success. The fallback's -1, a missing status (Gson leaves the
		// int at its default of 0) and any other value all give false.
		return mStatus == STATUS_OK;
	}

	class Error {
		@SerializedName("message")
		private String mMessage;
	}
}

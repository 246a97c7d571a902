/*
 * Result of the face picture call. The private constructor leaves the three factories as the way
 * to build one outside JSON parsing, and each factory result carries only a code. The constants
 * 851 to 857 name statuses that a parsed JSON reply can hold.
 */
package jp.co.quavovex.ticket.api.facepicture;

import jp.co.quavovex.ticket.api.BaseApiResult;

public final class FacePictureApiResult extends BaseApiResult {
	public static final int STATUS_CODE_FACE_UNKNOWN = 0;
	/**
	 * Returned by asConnectionFailed. Being negative, it stays apart from 0 and from the 851–857
	 * range.
	 */
	public static final int STATUS_CODE_FACE_CONNECTION_FAILD = -1;

	public static final int STATUS_CODE_FACE_NOT_REGISTERED = 851;

	public static final int STATUS_CODE_FACE_UNDER_CONCERNING = 852;

	public static final int STATUS_CODE_FACE_NG = 853;

	public static final int STATUS_CODE_FACE_REQUIRE_CARD = 854;

	public static final int STATUS_CODE_FACE_CHECK = 855;

	public static final int STATUS_CODE_FACE_WAIT = 856;

	public static final int STATUS_CODE_FACE_REQUIRE_ID = 857;

	private FacePictureApiResult(int code) {
		super(code, null);
	}

	public static FacePictureApiResult asSucceeded() {
		return new FacePictureApiResult(STATUS_CODE_SUCCESS);
	}

	public static FacePictureApiResult asUnexpectedFailed() {
		return new FacePictureApiResult(STATUS_CODE_ERROR);
	}

	public static FacePictureApiResult asConnectionFailed() {
		return new FacePictureApiResult(STATUS_CODE_FACE_CONNECTION_FAILD);
	}
}

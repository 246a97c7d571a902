/*
 * Turns the numeric reply code from getCode into a CodeStatus value for the approval request.
 */
package jp.co.quavovex.ticket.api.trade;

import jp.co.quavovex.ticket.api.BaseApiResult;

public class ExhibitionApprovalApiResult extends BaseApiResult {
    private Body body;


    /**
     * Recognizes three shared status constants plus the literal codes 814 and 1001. Any other code
     * returns null, so callers must check for null before using the result in a switch.
     */
    public CodeStatus getCodeStatus() {
        switch (getCode()) {
            case STATUS_CODE_SUCCESS:
                return CodeStatus.SUCCESS;
            case STATUS_CODE_ERROR:
                return CodeStatus.ERROR_UNKNOWN;
            case STATUS_CODE_NOT_LOGIN:
                return CodeStatus.ERROR_NEED_LOGIN;
            case 814:
                return CodeStatus.ERROR_CONNECTION;
            case 1001:
                return CodeStatus.ERROR_DISTRIBUTING_OR_DISTRIBUTED;
        }
        return null;
    }
    
    private static class Body {
        private boolean result;
    }

    public enum CodeStatus {
        SUCCESS,
        ERROR_UNKNOWN,
        ERROR_NEED_LOGIN,
        ERROR_CONNECTION,
        ERROR_DISTRIBUTING_OR_DISTRIBUTED
    }
}

/*
 * Maps the reply code of the cancel request to its own CodeStatus enum. That enum has the same
 * five values as the approval result's enum but is a separate type, so one cannot be used in place
 * of the other.
 */
package jp.co.quavovex.ticket.api.trade;

import jp.co.quavovex.ticket.api.BaseApiResult;

public class ExhibitionApprovalCancelApiResult extends BaseApiResult{
    private Body body;


    /**
     * Any code not matched by the three shared constants, 814 or 1001 returns null, just as in the
     * approval result.
     */
    public CodeStatus getCodeStatus(){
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


    public enum CodeStatus {
        SUCCESS,
        ERROR_UNKNOWN,
        ERROR_NEED_LOGIN,
        ERROR_CONNECTION,
        ERROR_DISTRIBUTING_OR_DISTRIBUTED
    }

    private static class Body {
        private boolean result;
    }
}

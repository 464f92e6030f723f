/*
 * Outcome codes for a recording, each mapped to a distinct int from 0 to 4 by getCode.
 */
package com.alvatia.framework.data;

public enum ErrorCode {
    NO_ERROR(0), ERROR_OTHER(1), INPUT_FAILED(2), 
    ANALYSIS_FAILED(3), SESSION_WAS_NOT_CLOSED(4);
    
    private int code;
    
    private ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

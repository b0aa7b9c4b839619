/*
 * Maps mobile network codes to operator display names, which are stored as Unicode-escaped
 * literals and found by exact code match.
 */
package com.valbevel.utils.enums;

import android.content.Context;

/**
 * 電信商列舉
 */
public enum TelecomOperator {
    _46601("46601", "\u9060\u50b3\u96fb\u4fe1"),
    _46602("46602", "\u4e9e\u592a\u96fb\u4fe1"),
    /**
     * Holds the same display name text as _46602.
     */
    _46605("46605", "\u4e9e\u592a\u96fb\u4fe1"),
    _46689("46689", "\u53f0\u7063\u4e4b\u661f"),
    _46692("46692", "\u4e2d\u83ef\u96fb\u4fe1"),
    _46697("46697", "\u53f0\u7063\u5927\u54e5\u5927");

    private final String code;
    private final String msg;

    TelecomOperator(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    /**
     * The context argument is ignored and the stored name is returned as is.
     */
    public String getMsg(Context context) {
        return msg;
    }

    /**
     * 代碼取得訊息
     *
     * @param code 代碼
     * @return 訊息
     */
    public static String getMsg(String code) {
        // An unknown or null code gives an empty string and, unlike ErrorCode, writes no log.
        String msg = "";
        for (TelecomOperator data : TelecomOperator.values()) {
            if (data.code.equals(code)) {
                msg = data.msg;
                break;
            }
        }

        return msg;
    }
}

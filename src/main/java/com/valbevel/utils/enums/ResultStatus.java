/*
 * Maps result strings to constants, with NULL as the fallback for any text that does not match.
 */
package com.valbevel.utils.enums;

/**
 * 結果狀態列舉
 */
public enum ResultStatus {
    NULL(""),
    SUCCESS("success"),
    FAIL("fail"),
    EXC_FAIL("exc_fail"),
    NETWORK_FAIL("network_fail"),
    POST_ENCODE_FAIL("post_encode_fail"),
    JSON_SYNTAX("json_syntax"),
    OTHER_FAIL("other_fail");

    private final String val;

    ResultStatus(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * 列舉映射值取得列舉
     *
     * @param val 列舉映射值
     * @return 列舉
     */
    public static ResultStatus getStatus(String val) {
        // There is no break, but values are distinct, so at most one constant matches. Matching is
        // case-sensitive: "SUCCESS" gives NULL, and "" matches NULL itself. A null argument throws
        // NullPointerException from val.equals.
        ResultStatus status = NULL;
        for (ResultStatus data : ResultStatus.values()) {
            if (val.equals(data.getVal())) {
                status = data;
            }
        }
        return status;
    }
}

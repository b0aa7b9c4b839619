/*
 * Binds each six-digit error code string to an Android string resource and turns codes into
 * localized messages. Every constant's code equals its name without the leading underscore, so
 * _101044 carries "101044". A caller holding a constant calls the instance getMsg. A caller
 * holding only a raw code string calls the static getMsg, which scans all 199 constants in
 * declaration order and resolves the first match through ToolUtils.getLocalizedString with the
 * given context and language tag. The static getMsg writes a warning through FileLogger when no
 * text comes back. No state is shared between calls.
 */
package com.valbevel.utils.enums;

import android.content.Context;

import com.valbevel.module.R;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;

/**
 * 錯誤代碼列舉
 */
public enum ErrorCode {

    /**
     * The 100xxx group holds sixteen codes whose last three digits are 400, 401, 403, 404, 500 to
     * 502, 601, 701 to 707 and 999, while the later groups count up from 001.
     */
    _100400("100400", R.string.valbevel_error_code_100400),
    _100401("100401", R.string.valbevel_error_code_100401),
    _100403("100403", R.string.valbevel_error_code_100403),
    _100404("100404", R.string.valbevel_error_code_100404),
    _100500("100500", R.string.valbevel_error_code_100500),
    _100501("100501", R.string.valbevel_error_code_100501),
    _100502("100502", R.string.valbevel_error_code_100502),
    _100601("100601", R.string.valbevel_error_code_100601),
    _100701("100701", R.string.valbevel_error_code_100701),
    _100702("100702", R.string.valbevel_error_code_100702),
    _100703("100703", R.string.valbevel_error_code_100703),
    _100704("100704", R.string.valbevel_error_code_100704),
    _100705("100705", R.string.valbevel_error_code_100705),
    _100706("100706", R.string.valbevel_error_code_100706),
    _100707("100707", R.string.valbevel_error_code_100707),
    _100999("100999", R.string.valbevel_error_code_100999),
    /**
     * Codes 101001 to 101069 form one continuous run of sixty-nine. Adding a code needs both a new
     * constant and a matching string resource, because the second argument is a compile-time
     * R.string id.
     */
    _101001("101001", R.string.valbevel_error_code_101001),
    _101002("101002", R.string.valbevel_error_code_101002),
    _101003("101003", R.string.valbevel_error_code_101003),
    _101004("101004", R.string.valbevel_error_code_101004),
    _101005("101005", R.string.valbevel_error_code_101005),
    _101006("101006", R.string.valbevel_error_code_101006),
    _101007("101007", R.string.valbevel_error_code_101007),
    _101008("101008", R.string.valbevel_error_code_101008),
    _101009("101009", R.string.valbevel_error_code_101009),
    _101010("101010", R.string.valbevel_error_code_101010),
    _101011("101011", R.string.valbevel_error_code_101011),
    _101012("101012", R.string.valbevel_error_code_101012),
    _101013("101013", R.string.valbevel_error_code_101013),
    _101014("101014", R.string.valbevel_error_code_101014),
    _101015("101015", R.string.valbevel_error_code_101015),
    _101016("101016", R.string.valbevel_error_code_101016),
    _101017("101017", R.string.valbevel_error_code_101017),
    _101018("101018", R.string.valbevel_error_code_101018),
    _101019("101019", R.string.valbevel_error_code_101019),
    _101020("101020", R.string.valbevel_error_code_101020),
    _101021("101021", R.string.valbevel_error_code_101021),
    _101022("101022", R.string.valbevel_error_code_101022),
    _101023("101023", R.string.valbevel_error_code_101023),
    _101024("101024", R.string.valbevel_error_code_101024),
    _101025("101025", R.string.valbevel_error_code_101025),
    _101026("101026", R.string.valbevel_error_code_101026),
    _101027("101027", R.string.valbevel_error_code_101027),
    _101028("101028", R.string.valbevel_error_code_101028),
    _101029("101029", R.string.valbevel_error_code_101029),
    _101030("101030", R.string.valbevel_error_code_101030),
    _101031("101031", R.string.valbevel_error_code_101031),
    _101032("101032", R.string.valbevel_error_code_101032),
    _101033("101033", R.string.valbevel_error_code_101033),
    _101034("101034", R.string.valbevel_error_code_101034),
    _101035("101035", R.string.valbevel_error_code_101035),
    _101036("101036", R.string.valbevel_error_code_101036),
    _101037("101037", R.string.valbevel_error_code_101037),
    _101038("101038", R.string.valbevel_error_code_101038),
    _101039("101039", R.string.valbevel_error_code_101039),
    _101040("101040", R.string.valbevel_error_code_101040),
    _101041("101041", R.string.valbevel_error_code_101041),
    _101042("101042", R.string.valbevel_error_code_101042),
    _101043("101043", R.string.valbevel_error_code_101043),
    _101044("101044", R.string.valbevel_error_coce_101044),
    _101045("101045", R.string.valbevel_error_code_101045),
    _101046("101046", R.string.valbevel_error_code_101046),
    _101047("101047", R.string.valbevel_error_code_101047),
    _101048("101048", R.string.valbevel_error_code_101048),
    _101049("101049", R.string.valbevel_error_code_101049),
    _101050("101050", R.string.valbevel_error_code_101050),
    _101051("101051", R.string.valbevel_error_code_101051),
    _101052("101052", R.string.valbevel_error_code_101052),
    _101053("101053", R.string.valbevel_error_code_101053),
    _101054("101054", R.string.valbevel_error_code_101054),
    _101055("101055", R.string.valbevel_error_code_101055),
    _101056("101056", R.string.valbevel_error_code_101056),
    _101057("101057", R.string.valbevel_error_code_101057),
    _101058("101058", R.string.valbevel_error_code_101058),
    _101059("101059", R.string.valbevel_error_code_101059),
    _101060("101060", R.string.valbevel_error_code_101060),
    _101061("101061", R.string.valbevel_error_code_101061),
    _101062("101062", R.string.valbevel_error_code_101062),
    _101063("101063", R.string.valbevel_error_code_101063),
    _101064("101064", R.string.valbevel_error_code_101064),
    _101065("101065", R.string.valbevel_error_code_101065),
    _101066("101066", R.string.valbevel_error_code_101066),
    _101067("101067", R.string.valbevel_error_code_101067),
    _101068("101068", R.string.valbevel_error_code_101068),
    _101069("101069", R.string.valbevel_error_code_101069),
    /**
     * Codes 102001 to 102046, forty-six constants with no gaps.
     */
    _102001("102001", R.string.valbevel_error_code_102001),
    _102002("102002", R.string.valbevel_error_code_102002),
    _102003("102003", R.string.valbevel_error_code_102003),
    _102004("102004", R.string.valbevel_error_code_102004),
    _102005("102005", R.string.valbevel_error_code_102005),
    _102006("102006", R.string.valbevel_error_code_102006),
    _102007("102007", R.string.valbevel_error_code_102007),
    _102008("102008", R.string.valbevel_error_code_102008),
    _102009("102009", R.string.valbevel_error_code_102009),
    _102010("102010", R.string.valbevel_error_code_102010),
    _102011("102011", R.string.valbevel_error_code_102011),
    _102012("102012", R.string.valbevel_error_code_102012),
    _102013("102013", R.string.valbevel_error_code_102013),
    _102014("102014", R.string.valbevel_error_code_102014),
    _102015("102015", R.string.valbevel_error_code_102015),
    _102016("102016", R.string.valbevel_error_code_102016),
    _102017("102017", R.string.valbevel_error_code_102017),
    _102018("102018", R.string.valbevel_error_code_102018),
    _102019("102019", R.string.valbevel_error_code_102019),
    _102020("102020", R.string.valbevel_error_code_102020),
    _102021("102021", R.string.valbevel_error_code_102021),
    _102022("102022", R.string.valbevel_error_code_102022),
    _102023("102023", R.string.valbevel_error_code_102023),
    _102024("102024", R.string.valbevel_error_code_102024),
    _102025("102025", R.string.valbevel_error_code_102025),
    _102026("102026", R.string.valbevel_error_code_102026),
    _102027("102027", R.string.valbevel_error_code_102027),
    _102028("102028", R.string.valbevel_error_code_102028),
    _102029("102029", R.string.valbevel_error_code_102029),
    _102030("102030", R.string.valbevel_error_code_102030),
    _102031("102031", R.string.valbevel_error_code_102031),
    _102032("102032", R.string.valbevel_error_code_102032),
    _102033("102033", R.string.valbevel_error_code_102033),
    _102034("102034", R.string.valbevel_error_code_102034),
    _102035("102035", R.string.valbevel_error_code_102035),
    _102036("102036", R.string.valbevel_error_code_102036),
    _102037("102037", R.string.valbevel_error_code_102037),
    _102038("102038", R.string.valbevel_error_code_102038),
    _102039("102039", R.string.valbevel_error_code_102039),
    _102040("102040", R.string.valbevel_error_code_102040),
    _102041("102041", R.string.valbevel_error_code_102041),
    _102042("102042", R.string.valbevel_error_code_102042),
    _102043("102043", R.string.valbevel_error_code_102043),
    _102044("102044", R.string.valbevel_error_code_102044),
    _102045("102045", R.string.valbevel_error_code_102045),
    _102046("102046", R.string.valbevel_error_code_102046),
    /**
     * Codes 103001 to 103055, fifty-five constants with no gaps.
     */
    _103001("103001", R.string.valbevel_error_coce_103001),
    _103002("103002", R.string.valbevel_error_code_103002),
    _103003("103003", R.string.valbevel_error_code_103003),
    _103004("103004", R.string.valbevel_error_code_103004),
    _103005("103005", R.string.valbevel_error_code_103005),
    _103006("103006", R.string.valbevel_error_code_103006),
    _103007("103007", R.string.valbevel_error_code_103007),
    _103008("103008", R.string.valbevel_error_code_103008),
    _103009("103009", R.string.valbevel_error_code_103009),
    _103010("103010", R.string.valbevel_error_code_103010),
    _103011("103011", R.string.valbevel_error_code_103011),
    _103012("103012", R.string.valbevel_error_code_103012),
    _103013("103013", R.string.valbevel_error_code_103013),
    _103014("103014", R.string.valbevel_error_code_103014),
    _103015("103015", R.string.valbevel_error_code_103015),
    _103016("103016", R.string.valbevel_error_code_103016),
    _103017("103017", R.string.valbevel_error_code_103017),
    _103018("103018", R.string.valbevel_error_code_103018),
    _103019("103019", R.string.valbevel_error_code_103019),
    _103020("103020", R.string.valbevel_error_code_103020),
    _103021("103021", R.string.valbevel_error_code_103021),
    _103022("103022", R.string.valbevel_error_code_103022),
    _103023("103023", R.string.valbevel_error_code_103023),
    _103024("103024", R.string.valbevel_error_code_103024),
    _103025("103025", R.string.valbevel_error_code_103025),
    _103026("103026", R.string.valbevel_error_code_103026),
    _103027("103027", R.string.valbevel_error_code_103027),
    _103028("103028", R.string.valbevel_error_code_103028),
    _103029("103029", R.string.valbevel_error_code_103029),
    _103030("103030", R.string.valbevel_error_code_103030),
    _103031("103031", R.string.valbevel_error_code_103031),
    _103032("103032", R.string.valbevel_error_code_103032),
    _103033("103033", R.string.valbevel_error_code_103033),
    _103034("103034", R.string.valbevel_error_code_103034),
    _103035("103035", R.string.valbevel_error_code_103035),
    _103036("103036", R.string.valbevel_error_code_103036),
    _103037("103037", R.string.valbevel_error_code_103037),
    _103038("103038", R.string.valbevel_error_code_103038),
    _103039("103039", R.string.valbevel_error_code_103039),
    _103040("103040", R.string.valbevel_error_code_103040),
    _103041("103041", R.string.valbevel_error_code_103041),
    _103042("103042", R.string.valbevel_error_code_103042),
    _103043("103043", R.string.valbevel_error_code_103043),
    _103044("103044", R.string.valbevel_error_code_103044),
    _103045("103045", R.string.valbevel_error_code_103045),
    _103046("103046", R.string.valbevel_error_code_103046),
    _103047("103047", R.string.valbevel_error_code_103047),
    _103048("103048", R.string.valbevel_error_code_103048),
    _103049("103049", R.string.valbevel_error_code_103049),
    _103050("103050", R.string.valbevel_error_code_103050),
    _103051("103051", R.string.valbevel_error_code_103051),
    _103052("103052", R.string.valbevel_error_code_103052),
    _103053("103053", R.string.valbevel_error_code_103053),
    _103054("103054", R.string.valbevel_error_code_103054),
    _103055("103055", R.string.valbevel_error_code_103055),
    /**
     * Codes 104001 to 104013, the last thirteen; the semicolon after the final entry ends the
     * constant list before the fields.
     */
    _104001("104001", R.string.valbevel_error_code_104001),
    _104002("104002", R.string.valbevel_error_code_104002),
    _104003("104003", R.string.valbevel_error_code_104003),
    _104004("104004", R.string.valbevel_error_code_104004),
    _104005("104005", R.string.valbevel_error_code_104005),
    _104006("104006", R.string.valbevel_error_code_104006),
    _104007("104007", R.string.valbevel_error_code_104007),
    _104008("104008", R.string.valbevel_error_code_104008),
    _104009("104009", R.string.valbevel_error_code_104009),
    _104010("104010", R.string.valbevel_error_code_104010),
    _104011("104011", R.string.valbevel_error_code_104011),
    _104012("104012", R.string.valbevel_error_code_104012),
    _104013("104013", R.string.valbevel_error_code_104013);
    /**
     * The static getMsg compares this text with equals, so matching is exact and case-sensitive,
     * and a code with extra spaces or a missing digit is treated as unknown.
     */
    private final String code;
    /**
     * Holds the string resource id, not the text itself. The id is resolved only when a message is
     * requested, so the text follows the language tag given at call time.
     */
    private final int msg;

    ErrorCode(String code, int msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Returns the raw code string, for example "103012" for _103012.
     */
    public String getCode() {
        return code;
    }

    /**
     * Resolves this constant's resource id for the given language tag directly, with no search and
     * no logging. What comes back for a missing resource or an unusual tag is decided inside
     * ToolUtils.getLocalizedString.
     */
    public String getMsg(Context context, String languageTag) {
        return ToolUtils.getLocalizedString(context, languageTag, msg);
    }

    /**
     * 代碼取得訊息
     *
     * @param context context
     * @param code    代碼
     * @return 訊息
     */
    public static String getMsg(Context context, String code, String languageTag) {
        // Filled only when no message is found, and then holds "lost " plus the code, for example
        // "lost 999999".
        String logStr = "";
        // The empty string doubles as the not-found marker tested after the loop.
        String msg = "";
        // Linear scan in declaration order that stops at the first constant whose code matches.
        for (ErrorCode data : ErrorCode.values()) {
            // equals is called on the constant's code, so a null argument gives false for every
            // constant instead of throwing, and the method ends by logging "lost null".
            if (data.code.equals(code)) {
                // Only the matching constant's resource is resolved, and the context and language
                // tag are passed through unchanged.
                msg = ToolUtils.getLocalizedString(context, languageTag, data.msg);
                break;
            }
        }
        // The test is on the resolved text, not on whether a constant matched. A known code whose
        // localized string comes back empty is therefore logged exactly like an unknown code.
        if ("".equals(msg)) {
            logStr = "lost " + code;
            // A new FileLogger is created for each miss and the level comes from LogLevel.W; the
            // method still returns normally afterwards.
            new FileLogger().writeLogFile(LogLevel.W.getVal(), logStr);
        }

        // Unknown codes give an empty string rather than null, so callers must test for empty text
        // themselves.
        return msg;
    }
}

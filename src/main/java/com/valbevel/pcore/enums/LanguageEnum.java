/*
 * Maps short language codes to a language and country pair, and turns a code into a Locale. For an
 * unmatched code, get returns NULL and getLocale returns the English US locale.
 */
package com.valbevel.pcore.enums;

import java.util.Locale;

public enum LanguageEnum {
    NULL("","",""),
    /** 繁中 */
    CHT("CHT","zh","HK"),
    /** 简体 */
    CHS("CHS","zh","CN"),
    /** 英文 */
    EN("EN","en","US");
    
    private final String code;
    private final String lang;
    private final String country;
    
    LanguageEnum(String code,String lang,String country) {
        this.code = code;
        this.lang = lang;
        this.country = country;
    }
    
    public String getCode() {
        return code;
    }
    
    public String getLang() {
        return lang;
    }
    
    public String getCountry() {
        return country;
    }

    /**
     * Scans every constant without stopping early and compares codes with equals. A null or
     * unknown code matches nothing and returns NULL; get("CHS") returns CHS.
     */
    public static LanguageEnum get(String code) {
        LanguageEnum temp = NULL;
        for (LanguageEnum tempEnum : LanguageEnum.values()) {
            if (tempEnum.getCode().equals(code)) {
                temp = tempEnum;
            }
        }
        return temp;
    }
    
    /**
     * Starts from en_US and replaces it only on a match. For example, "CHT" gives Locale("zh",
     * "HK") and an unknown code stays en_US.
     */
    public static Locale getLocale(String code) {
        Locale locale = new Locale(EN.getLang(), EN.getCountry());
        for (LanguageEnum tempEnum : LanguageEnum.values()) {
            if (tempEnum.getCode().equals(code)) {
                locale = new Locale(tempEnum.getLang(), tempEnum.getCountry());
            }
        }
        return locale;
    }
}

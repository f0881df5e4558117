package com.renvatro.android.vigicontrol.model;

/**
 * The app language: its name and the locale code used to wrap contexts.
 */
public class Language {

    private String language;
    private String code;

    public Language(String language, String code) {
        this.language = language;
        this.code = code;
    }

    public String getLanguage() {
        return language;
    }

    public String getCode() {
        return code;
    }
}

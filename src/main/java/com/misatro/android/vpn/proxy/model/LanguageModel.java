package com.misatro.android.vpn.proxy.model;

/**
 * One language of the language package: its key (lower case, e.g. "us") and its name.
 */
public class LanguageModel {
    private String languageKey;
    private String languageName;
    private boolean selected;

    public String getLanguageKey() {
        return languageKey;
    }

    public void setLanguageKey(String languageKey) {
        this.languageKey = languageKey;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

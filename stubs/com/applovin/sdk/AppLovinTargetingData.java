/*
 * Stand-in for the AppLovin MAX SDK: targeting keywords, kept as a plain list.
 */
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.List;

public class AppLovinTargetingData {

    private List<String> keywords = new ArrayList<>();

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords == null ? new ArrayList<>() : new ArrayList<>(keywords);
    }

    public List<String> getKeywords() {
        return keywords;
    }
}

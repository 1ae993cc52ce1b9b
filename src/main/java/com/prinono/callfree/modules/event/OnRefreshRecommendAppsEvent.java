/*
 * Event object that carries one package-name string in a public field.
 */
package com.prinono.callfree.modules.event;

public class OnRefreshRecommendAppsEvent {
    public String mPackageName;

    public OnRefreshRecommendAppsEvent(String mPackageName) {
        this.mPackageName = mPackageName;
    }
}

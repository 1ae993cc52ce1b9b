package com.adsdk.core;

/**
 * Which daily top-N% revenue tiers have not fired yet today (stored as JSON by
 * AdRevenueReporter). A fresh state has every tier pending.
 */
public class LtvState {

    private boolean top10Pending = true;
    private boolean top20Pending = true;
    private boolean top30Pending = true;
    private boolean top40Pending = true;
    private boolean top50Pending = true;
    private boolean top60Pending = true;

    public boolean isTop10Pending() {
        return top10Pending;
    }

    public void setTop10Pending(boolean top10Pending) {
        this.top10Pending = top10Pending;
    }

    public boolean isTop20Pending() {
        return top20Pending;
    }

    public void setTop20Pending(boolean top20Pending) {
        this.top20Pending = top20Pending;
    }

    public boolean isTop30Pending() {
        return top30Pending;
    }

    public void setTop30Pending(boolean top30Pending) {
        this.top30Pending = top30Pending;
    }

    public boolean isTop40Pending() {
        return top40Pending;
    }

    public void setTop40Pending(boolean top40Pending) {
        this.top40Pending = top40Pending;
    }

    public boolean isTop50Pending() {
        return top50Pending;
    }

    public void setTop50Pending(boolean top50Pending) {
        this.top50Pending = top50Pending;
    }

    public boolean isTop60Pending() {
        return top60Pending;
    }

    public void setTop60Pending(boolean top60Pending) {
        this.top60Pending = top60Pending;
    }
}

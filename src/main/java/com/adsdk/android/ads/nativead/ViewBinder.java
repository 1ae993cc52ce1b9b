/*
 * Holds a layout resource id and the view ids of each native ad asset, set through Builder and
 * read through getters when an ad view is rendered. ViewBinder has no setters, so a built instance
 * keeps the values it was given. Any id not set on the Builder stays 0.
 */
package com.adsdk.android.ads.nativead;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

public class ViewBinder {

    private int actionId;
    private int advertiserId;
    private int bodyId;
    private int iconId;
    private int layoutId;
    private int mediaId;
    private int optionViewId;
    private int starRatingViewId;
    private int titleId;

    public int getActionId() {
        return this.actionId;
    }

    public int getAdvertiserId() {
        return this.advertiserId;
    }

    public int getBodyId() {
        return this.bodyId;
    }

    public int getIconId() {
        return this.iconId;
    }

    public int getLayoutId() {
        return this.layoutId;
    }

    public int getMediaId() {
        return this.mediaId;
    }

    public int getOptionViewId() {
        return this.optionViewId;
    }

    public int getStarRatingViewId() {
        return this.starRatingViewId;
    }

    public int getTitleId() {
        return this.titleId;
    }

    /**
     * Collects ids through chained setters, each of which returns the same Builder; all of them
     * are optional.
     */
    public static class Builder {


        private int layoutId;

        private int titleId;
        private int bodyId;
        private int mediaId;
        private int iconId;
        private int actionId;

        private int advertiserId;
        private int optionViewId;
        private int starRatingViewId;


        public Builder() {
        }


        /**
         * 按钮控件 资源id
         */
        public Builder setActionId(@IdRes int actionId) {
            this.actionId = actionId;
            return this;
        }

        /**
         * advertiser 控件 资源id
         */
        public Builder setAdvertiserId(int advertiserId) {
            this.advertiserId = advertiserId;
            return this;
        }

        /**
         * 描述 内容控件 资源id
         */
        public Builder setBodyId(@IdRes int bodyId) {
            this.bodyId = bodyId;
            return this;
        }

        /**
         * icon 控件 资源id
         */
        public Builder setIconId(@IdRes int iconId) {
            this.iconId = iconId;
            return this;
        }

        /**
         * 布局资源 id
         */
        public Builder setLayoutId(@LayoutRes int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        /**
         * 媒体控件 控件 资源id
         */
        public Builder setMediaId(@IdRes int mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        /**
         * options 点击控件 资源id
         */
        public Builder setOptionViewId(int optionViewId) {
            this.optionViewId = optionViewId;
            return this;
        }

        /**
         * star rating 控件 资源id
         */
        public Builder setStarRatingViewId(int starRatingViewId) {
            this.starRatingViewId = starRatingViewId;
            return this;
        }

        /**
         * title控件 控件 资源id
         */
        public Builder setTitleId(@IdRes int titleId) {
            this.titleId = titleId;
            return this;
        }


        /**
         * Copies the current values into a new ViewBinder, so changing the Builder later does not
         * affect binders already built, and one Builder can produce several.
         */
        public ViewBinder build() {
            ViewBinder viewBinder = new ViewBinder();

            viewBinder.layoutId = this.layoutId;
            viewBinder.titleId = this.titleId;
            viewBinder.bodyId = this.bodyId;
            viewBinder.mediaId = this.mediaId;
            viewBinder.iconId = this.iconId;
            viewBinder.actionId = this.actionId;
            viewBinder.advertiserId = this.advertiserId;
            viewBinder.optionViewId = this.optionViewId;
            viewBinder.starRatingViewId = this.starRatingViewId;

            return viewBinder;
        }
    }

}

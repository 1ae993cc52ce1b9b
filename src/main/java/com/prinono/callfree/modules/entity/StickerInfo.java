/*
 * Describes one sticker pack entry: title, package name, image and store links, a flag and a
 * download count, all kept as strings, plus an install marker. Implementing Serializable lets an
 * instance travel whole through Java serialization, for example as a Bundle extra.
 */
package com.prinono.callfree.modules.entity;

import java.io.Serializable;

public class StickerInfo implements Serializable {

    private String title;
    private String package_name;
    private String icon_url;
    private String flag;
    private String downloads;
    private String top_img_url;
    private String bottom_img_url;
    private String play_url;
    /**
     * Public and outside the accessor pairs. It starts false and stays so until a caller assigns
     * it, so it shows whatever check last set it rather than tracking the package live.
     */
    public boolean isInstalled;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getDownloads() {
        return downloads;
    }

    public void setDownloads(String downloads) {
        this.downloads = downloads;
    }

    public String getTop_img_url() {
        return top_img_url;
    }

    public void setTop_img_url(String top_img_url) {
        this.top_img_url = top_img_url;
    }

    public String getBottom_img_url() {
        return bottom_img_url;
    }

    public void setBottom_img_url(String bottom_img_url) {
        this.bottom_img_url = bottom_img_url;
    }

    public String getPlay_url() {
        return play_url;
    }

    public void setPlay_url(String play_url) {
        this.play_url = play_url;
    }

    @Override
    public String toString() {
        // Lists every field including isInstalled and prints null fields as the word null, so the
        // output suits logging but not parsing.
        return "StickerInfo{" +
                "title='" + title + '\'' +
                ", package_name='" + package_name + '\'' +
                ", icon_url='" + icon_url + '\'' +
                ", flag='" + flag + '\'' +
                ", downloads='" + downloads + '\'' +
                ", top_img_url='" + top_img_url + '\'' +
                ", bottom_img_url='" + bottom_img_url + '\'' +
                ", play_url='" + play_url + '\'' +
                ", isInstalled=" + isInstalled +
                '}';
    }
}

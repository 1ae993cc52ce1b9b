/*
 * Groups two StickerInfo lists, a top list and a main list. Getters return the stored references,
 * so changes made through them alter this object, and either list is null until set. toString
 * prints each entry through StickerInfo.toString.
 */
package com.prinono.callfree.modules.entity;

import java.util.List;

public class StickerList {

    private List<StickerInfo> top_sticker_list;
    private List<StickerInfo> sticker_list;

    public List<StickerInfo> getTop_sticker_list() {
        return top_sticker_list;
    }

    public void setTop_sticker_list(List<StickerInfo> top_sticker_list) {
        this.top_sticker_list = top_sticker_list;
    }

    public List<StickerInfo> getSticker_list() {
        return sticker_list;
    }

    public void setSticker_list(List<StickerInfo> sticker_list) {
        this.sticker_list = sticker_list;
    }

    @Override
    public String toString() {
        return "StickerList{" +
                "top_sticker_list=" + top_sticker_list +
                ", sticker_list=" + sticker_list +
                '}';
    }
}

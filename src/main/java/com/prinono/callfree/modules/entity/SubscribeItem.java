/*
 * One subscription entry: its sku, with its price kept as a string.
 */
package com.prinono.callfree.modules.entity;

public class SubscribeItem {
    public String sku;
    public String price;
}

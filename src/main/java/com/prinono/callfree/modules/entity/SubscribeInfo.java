/*
 * Holds the list of subscription entries, each a SubscribeItem.
 */
package com.prinono.callfree.modules.entity;

import java.util.List;

public class SubscribeInfo {
    public List<SubscribeItem> subscribe_list;
}

/*
 * Holds a single public, mutable url string with no behavior.
 */
package com.prinono.callfree.modules.entity;

public class AppInviteData {
    
    public String url;
}

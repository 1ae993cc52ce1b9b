/*
 * Plain public-field holder for a msg string and an integer ret.
 */
package com.cysabex.nethunter.response;

public class FilterModel {
    public String msg;
    public int ret;
}

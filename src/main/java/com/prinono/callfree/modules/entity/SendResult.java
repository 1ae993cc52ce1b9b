/*
 * Carries the outcome of sending a message: a success flag and message, the sent item's sid,
 * timestamps and status, error details, price and units, credit, and its From, To and Body.
 */
package com.prinono.callfree.modules.entity;

@SuppressWarnings("WeakerAccess")
public class SendResult {
    public boolean result;
    public String message;
    public String sid;
    public String date_created;
    public String date_updated;
    public String date_sent;
    public String status;
    public int error_code;
    public String error_message;
    public double price;
    public String price_unit;
    public String units;
    public double credit;
    public String From;
    public String To;
    public String Body;

}

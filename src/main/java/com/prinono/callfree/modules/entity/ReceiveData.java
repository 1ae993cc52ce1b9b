/*
 * Carries one received text message as plain strings: an identifier, several Sid values, sender,
 * recipient, body and media count. Each field has a getter and setter pair, with no validation or
 * conversion.
 */
package com.prinono.callfree.modules.entity;

public class ReceiveData {
    /**
     * Fields are package-private, so classes in this package can read or write them without going
     * through the accessors.
     */
    String uuid;
    String MessageSid;
    String SmsSid;
    String AccountSid;
    String MessagingServiceSid;
    String From;
    String To;
    String Body;
    /**
     * The media count stays text, so callers must parse it; a null or non-numeric value is not
     * checked here.
     */
    String NumMedia;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMessageSid() {
        return MessageSid;
    }

    public void setMessageSid(String messageSid) {
        MessageSid = messageSid;
    }

    public String getSmsSid() {
        return SmsSid;
    }

    public void setSmsSid(String smsSid) {
        SmsSid = smsSid;
    }

    public String getAccountSid() {
        return AccountSid;
    }

    public void setAccountSid(String accountSid) {
        AccountSid = accountSid;
    }

    public String getMessagingServiceSid() {
        return MessagingServiceSid;
    }

    public void setMessagingServiceSid(String messagingServiceSid) {
        MessagingServiceSid = messagingServiceSid;
    }

    public String getFrom() {
        return From;
    }

    public void setFrom(String from) {
        From = from;
    }

    public String getTo() {
        return To;
    }

    public void setTo(String to) {
        To = to;
    }

    public String getBody() {
        return Body;
    }

    public void setBody(String body) {
        Body = body;
    }

    public String getNumMedia() {
        return NumMedia;
    }

    public void setNumMedia(String numMedia) {
        NumMedia = numMedia;
    }
}

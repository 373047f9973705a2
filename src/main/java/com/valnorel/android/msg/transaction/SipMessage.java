package com.valnorel.android.msg.transaction;

import java.io.Serializable;

/**
 * A SIP MESSAGE received by an account (engine user id) from a peer.
 */
public class SipMessage implements Serializable {

    public long userId;
    public long contactId;
    public String contactPhone;
    public String contactName;
    public String body;
}

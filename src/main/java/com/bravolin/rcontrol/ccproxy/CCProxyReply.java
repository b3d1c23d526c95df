/*
 * Pairing outcome: a success flag plus a message, named after the reply's keys.
 */
package com.bravolin.rcontrol.ccproxy;

import com.google.gson.annotations.SerializedName;

public class CCProxyReply {
    @SerializedName("msg")
    public String msg;
    @SerializedName("success")
    public boolean success;
}

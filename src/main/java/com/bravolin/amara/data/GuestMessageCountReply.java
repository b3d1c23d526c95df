/*
 * Reports how many mails and pending items a room's account has. Status defaults to ERR, so a
 * reply without a status key reads as an error.
 */
package com.bravolin.amara.data;

import com.google.gson.annotations.SerializedName;

public class GuestMessageCountReply {

    @SerializedName(value="status", alternate ={"Status"})
    public String   status = "ERR";
    @SerializedName(value="room", alternate ={"Room"})
    public String   room;
    @SerializedName(value="account", alternate ={"Account"})
    public String   account;
    public int numMails;
    public int numPending;
}

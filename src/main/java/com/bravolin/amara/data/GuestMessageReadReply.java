/*
 * Acknowledges reading one guest message, named by id, for a room and account; status stays ERR
 * unless the reply supplies one.
 */
package com.bravolin.amara.data;

import com.google.gson.annotations.SerializedName;

public class GuestMessageReadReply {
    @SerializedName(value="room", alternate ={"Room"})
    public String   room;
    @SerializedName(value="account", alternate ={"Account"})
    public String   account;
    @SerializedName(value="status", alternate ={"Status"})
    public String   status = "ERR";
    public String id;
}

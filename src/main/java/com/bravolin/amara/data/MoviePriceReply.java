/*
 * Answers a price query for a room and account. Channel, type, TV, order number, price value and
 * bundled channels all arrive as strings, and status stays ERR unless the reply provides one.
 */
package com.bravolin.amara.data;

import com.google.gson.annotations.SerializedName;

public class MoviePriceReply {

    @SerializedName(value="status", alternate ={"Status"})
    public String   status = "ERR";
    @SerializedName(value="room", alternate ={"Room"})
    public String   room;
    @SerializedName(value="account", alternate ={"Account"})
    public String   account;
    @SerializedName(value="channel", alternate ={"Channel"})
    public String   channel;
    @SerializedName(value="type", alternate ={"Type"})
    public String   type;
    /**
     * The alternate key is the fully capitalised TV, so a key spelled Tv matches neither name.
     */
    @SerializedName(value="tv", alternate ={"TV"})
    public String   tv;
    @SerializedName(value="orderno", alternate ={"OrderNo"})
    public String   orderno;
    @SerializedName(value="value", alternate ={"Value"})
    public String   value;
    @SerializedName(value="bundledChannels", alternate ={"BundledChannels"})
    public String   bundledChannels;
}

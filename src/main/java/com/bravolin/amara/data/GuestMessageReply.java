/*
 * Carries a room account's guest messages as a list of MailItems, each with ids, separate date and
 * time parts, a combined date-time string and text. Status defaults to ERR when the reply leaves
 * it out.
 */
package com.bravolin.amara.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GuestMessageReply {

    @SerializedName(value="status", alternate ={"Status"})
    public String   status = "ERR";
    @SerializedName(value="room", alternate ={"Room"})
    public String   room;
    @SerializedName(value="account", alternate ={"Account"})
    public String   account;
    @SerializedName(value="mailItems", alternate ={"MailItems"})
    public ArrayList<MailItems>               mailItems = new ArrayList<MailItems>();

    public static class MailItems {
        @SerializedName(value="id", alternate ={"Id"})
        public String   id;
        @SerializedName(value="msgId", alternate ={"MsgId"})
        public String   msgId;
        @SerializedName(value="mdate", alternate ={"MDate"})
        public String   mdate;
        @SerializedName(value="mtime", alternate ={"MTime"})
        public String   mtime;
        @SerializedName(value="mdateTime", alternate ={"MDateTime"})
        public String   mdateTime;
        @SerializedName(value="mtext", alternate ={"MText"})
        public String   mtext;

        /**
         * These two flags have no SerializedName, so they bind only to the exact keys isNew and
         * isReadOnly and stay false when absent.
         */
        public boolean isNew;
        public boolean isReadOnly;
    }

}

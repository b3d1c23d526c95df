/*
 * Holds a channel list reply for one room. It has a status string and a nested ProgramList whose
 * program entries each carry an order number, identifiers, a name, media and a language. Gson
 * accepts each annotated key in lowercase or capitalised form.
 */
package com.bravolin.amara.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ChannelsReply {

    @SerializedName(value="room", alternate ={"Room"})
    public String   room;
    @SerializedName(value="status", alternate ={"Status"})
    public String   status;
    @SerializedName(value="programList", alternate ={"ProgramList"})
    public ProgramList programList;

    public class ProgramList {
        @SerializedName(value="program", alternate ={"Program"})
        public ArrayList<Program> program;
    }

    public class Program {
        /**
         * These fields have no SerializedName, so each binds only to a JSON key spelled exactly
         * like the field.
         */
        public String orderno;
        public String cloudid;
        public String guid;
        public String customId;
        public String name;
        public String media;
        public String language;
    }

}

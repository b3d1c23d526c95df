/*
 * Wraps a status string and a list of EPGReply entries, so one reply carries guide data for
 * several programs.
 */
package com.bravolin.amara.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EPGallReply {

    @SerializedName(value="status", alternate ={"Status"})
    public String Status;
    @SerializedName(value="program", alternate ={"Program"})
    public List<EPGReply> Program;

}

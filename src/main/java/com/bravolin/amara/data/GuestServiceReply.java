/*
 * Describes one guest service that can be ordered or is for information only, with title,
 * description, icon, creation time, order and messaging flags, and business hours for each
 * weekday.
 */
package com.bravolin.amara.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GuestServiceReply {
    /**
     * Unlike the other replies, these keys have no capitalised alternates, so the JSON must use
     * exactly these spellings.
     */
    @SerializedName("id")
    public int id;
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    @SerializedName("icon")
    public String icon;
    @SerializedName("createdAt")
    public String createdAt;
    @SerializedName("ordered")
    public boolean ordered;
    @SerializedName("infoOnly")
    public boolean infoOnly;
    @SerializedName("allowGuestMessage")
    public boolean allowGuestMessage;
    @SerializedName("businessHours")
    public List<AccessTimes> businessHours;

    public static class AccessTimes {
        /**
         * dayOfWeek is a plain int and from and until are strings, so their numbering and time
         * format come through from the JSON unchanged.
         */
        @SerializedName("dayOfWeek")
        public int dayOfWeek;
        @SerializedName("from")
        public String from;
        @SerializedName("until")
        public String until;
        @SerializedName("active")
        public boolean active;
    }

}

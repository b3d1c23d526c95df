/*
 * Models a guest's bill for a room and account. It has status and progress strings, the total and
 * tax total, and a list of BillItems rows, each with amount, date, text and tax breakdown.
 */
package com.bravolin.amara.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GuestBillReply {

    @SerializedName(value="room", alternate ={"Room"})
    public String   room;
    @SerializedName(value="account", alternate ={"Account"})
    public String   account;
    @SerializedName(value="status", alternate ={"Status"})
    public String   status;
    @SerializedName(value="progress", alternate ={"Progress"})
    public String   progress;
    /**
     * Amounts arrive and stay as strings, so any sum or numeric formatting needs the caller to
     * parse them first.
     */
    @SerializedName(value="totalAmount", alternate ={"TotalAmount"})
    public String totalAmount;
    @SerializedName(value="taxTotalAmount", alternate ={"TaxTotalAmount"})
    public String taxTotalAmount;
    @SerializedName(value="billItems", alternate ={"BillItems"})
    public ArrayList<BillItems>               billItems = new ArrayList<BillItems>();

    public static class BillItems {
        /**
         * These alternate keys capitalise two letters, as in BAmount, so a key spelled Bamount
         * matches neither name.
         */
        @SerializedName(value="bamount", alternate ={"BAmount"})
        public String bamount;
        @SerializedName(value="bdate", alternate ={"BDate"})
        public String bdate;
        @SerializedName(value="btext", alternate ={"BText"})
        public String btext;
        @SerializedName(value="taxAmount", alternate ={"TaxAmount"})
        public String taxAmount;
        @SerializedName(value="taxPercent", alternate ={"TaxPercent"})
        public String taxPercent;
        @SerializedName(value="netAmount", alternate ={"NetAmount"})
        public String netAmount;
    }
}

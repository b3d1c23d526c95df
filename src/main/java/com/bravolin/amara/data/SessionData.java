/*
 * Session details returned at login: token, hash id, pairing URL, security code, room number, a
 * services value, branding, TV list and movie status.
 */
package com.bravolin.amara.data;

import com.google.gson.annotations.SerializedName;

public class SessionData {
    @SerializedName(value="token", alternate ={"Token"})
    public String token;
    /**
     * hashId and ccpairingUrl have no alternate spelling, unlike the other keys here.
     */
    @SerializedName("hashId")
    public String hashId;
    @SerializedName("ccpairingUrl")
    public String ccpairingUrl;
    @SerializedName(value="securityCode", alternate ={"SecurityCode"})
    public String securityCode;
    @SerializedName(value="roomNumber", alternate ={"RoomNumber"})
    public String roomNumber;
    /**
     * Declared as a boxed Integer, so it stays null when the key is absent instead of defaulting
     * to zero.
     */
    @SerializedName(value="services", alternate ={"Services"})
    public Integer services;
    @SerializedName(value="branding", alternate ={"Branding"})
    public String branding;
    @SerializedName(value="tvList", alternate ={"TVList"})
    public String tvList;
    @SerializedName(value="movieStatus", alternate ={"MovieStatus"})
    public String movieStatus;
}

/*
 * Result of a login: a code and text, the hotel's GeoHotel record, and SessionData with the
 * session's token and settings.
 */
package com.bravolin.amara.data;

import com.google.gson.annotations.SerializedName;

public class LoginResult {
    public String resultCode;
    public String resultText;

    @SerializedName(value="geoHotel", alternate ={"GeoHotel"})
    public GeoHotel geoHotel;
    @SerializedName(value="sessionData", alternate ={"SessionData"})
    public SessionData  sessionData;
}

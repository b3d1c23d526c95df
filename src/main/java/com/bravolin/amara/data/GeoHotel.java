/*
 * Describes a hotel's location and identity: coordinates as lon and lat, which bind only under
 * those exact keys, plus ident, address and hotel name.
 */
package com.bravolin.amara.data;

import com.google.gson.annotations.SerializedName;

public class GeoHotel {

    public double lon;
    public double lat;

    @SerializedName(value="ident", alternate ={"Ident"})
    public String   ident;
    @SerializedName(value="address", alternate ={"Address"})
    public String   address;
    @SerializedName(value="hotelname", alternate ={"Hotelname"})
    public String   hotelname;

}

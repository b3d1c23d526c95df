/*
 * Hands out the AmaraAPI returned by AmaraAPI.getInstance, called with this class's fixed service
 * key.
 */
package com.bravolin.rcontrol;

import com.bravolin.amara.AmaraAPI;

public class Amara {
    private final static String SERVICE_KEY = "YOUR_SERVICE_KEY";

    public static AmaraAPI API() { return AmaraAPI.getInstance(SERVICE_KEY); }
}

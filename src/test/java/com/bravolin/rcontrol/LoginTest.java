package com.bravolin.rcontrol;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LoginTest extends AppTest {

    @Test
    public void scannedUrlLogsInToHome() throws Exception {
        login("https://m.vendor.example/?guest-101&tv=101-B");
        assertEquals("101", Amara.API().getRoomNo());
        assertEquals("101", roomState().get("room").getAsString());
    }
}

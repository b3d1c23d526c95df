/*
 * Checks that a plain MAIN launch with no stored token lands on the login screen with the
 * navigation drawer locked shut.
 */
package com.bravolin.rcontrol;

import android.content.Intent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AppStartTest extends AppTest {

    @Test
    public void startWithoutTokenShowsLoginWithDrawerLocked() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(R.id.nav_login, destination());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
    }
}

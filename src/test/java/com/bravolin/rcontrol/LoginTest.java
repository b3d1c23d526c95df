/*
 * Covers the app's login paths: from a scanned URL, from a token stored in SharedPreferences on
 * start and on resume, and the failures that close the app or leave the login screen locked. prefs
 * opens the file where the app keeps its session token under sp_key, so a test can seed that token
 * or check that it is gone. Replies arrive off the main thread, so tests wait on the login view
 * model, the navigation destination or the repository's loading flag.
 */
package com.bravolin.rcontrol;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Menu;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bravolin.rcontrol.ui.login.LoginViewModel;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {

    /**
     * The file name and the sp_key key are where the session token is found after the activity is
     * destroyed.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.bravolin.rcontrol", Context.MODE_PRIVATE);
    }

    /**
     * Scoped to the activity, so this is the same instance that login in AppTest waits on.
     */
    private LoginViewModel loginViewModel() {
        return new ViewModelProvider(controller.get()).get(LoginViewModel.class);
    }

    /**
     * The fragment currently shown in the nav host, which is the login screen right after start.
     */
    private Fragment currentFragment() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void scannedUrlLogsInToHomeWithTheRoomsDrawer() throws Exception {
        MainActivity activity = login("https://m.vendor.example/?guest-102&tv=102");
        // The server now ties this session to room 102.
        assertEquals("102", roomState().get("room").getAsString());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Mask 0x47: TV, movies and messages stay; bill, Chromecast and guest services go.
        assertTrue(menu.findItem(R.id.nav_tvprogram).isVisible());
        assertTrue(menu.findItem(R.id.nav_movies).isVisible());
        assertTrue(menu.findItem(R.id.nav_message).isVisible());
        assertFalse(menu.findItem(R.id.nav_viewbill).isVisible());
        assertFalse(menu.findItem(R.id.nav_pair_ccast).isVisible());
        assertFalse(menu.findItem(R.id.nav_guestservice).isVisible());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // After a login the drawer can be opened.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void sessionWithoutRemoteControlClosesTheApp() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.vendor.example/?guest-103")));
        // The test passes as soon as the activity is finishing. No login screen is awaited.
        waitFor(activity::isFinishing);
    }

    @Test
    public void unknownTokenStaysOnLockedLoginAndDropsStoredToken() throws Exception {
        // A stale token is stored before the start. The URL's unknown token guest-999 is refused,
        // and the repository's last token becomes null.
        prefs().edit().putString("sp_key", "sess-stale").commit();
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.vendor.example/?guest-999")));
        waitFor(() -> DataRepository.getInstance(null).getLastToken() == null
                && !DataRepository.getInstance(null).getIsLoading().getValue());
        assertEquals(R.id.nav_login, destination());
        assertEquals(Boolean.FALSE, loginViewModel().getAuthenticated().getValue());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // The key is checked after the activity has been destroyed, so it is also absent once the
        // activity has ended.
        controller.pause().stop().destroy();
        assertFalse(prefs().contains("sp_key"));
    }

    @Test
    public void urlRules() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        LoginViewModel model = loginViewModel();
        // The parameter without a key is the token, wherever it stands; tv= goes to the extras.
        model.setScannedUrl("https://m.vendor.example/?tv=101-B&guest-101");
        // The login runs asynchronously, so the test waits until the TV from the extras is set.
        waitFor(() -> "101-B".equals(Amara.API().getTvNo()));
        // Without "?" there is no token: no login, and the stored token is dropped.
        model.setScannedUrl("https://m.vendor.example/guest-101");
        // These checks run right after setScannedUrl with no wait, so the refusal and the dropped
        // token happen at once.
        assertEquals(Boolean.FALSE, model.getAuthenticated().getValue());
        assertNull(DataRepository.getInstance(null).getLastToken());
        // A keyed parameter is no token.
        model.setScannedUrl("https://m.vendor.example/?token=guest-101");
        assertEquals(Boolean.FALSE, model.getAuthenticated().getValue());
    }

    @Test
    public void storedSessionLogsInAgainOnStartAndResume() throws Exception {
        login("https://m.vendor.example/?guest-101");
        String session = DataRepository.getInstance(null).getLastToken();
        controller.pause().stop().destroy();
        // After destroy, the session token from the login is stored under sp_key.
        assertEquals(session, prefs().getString("sp_key", null));

        // A MAIN intent without a URL logs in again with the stored token.
        start(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> Boolean.TRUE.equals(loginViewModel().getAuthenticated().getValue()) && destination() == R.id.nav_home);
        assertEquals("101", Amara.API().getRoomNo());

        // The stand-in forgets the session: the login on the next resume is refused and drops it.
        cloud.reset();
        // Pausing and resuming triggers another login with the stored token. The server refuses
        // it, so the repository clears its token.
        controller.pause().resume();
        waitFor(() -> DataRepository.getInstance(null).getLastToken() == null);
    }

    @Test
    public void qrScreenErrorBranchesShowTheirText() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        TextView result = controller.get().findViewById(R.id.txtResult);
        // Robolectric has no Google Play services.
        assertEquals(controller.get().getString(R.string.noGooglePlayServices), result.getText().toString());
        assertEquals(Boolean.TRUE, loginViewModel().getScanError().getValue());

        // The flag is reset before each branch so that every assertion sees only that branch's
        // error.
        loginViewModel().setScanError(false);
        Fragment login = currentFragment();
        // A denied camera permission on its own sets the scan error.
        login.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Boolean.TRUE, loginViewModel().getScanError().getValue());

        // A granted camera finds no barcode detector here.
        loginViewModel().setScanError(false);
        login.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(controller.get().getString(R.string.noBarcodeDetector), result.getText().toString());
        assertEquals(Boolean.TRUE, loginViewModel().getScanError().getValue());
    }

    @Test
    public void logoutClearsTheTokenAndClosesTheApp() throws Exception {
        MainActivity activity = login("https://m.vendor.example/?guest-101");
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Logging out from the drawer finishes the activity and removes the stored token, so the
        // next start lands on login again.
        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        waitFor(activity::isFinishing);
        controller.pause().stop().destroy();
        assertFalse(prefs().contains("sp_key"));
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(R.id.nav_login, destination());
    }
}

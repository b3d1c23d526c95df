/*
 * Sets up the app's navigation shell (toolbar, drawer and navigation controller) and uses the
 * login view model's session data to decide which drawer entries stay visible. The stored token
 * moves in a cycle. It is read from SharedPreferences into DataRepository during creation, used
 * for a fresh login on every resume, and written back on destroy. Launch extras (first creation
 * only) and any opened URI are handed to the view model. The activity also registers the
 * notification channel used by HotelMessageService and, as a DrawerLocker, lets fragments lock the
 * drawer.
 */
package com.bravolin.rcontrol;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.bravolin.amara.AmaraInterface;
import com.bravolin.amara.data.GeoHotel;
import com.bravolin.amara.data.SessionData;
import com.bravolin.rcontrol.ui.DrawerLocker;
import com.bravolin.rcontrol.ui.login.LoginViewModel;
import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity implements DrawerLocker {

    private static final String TAG = "MainActivity";

    private AppBarConfiguration mAppBarConfiguration;

    private DrawerLayout drawer;

    private NavigationView navigationView;
    private LoginViewModel loginViewModel;
    private DataRepository dataRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the inflated views
        // use the no-action-bar style; the toolbar then takes the action bar's place.
        setTheme(R.style.AppTheme_NoActionBar);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Creating a channel again with an existing ID on later launches leaves its importance as
        // the system already has it.
        createNotificationChannel();

        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_tvprogram, R.id.nav_movies,
                R.id.nav_viewbill, R.id.nav_message, R.id.nav_about,
                R.id.nav_logout, R.id.nav_guestservice
        )
                .setDrawerLayout(drawer)
                .build();

        // Needs the layout set above, because the nav host fragment is looked up in it.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        // The token is placed in the repository here, before onResume, which reads it from the
        // repository rather than from preferences.
        dataRepository = DataRepository.getInstance(getApplication());
        dataRepository.setLastToken(getStoredToken());

        loginViewModel = new ViewModelProvider(this).get(LoginViewModel.class);
        // The observer fires on every new session value. Items are only ever hidden here, never
        // shown again, so an entry stays hidden for the rest of this activity's life.
        loginViewModel.getSessionData().observe(this, new Observer<SessionData>() {
            @Override
            public void onChanged(@Nullable SessionData sessionData) {
                if (sessionData != null)
                    DisableUnsupportedMenuItems(sessionData.services);
            }
        });


        loginViewModel.getGeoHotel().observe(this, new Observer<GeoHotel>() {
            @Override
            public void onChanged(@Nullable GeoHotel value) {
            }
        });

        // A null bundle means a fresh start rather than a recreation, so launch extras reach the
        // view model only once; the extras themselves may be null.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                loginViewModel.setExtras(extras);
            }
        }

        // deep link: pass the opened URI on to the view model
        Intent intent = getIntent();
        // Unlike the extras, this runs on every creation, so the same URI is handed over again if
        // the activity is recreated.
        Uri data = intent.getData();
        if (data != null) {
            loginViewModel.setScannedUrl(data.toString());
        }
    }

    /**
     * Each check needs every bit of its flag set in the services mask. For example, a mask holding
     * only the AMARA_RC and AMARA_TV bits hides the movies, bill, message, Chromecast and guest
     * service entries. finish() only schedules the close, so the checks below it still run.
     */
    private void DisableUnsupportedMenuItems(int services) {
        Log.d(TAG, "sessionData.services="+services);
        Menu nav_Menu = navigationView.getMenu();
        if ((services & AmaraInterface.AMARA_RC) != AmaraInterface.AMARA_RC) {
            finish();
        }
        if ((services & AmaraInterface.AMARA_TV) != AmaraInterface.AMARA_TV) {
            Log.v(TAG, "sessionData remove TV ");
            nav_Menu.findItem(R.id.nav_tvprogram).setVisible(false);
        }
        if ((services & AmaraInterface.AMARA_MOVIES) != AmaraInterface.AMARA_MOVIES) {
            Log.v(TAG, "sessionData remove NOVIES");
            nav_Menu.findItem(R.id.nav_movies).setVisible(false);
        }
        if ((services & AmaraInterface.AMARA_VIEWBILL) != AmaraInterface.AMARA_VIEWBILL) {
            Log.v(TAG, "sessionData remove VIEWBILL");
            nav_Menu.findItem(R.id.nav_viewbill).setVisible(false);
        }
        if ((services & AmaraInterface.AMARA_MESSAGES) != AmaraInterface.AMARA_MESSAGES) {
            Log.v(TAG, "sessionData remove MESSAGE");
            nav_Menu.findItem(R.id.nav_message).setVisible(false);
        }
        if ((services & AmaraInterface.AMARA_CC) != AmaraInterface.AMARA_CC) {
            Log.v(TAG, "sessionData remove Chromecast");
            nav_Menu.findItem(R.id.nav_pair_ccast).setVisible(false);
        }
        if ((services & AmaraInterface.GSERVICE) != AmaraInterface.GSERVICE) {
            Log.v(TAG, "sessionData remove Guestservices");
            nav_Menu.findItem(R.id.nav_guestservice).setVisible(false);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Writing the repository's current token back means a null token removes the key, so a
        // cleared login is not restored on the next launch.
        setStoredToken(dataRepository.getLastToken());
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        // Runs on the first start too, right after onCreate, so a stored token triggers a login on
        // launch and again each time the activity returns to the foreground.
        String storedToken = dataRepository.getLastToken();
        if (storedToken!=null) {
            Log.d(TAG, "onResume -> re-login");
            loginViewModel.login(storedToken);
        }
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // At the top-level destinations listed in onCreate, navigateUp opens the drawer or returns
        // false; in the false case the default handling runs.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    private String getStoredToken() {
        Log.d(TAG, "getStoredToken");
        SharedPreferences prefs = getSharedPreferences(DataRepository.SHARED_PREF_TAG, MODE_PRIVATE);
        // A missing key yields null, the same value onResume treats as "no login".
        if (prefs.contains(DataRepository.SP_KEY)) {
            Log.d(TAG, "stored token found");
            return prefs.getString(DataRepository.SP_KEY, null);
        }  else {
            Log.d(TAG, "no key sp_key");
            return null;
        }
    }

    private void setStoredToken(String token) {
        Log.d(TAG, "setStoredToken " + (token == null ? "null" : "<token>"));
        SharedPreferences prefs = getSharedPreferences(DataRepository.SHARED_PREF_TAG, MODE_PRIVATE);
        if (token == null)
            prefs.edit().remove(DataRepository.SP_KEY).apply();
        else
            prefs.edit().putString(DataRepository.SP_KEY, token).apply();
    }

    @Override
    public void setDrawerLocked(boolean shouldLock) {
        Log.d(TAG, "setDrawerLocked " + shouldLock);
        if (shouldLock) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Uses HotelMessageService's channel ID so its notifications land in this channel;
            // high importance lets them appear as heads-up alerts.
            NotificationChannel channel = new NotificationChannel(HotelMessageService.CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}

package com.bravolin.rcontrol;

import android.content.Intent;
import android.os.Looper;

import android.net.Uri;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.bravolin.amara.callback.AsyncCallback;
import com.bravolin.amara.data.RequestReply;
import com.bravolin.rcontrol.ui.login.LoginViewModel;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import hotelcloud.HotelCloud;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, with the singletons that outlive a test in one Robolectric
 * sandbox set back first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** One stand-in for the whole run: the app reads its URLs once. */
    protected static HotelCloud cloud;
    /** The stand-in's data, copied afresh for each test, so that a test may change a file. */
    protected static Path data;
    protected ActivityController<MainActivity> controller;

    @Before
    public void resetApp() throws Exception {
        if (data == null) data = Files.createTempDirectory("hotel");
        Path from = Paths.get("stubs/cloud/data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(to);
                else Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (cloud == null) {
            cloud = new HotelCloud(0, data.toFile());
            cloud.start();
            System.setProperty("amara.b2b", cloud.b2bUrl());
            System.setProperty("amara.logos", cloud.logoUrl());
        } else {
            cloud.reset();
        }
        for (Class<?> c : new Class<?>[]{DataRepository.class, com.bravolin.amara.AmaraAPI.class,
                com.bravolin.rcontrol.ccproxy.CCProxyAPI.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.bravolin.rcontrol.firebaseinitprovider");
    }

    protected MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Starts the app with a scanned login URL and waits until the home screen is up. */
    protected MainActivity login(String url) throws InterruptedException {
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        LoginViewModel model = new ViewModelProvider(activity).get(LoginViewModel.class);
        waitFor(() -> Boolean.TRUE.equals(model.getAuthenticated().getValue()) && destination() == R.id.nav_home);
        return activity;
    }

    /** Taps a drawer item and waits until the app has had its replies. */
    protected void openDrawerItem(int id) throws InterruptedException {
        NavigationView drawer = controller.get().findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(id, 0);
        waitFor(() -> destination() == id && !DataRepository.getInstance(null).getIsLoading().getValue());
    }

    /** What the stand-in knows of the session's room (TVs, push tokens, pairings, orders), through the app's isLoggedIn. */
    protected JsonObject roomState() throws InterruptedException {
        RequestReply[] reply = new RequestReply[1];
        Amara.API().isLoggedIn(new AsyncCallback() {
            @Override
            public void onPostSuccess(RequestReply r) {
                reply[0] = r;
            }
        });
        waitFor(() -> reply[0] != null);
        return JsonParser.parseString(reply[0].reply).getAsJsonObject();
    }

    protected int destination() {
        return Navigation.findNavController(controller.get(), R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /** Runs the main looper until the condition holds, while the replies arrive on OkHttp's threads. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }
}

package robohost;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolin.rcontrol.DataRepository;
import com.bravolin.rcontrol.MainActivity;
import com.bravolin.rcontrol.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import hotelcloud.HotelCloud;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, standing in for the phone: starts the stand-in hotel cloud, points the app at it and
 * launches MainActivity under Robolectric as Android would, with the scanned login URL of
 * -Dscan=... if given; after login it opens the drawer item of -Dopen=nav_... if given. Then it
 * prints what the screen shows and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    // The HTTP client's request lines would hide what the screen shows.
    private static final Logger OKHTTP_LOG = Logger.getLogger("okhttp3.OkHttpClient");

    @Test
    public void start() throws Exception {
        OKHTTP_LOG.setLevel(Level.WARNING);
        HotelCloud cloud = new HotelCloud(0);
        cloud.start();
        System.setProperty("amara.b2b", cloud.b2bUrl());
        System.setProperty("amara.logos", cloud.logoUrl());
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.bravolin.rcontrol.firebaseinitprovider");

        String scan = System.getProperty("scan", "");
        Intent intent = scan.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(scan));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        runUntilAnswered();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        String open = System.getProperty("open", "");
        if (!open.isEmpty() && !activity.isFinishing()) {
            drawer.getMenu().performIdentifierAction(activity.getResources().getIdentifier(open, "id", activity.getPackageName()), 0);
            runUntilAnswered();
        }

        if (activity.isFinishing()) {
            System.out.println("The app has closed.");
        } else {
            System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
            printTexts(activity.findViewById(R.id.nav_host_fragment));
            System.out.print("Drawer:");
            Menu menu = drawer.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) System.out.print(" [" + menu.getItem(i).getTitle() + "]");
            }
            System.out.println();
            View window = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/screen.png");
        }
        cloud.stop();
    }

    /** Runs the main looper, with its clock, until the app has been waiting for nothing for a while. */
    private void runUntilAnswered() throws InterruptedException {
        DataRepository repository = DataRepository.getInstance(null);
        for (int ms = 0; ms < 20000; ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (ms >= 3000 && !repository.getIsLoading().getValue()) return;
            Thread.sleep(50);
        }
    }

    private void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

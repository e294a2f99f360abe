package au.com.elrebex.myfoodlink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ShopApi;

/**
 * The host's part, for the tests and the start: one shop API stand-in per JVM serving DATA, with
 * NetworkManager pointed at it before it loads, and activities started as Android starts them.
 */
final class Host {

    static final Path DATA;
    static HttpServer server;

    static {
        try {
            DATA = Files.createTempFile("shops", ".json");
            sample();
            server = ShopApi.start(0, DATA);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("shop.endpoint", "http://localhost:" + server.getAddress().getPort() + "/v1/");
    }

    private Host() {
    }

    static void config(String json) throws IOException {
        Files.writeString(DATA, json);
    }

    /** Serves the sample data file, stubs/shops.json. */
    static void sample() throws IOException {
        config(Files.readString(Path.of("stubs/shops.json")));
    }

    /** The app's preferences file named packageName + suffix, as the activities name theirs. */
    static SharedPreferences prefs(String suffix) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName() + suffix, Context.MODE_PRIVATE);
    }

    /** Starts the launch intent of the app's package, as a launcher does. */
    static ActivityController<? extends Activity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    static ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, where replies arrive, until done holds; fails after ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("no reply in time");
            Thread.sleep(20);
        }
    }

    /** Calls a page's "Android" object on a thread of its own, as a WebView does, then runs the main looper. */
    static void fromPage(Runnable call) throws InterruptedException {
        Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        bridge.start();
        bridge.join();
        if (thrown[0] != null) throw new AssertionError(thrown[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives a request that should not be sent time to arrive, then runs what it brought. */
    static void settle() throws InterruptedException {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

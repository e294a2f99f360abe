package au.com.elrebex.myfoodlink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: the host launches the app against the shop API stand-in, serving
 * stubs/shops.json or the file named by -Dshops, and prints what the screen holds once the replies
 * are in. Not part of the test suite (surefire's default includes don't match its name).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Host.config(Files.readString(Path.of(System.getProperty("shops", "stubs/shops.json"))));
        Activity screen = Host.launch().get();
        ListView list = screen.findViewById(R.id.store_list_view);
        WebView picker = screen.findViewById(R.id.webview);
        Host.await(() -> list.getVisibility() == View.VISIBLE || picker.getVisibility() == View.VISIBLE
                || shadowOf(screen).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        show(screen, picker);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  shop: " + list.getItemAtPosition(i));
        }
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            Activity shop = Host.start(next).get();
            WebView page = shop.findViewById(R.id.webview);
            Host.await(() -> shadowOf(page).getLastLoadedUrl() != null || ShadowToast.getLatestToast() != null);
            show(shop, page);
        }
    }

    private static void show(Activity activity, WebView web) {
        System.out.println(activity.getClass().getSimpleName() + ": " + activity.getTitle());
        if (web.getVisibility() == View.VISIBLE && shadowOf(web).getLastLoadedUrl() != null) {
            System.out.println("  page: " + shadowOf(web).getLastLoadedUrl());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}

/*
 * Robolectric tests of StoreList, the activity the app's launch intent starts, run against Host's
 * ShopApi server. Depending on the config reply and the saved preferences, it shows a native list
 * of shops or a web picker page, or it starts StoreActivity at once for a single or saved shop.
 * Errors show a toast. Tests steer it by writing the data file through Host.config, seeding the
 * selected-store preferences or stopping the server. They then read the intents StoreList records
 * rather than starting them.
 */
package au.com.elrebex.myfoodlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ShopApi;

@RunWith(RobolectricTestRunner.class)
public class StoreListTest {

    /**
     * The shadow WebView records loads without fetching them, so nothing needs to serve this
     * address; link tests compare targets with its scheme, host and port.
     */
    static final String PICKER = "http://localhost:9/picker/";
    /**
     * A web_shop_chooser_url makes StoreList show this page in its WebView. The shops a and b are
     * the ids the picker's calls must match.
     */
    static final String PICKER_CONFIG = "{\"web_shop_chooser_url\":\"" + PICKER + "\",\"shops\":["
            + "{\"id\":\"a\",\"name\":\"Shop A\",\"theme\":{\"navigation_fg\":\"#111111\",\"navigation_bg\":\"#222222\"}},"
            + "{\"id\":\"b\",\"name\":\"Shop B\",\"theme\":{\"navigation_fg\":\"#333333\",\"navigation_bg\":\"#444444\"}}]}";

    @Before
    public void serveSample() throws Exception {
        Host.sample();
    }

    static SharedPreferences selectedStore() {
        return Host.prefs(StoreList.PREFS_SELECTED_STORE);
    }

    /** Launches the app with the web picker config and waits for the picker page to load. */
    static Activity picker() throws Exception {
        // Overwrites the shared data file, which the next test's @Before restores to the sample.
        Host.config(PICKER_CONFIG);
        Activity activity = Host.launch().get();
        WebView web = activity.findViewById(R.id.webview);
        // The picker URL is loaded after the config reply reaches the main looper.
        Host.await(() -> PICKER.equals(shadowOf(web).getLastLoadedUrl()));
        return activity;
    }

    @Test
    public void launchStartsApplicationAndStoreList() {
        Activity activity = Host.launch().get();
        assertTrue(activity instanceof StoreList);
        // Launching creates the FoodApplication, whose static resources are set by then.
        assertTrue(RuntimeEnvironment.getApplication() instanceof FoodApplication);
        assertNotNull(FoodApplication.getSResources());
    }

    @Test
    public void severalShopsShowNamesAndTappingOneOpensAndSavesIt() throws Exception {
        Activity activity = Host.launch().get();
        ListView list = activity.findViewById(R.id.store_list_view);
        Host.await(() -> list.getVisibility() == View.VISIBLE);
        // The sample file holds three shops, and each row shows a shop's name through ShopModel's
        // toString.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Hillside Market", list.getAdapter().getItem(1).toString());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), shop.getComponent().getClassName());
        // The tapped shop's id, title and theme colours travel as extras.
        assertEquals("hillside", shop.getStringExtra(StoreList.EXTRA_SHOP_ID));
        assertEquals("Hillside Market", shop.getStringExtra(StoreList.EXTRA_SHOP_TITLE));
        assertEquals("#FFFFFF", shop.getStringExtra(StoreList.EXTRA_SHOP_FG));
        assertEquals("#0D47A1", shop.getStringExtra(StoreList.EXTRA_SHOP_BG));
        // A tapped shop opens with the normal animation, while shops opened without a tap use
        // NO_ANIMATION.
        assertEquals(0, shop.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The choice is saved so a later launch can reopen it directly.
        assertEquals("hillside", selectedStore().getString(StoreList.PREFS_SELECTED_STORE_ID, null));
        assertEquals("#0D47A1", selectedStore().getString(StoreList.PREFS_SELECTED_STORE_BG, null));
    }

    @Test
    public void oneShopOpensAtOnceAndIsSaved() throws Exception {
        // With one shop there is nothing to choose, so it opens without a tap; its empty theme
        // object leaves both colours unset.
        Host.config("{\"shops\":[{\"id\":\"only\",\"name\":\"Only\",\"theme\":{}}]}");
        Activity activity = Host.launch().get();
        // peek leaves the intent in place for the next line to take.
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals("only", shop.getStringExtra(StoreList.EXTRA_SHOP_ID));
        assertTrue((shop.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertEquals("Only", selectedStore().getString(StoreList.PREFS_SELECTED_STORE_TITLE, null));
    }

    @Test
    public void webPickerOpensKnownShopsByIdAndPassesTheIntent() throws Exception {
        Activity list = picker();
        WebView web = list.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        StoreList.PickShop android = (StoreList.PickShop) shadowOf(web).getJavascriptInterface("Android");

        // showShop opens a known id without a chooser intent.
        android.showShop("b");
        Intent shop = shadowOf(list).getNextStartedActivity();
        assertEquals("b", shop.getStringExtra(StoreList.EXTRA_SHOP_ID));
        assertNull(shop.getStringExtra(StoreList.EXTRA_WEB_CHOOSER_INTENT));

        // showShopWithIntent adds the chooser intent and, like a tap, saves the selection.
        android.showShopWithIntent("a", "deals");
        shop = shadowOf(list).getNextStartedActivity();
        assertEquals("Shop A", shop.getStringExtra(StoreList.EXTRA_SHOP_TITLE));
        assertEquals("deals", shop.getStringExtra(StoreList.EXTRA_WEB_CHOOSER_INTENT));
        assertEquals("a", selectedStore().getString(StoreList.PREFS_SELECTED_STORE_ID, null));

        // Unknown ids, called from a background thread as a page would, start nothing. Each shows
        // a toast, and the count of two shows the earlier known ids showed none.
        Host.fromPage(() -> {
            android.showShop("zz");
            android.showShopWithIntent("zz", "deals");
        });
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("Could not match the shop to the available list!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void webPickerKeepsSameOriginLinksAndSendsOthersToCustomTab() throws Exception {
        Activity list = picker();
        WebView web = list.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A link with the picker's scheme, host and port stays in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:9/picker/more"));
        assertEquals("http://localhost:9/picker/more", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(list).getNextStartedActivity());

        // A #external fragment, another port or another scheme each send that exact URL to a
        // Custom Tab.
        for (String url : new String[] {"http://localhost:9/help#external", "http://localhost:8/", "https://localhost:9/"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            Intent tab = shadowOf(list).getNextStartedActivity();
            assertEquals(Uri.parse(url), tab.getData());
            assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        }
        // None of those replaced the page in the WebView.
        assertEquals("http://localhost:9/picker/more", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void badConfigReplyShowsError() throws Exception {
        // With the data file gone, ShopApi answers 500. The next @Before writes the sample back,
        // recreating the file.
        Files.delete(Host.DATA);
        Host.launch();
        Host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error loading stores! - bad response", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkFailureShowsError() throws Exception {
        // Stopping the server makes the config request fail at the network level.
        int port = Host.server.getAddress().getPort();
        Host.server.stop(0);
        try {
            Host.launch();
            Host.await(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Error loading stores!", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarts on the same port because the endpoint property, set when Host loaded, names
            // that port.
            Host.server = ShopApi.start(port, Host.DATA);
        }
    }

    @Test
    public void savedShopReopensWithoutConfigRequest() throws Exception {
        // With a saved selection the shop starts at once from the saved id and title.
        selectedStore().edit().putString(StoreList.PREFS_SELECTED_STORE_ID, "corner")
                .putString(StoreList.PREFS_SELECTED_STORE_TITLE, "Corner Store").commit();
        Activity activity = Host.launch().get();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals("corner", shop.getStringExtra(StoreList.EXTRA_SHOP_ID));
        assertEquals("Corner Store", shop.getStringExtra(StoreList.EXTRA_SHOP_TITLE));
        assertTrue((shop.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        // settle() leaves time for a config request that should not be made; the list staying GONE
        // shows no reply was applied.
        Host.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.store_list_view).getVisibility());
    }

    @Test
    public void settingsOpensPortalInBrowser() {
        Activity activity = Host.launch().get();
        // The settings menu item opens the portal site in a browser view.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("www.grocer-portal.example", browser.getData().getHost());
    }
}

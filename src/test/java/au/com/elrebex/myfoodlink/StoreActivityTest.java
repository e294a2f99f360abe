/*
 * Robolectric tests of StoreActivity, run against the ShopApi server that Host serves from a data
 * file. Most tests call open(). It launches StoreList, waits for the config reply to fill the
 * list, taps the first row and starts the intent StoreList recorded. page() then waits until the
 * shop's WebView has loaded a session page. Session state lives in the preferences named by
 * StoreActivity's constants. Tests read it through storePrefs() and sessionID(), or seed it before
 * a launch to steer which path the activity takes.
 */
package au.com.elrebex.myfoodlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import okhttp3.FormBody;
import okhttp3.Headers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

    /**
     * Other tests, such as StoreListTest's, write other configs to Host's shared data file, so
     * each test here first serves the sample file again.
     */
    @Before
    public void serveSample() throws Exception {
        Host.sample();
    }

    static SharedPreferences storePrefs() {
        return Host.prefs(StoreActivity.PREFS_NAME);
    }

    /**
     * Returns null when no session id has been saved.
     */
    static String sessionID() {
        return storePrefs().getString(StoreActivity.PREFS_SESSION_ID, null);
    }

    /** Opens the first sample shop as a tap on StoreList's list does. */
    static ActivityController<? extends Activity> open() throws Exception {
        Activity list = Host.launch().get();
        ListView view = list.findViewById(R.id.store_list_view);
        // The config reply arrives on the main looper, so this waits for the list to become
        // visible before tapping a row.
        Host.await(() -> view.getVisibility() == View.VISIBLE);
        // Passing row 0's view to performItemClick runs the list's item-click listener as a tap
        // would. With the sample data that row is harbour, the shop the tests below expect.
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        // Robolectric only records the started intent, so the shop activity is built from it here.
        return Host.start(shadowOf(list).getNextStartedActivity());
    }

    /** The shop's WebView once a session page has loaded in it. */
    static WebView page(Activity shop) throws Exception {
        WebView web = shop.findViewById(R.id.webview);
        // The session page is loaded after the session request's reply arrives, so this polls the
        // main looper until the WebView records a load.
        Host.await(() -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    @Test
    public void openingShopCreatesSavesAndLoadsSession() throws Exception {
        Activity shop = open().get();
        WebView web = page(shop);
        String id = sessionID();
        assertTrue(shadowOf(web).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:\\d+/shops/harbour/\\?session=" + id));
        // The saved session URL is the reply's sign_in_url, not the page that was loaded.
        assertTrue(storePrefs().getString(StoreActivity.PREFS_SESSION_URL, null).endsWith("/shops/harbour/sign_in"));
        assertEquals("harbour", storePrefs().getString(StoreActivity.PREFS_STORE_ID, null));
        assertEquals("Harbour Grocer", shop.getTitle().toString());
        View bar = shop.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        // The action bar keeps its background in a private field, read here by reflection to check
        // the colour the activity applied from the shop's theme.
        assertEquals(0xFF1B5E20, ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor());
    }

    @Test
    public void chooserIntentIsAddedToSessionQuery() throws Exception {
        // The picker config lists shops a and b. ShopApi rereads its file on each request, so it
        // can create a session for a.
        Activity list = StoreListTest.picker();
        WebView picker = list.findViewById(R.id.webview);
        ((StoreList.PickShop) shadowOf(picker).getJavascriptInterface("Android")).showShopWithIntent("a", "deals");
        Activity shop = Host.start(shadowOf(list).getNextStartedActivity()).get();
        // The chooser intent passed through the picker's Android object ends up appended to the
        // session page's query.
        assertTrue(shadowOf(page(shop)).getLastLoadedUrl()
                .endsWith("/shops/a/?session=" + sessionID() + "&__web_shop_chooser_intent=deals"));
    }

    @Test
    public void apiRequestsCarryAppAuthorizationAndUserAgent() throws Exception {
        // Runs the config call synchronously and reads the headers OkHttp sent with it. ShopApi
        // would answer 401 without the SHOPFRONT app_id header.
        Headers sent = NetworkManager.getService(null).getConfig().execute().raw().request().headers();
        String appID = RuntimeEnvironment.getApplication().getString(R.string.app_id);
        assertEquals("SHOPFRONT app_id=\"" + appID + "\"", sent.get("Authorization"));
        assertEquals("(Shopfront App Android 4.0.3 (7))", sent.get("User-Agent"));
        // With a session id the header gains a session_id part, which ShopApi parses to look up a
        // live session.
        assertEquals("SHOPFRONT app_id=\"" + appID + "\", session_id=\"s1\"", NetworkManager.getAuthorizationHeader("s1"));
        // request() builds the call's request without sending it, which is enough to read the form
        // body; its first field is the push token.
        FormBody push = (FormBody) NetworkManager.getService(null).updatePushToken("harbour", "t1", "android").request().body();
        assertEquals("t1", push.value(0));
    }

    @Test
    public void savedSessionResumesWhileLiveAndIsReplacedWhenNot() throws Exception {
        Activity first = open().get();
        page(first);
        String id = sessionID();

        // Starting the same intent again while the saved session is still one ShopApi issued for
        // this shop reuses that id and loads the same page.
        Activity resumed = Host.start(first.getIntent()).get();
        assertTrue(shadowOf(page(resumed)).getLastLoadedUrl().endsWith("?session=" + id));
        assertEquals(id, sessionID());

        // ShopApi never issued this id and answers 401 for it, so a new session has to be made.
        // The test checks the saved id is neither the stale nor the first one.
        storePrefs().edit().putString(StoreActivity.PREFS_SESSION_ID, "expired").commit();
        Activity renewed = Host.start(first.getIntent()).get();
        String url = shadowOf(page(renewed)).getLastLoadedUrl();
        assertNotEquals("expired", sessionID());
        assertNotEquals(id, sessionID());
        assertTrue(url.endsWith("?session=" + sessionID()));

        // The saved session belongs to harbour, and ShopApi accepts a session only for the shop it
        // was created for; switching the shop id must still end on hillside's page.
        Intent other = new Intent(first.getIntent()).putExtra(StoreList.EXTRA_SHOP_ID, "hillside");
        Activity switched = Host.start(other).get();
        assertTrue(shadowOf(page(switched)).getLastLoadedUrl().endsWith("/shops/hillside/?session=" + sessionID()));
    }

    @Test
    public void failedSessionShowsErrorClearsPreferencesAndReturnsToList() throws Exception {
        // With a selected store saved, launching StoreList goes straight to the shop. The test
        // expects closed to be absent from the sample file, so ShopApi answers 404 to its session
        // request.
        StoreListTest.selectedStore().edit().putString(StoreList.PREFS_SELECTED_STORE_ID, "closed").commit();
        // Stale session values are seeded so the test can check that the failure wipes them too.
        storePrefs().edit().putString(StoreActivity.PREFS_SESSION_URL, "http://127.0.0.1/old")
                .putString(StoreActivity.PREFS_SESSION_ID, "expired").commit();
        Activity list = Host.launch().get();
        // StoreList only records the intent for the saved shop; starting it here runs the session
        // request that fails.
        Activity shop = Host.start(shadowOf(list).getNextStartedActivity()).get();
        Host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error loading store!", ShadowToast.getTextOfLatestToast());
        // Both the selected store and the session preferences end up empty, so a later launch
        // won't reopen the failing shop.
        assertTrue(StoreListTest.selectedStore().getAll().isEmpty());
        assertTrue(storePrefs().getAll().isEmpty());
        Intent back = shadowOf(shop).getNextStartedActivity();
        assertEquals(StoreList.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP returns to an existing StoreList instead of stacking a new one above the shop.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void linksRouteByHostAndScheme() throws Exception {
        Activity shop = open().get();
        WebView web = page(shop);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String page = shadowOf(web).getLastLoadedUrl();
        String own = page.substring(0, page.indexOf("/shops/")) + "/shops/harbour/cart";
        String port = page.substring(page.lastIndexOf(':'), page.indexOf("/shops/"));

        // A page on the session's own host and an https link to the API host both load in the
        // WebView carrying the session's Authorization header.
        for (String url : new String[] {own, "https://localhost/v1/help"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
            assertEquals(NetworkManager.getAuthorizationHeader(sessionID()),
                    shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        }
        // Another host, and the API host over plain http, also load in place but with no extra
        // headers.
        for (String url : new String[] {"https://recipes.example/", "http://localhost" + port + "/v1/help"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
            assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
        }
        // A non-web scheme, and a link marked with the #external fragment, open in a Custom Tab,
        // whose intent holds the support library's session extra.
        for (String url : new String[] {"mailto:help@recipes.example", "https://recipes.example/#external"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            assertTrue(shadowOf(shop).getNextStartedActivity().hasExtra("android.support.customtabs.extra.SESSION"));
        }
        // The app's own foodlink scheme is consumed: nothing starts and the WebView keeps the last
        // page loaded.
        assertTrue(client.shouldOverrideUrlLoading(web, "foodlink://done"));
        assertNull(shadowOf(shop).getNextStartedActivity());
        assertEquals("http://localhost" + port + "/v1/help", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageScriptCallsReachTheActivity() throws Exception {
        StoreActivity shop = (StoreActivity) open().get();
        WebView web = page(shop);
        // The activity itself is registered as the page's Android object.
        assertSame(shop, shadowOf(web).getJavascriptInterface("Android"));

        // fromPage calls from a background thread as a WebView does, and the title is checked
        // after the main looper has run.
        Host.fromPage(() -> shop.setTitleText("Cart"));
        assertEquals("Cart", shop.getTitle().toString());

        // Plain http targets start nothing through either navigation method.
        shop.navigateToExternalUrl("http://recipes.example/");
        shop.navigateToCustomTab("http://recipes.example/");
        assertNull(shadowOf(shop).getNextStartedActivity());
        // For https, navigateToExternalUrl opens a plain browser view and navigateToCustomTab
        // opens a Custom Tab.
        shop.navigateToExternalUrl("https://recipes.example/");
        Intent browser = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertFalse(browser.hasExtra("android.support.customtabs.extra.SESSION"));
        shop.navigateToCustomTab("https://recipes.example/");
        assertTrue(shadowOf(shop).getNextStartedActivity().hasExtra("android.support.customtabs.extra.SESSION"));

        // Script runs by being loaded as a javascript: URL.
        shop.callJavascript("cart.refresh()");
        assertEquals("javascript:cart.refresh()", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistoryAndRecreationRestoresWithoutNewSession() throws Exception {
        // The controller is kept so the same activity can be recreated as after a configuration
        // change.
        ActivityController<? extends Activity> controller = open();
        WebView web = page(controller.get());
        String id = sessionID();
        shadowOf(web).pushEntryToHistory("https://recipes.example/a");
        shadowOf(web).pushEntryToHistory("https://recipes.example/b");

        // settle() leaves time for any session request after recreation to arrive; the saved id
        // must stay the same.
        controller.recreate();
        Activity again = controller.get();
        WebView restored = again.findViewById(R.id.webview);
        Host.settle();
        // The restored view shows the last history entry instead of a fresh session page.
        assertEquals("https://recipes.example/b", shadowOf(restored).getLastLoadedUrl());
        assertEquals(id, sessionID());

        // The first back press steps the WebView back once instead of leaving, and the test
        // expects the second to finish the activity.
        again.onBackPressed();
        assertEquals(1, shadowOf(restored).getGoBackInvocations());
        assertFalse(again.isFinishing());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }
}

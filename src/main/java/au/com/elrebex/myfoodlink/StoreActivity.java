/*
 * Shows one shop in a WebView under a session that is either restored or newly created. onCreate
 * reads the shop id, title, colour and chooser value from the launching Intent. On a fresh start
 * it validates the stored session or creates a new one, and showStore then saves that session and
 * loads its page. A WebViewClient sends shop links with the Authorization header and hands non-web
 * or "#external" links to a Custom Tab. Page scripts call back through the "Android" JavaScript
 * bridge. Cookies are synced and flushed at lifecycle points so the web login survives restarts.
 */
package au.com.elrebex.myfoodlink;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import au.com.elrebex.myfoodlink.model.SessionModel;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StoreActivity extends AppCompatActivity {

    /**
     * Read from the launching Intent in onCreate.
     */
    String pushToken;

    /* *** Fields *** */
    private static final String TAG = "StoreActivity ";
    /**
     * Stays null until showStore succeeds. Until then, link handling sends no session id, and
     * isShopUrl can match only the API host.
     */
    private SessionModel session = null;
    private String storeID = null;
    /**
     * When set, showStore appends it to the session URL as a query parameter.
     */
    private String chooserIntent = null;
    private Context mContext;

    // Preferences info.
    public static final String PREFS_NAME = ".StorePreferences";
    public static final String PREFS_STORE_ID = "storeID";
    /**
     * Only the presence of this key matters: onCreate tries to validate the stored session only
     * when it exists.
     */
    static final String PREFS_SESSION_URL = "sessionURL";
    static final String PREFS_SESSION_ID = "sessionID";

    /* *** UI *** */

    private WebView getWebView() {
        return findViewById(R.id.webview);
    }

    /* *** Lifecycle *** */

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cookies are flushed before the state is saved so the web session can survive if the
        // process is killed.
        super.onSaveInstanceState(outState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        }
        WebView webView = getWebView();
        // Saves the WebView's back and forward history into the bundle for onRestoreInstanceState.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        WebView webView = getWebView();
        // When the activity is recreated, onCreate skips the session request, so this restored
        // history is the only source of the page.
        webView.restoreState(savedState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the syncing that onPause stopped; onCreate has already called createInstance,
        // which getInstance depends on.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        }
        // Pushes cookies to storage before syncing stops, so they persist while the activity is in
        // the background.
        CookieSyncManager.getInstance().sync();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the anonymous WebViewClient, which must launch Custom Tabs from an activity
        // context.
        mContext = this;

        Intent intent = getIntent();
        storeID = intent.getStringExtra("au.com.elrebex.myfoodlink.SHOP_ID");
        chooserIntent = intent.getStringExtra("au.com.elrebex.myfoodlink.CHOOSER_INTENT");
        setContentView(R.layout.activity_store);

        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // createInstance must run before any CookieSyncManager.getInstance call, including those
        // in onResume and onPageFinished.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieSyncManager.getInstance().startSync();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop onward, third-party cookies are allowed per WebView, and the default
            // blocks them.
            CookieManager.getInstance().setAcceptThirdPartyCookies(getWebView(), true);
        }

        String storeTitle = intent.getStringExtra("au.com.elrebex.myfoodlink.SHOP_TITLE");
        this.setTitle(storeTitle);

        WebView webView = getWebView();
        // Exposes this activity's @JavascriptInterface methods to page scripts as window.Android.
        webView.addJavascriptInterface(this, "Android");

        pushToken = intent.getStringExtra("au.com.elrebex.myfoodlink.PUSH_TOKEN");

        String shopBackgroundColor = intent.getStringExtra("au.com.elrebex.myfoodlink.SHOP_FG");
        if (shopBackgroundColor != null){
            // parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException for text it can't parse.
            int colorAsInt = Color.parseColor(shopBackgroundColor);
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(colorAsInt));
        }

        WebViewHelper.setup(webView);
        SharedPreferences prefs = getSharedPreferences(getPackageName() + PREFS_NAME, Context.MODE_PRIVATE);
        String sessionURL = prefs.getString(PREFS_SESSION_URL, null);
        String sessionID = prefs.getString(PREFS_SESSION_ID, null);
        String lastStoreID = prefs.getString(PREFS_STORE_ID, null);

        // Runs only on a fresh start. On recreation, the restored WebView state already holds the
        // page.
        if (savedInstanceState == null) {
            if(sessionURL != null) {
                // Validates the stored session ID for this intent's storeID, so another shop's
                // session is refused. The stored URL only marks that a session exists.
                NetworkManager.getService(sessionID).validateSession(storeID).enqueue(new Callback<SessionModel>() {
                    @Override
                    public void onResponse(Call<SessionModel> call, Response<SessionModel> response) {
                        if (response.isSuccessful()) {
                            System.out.println("Resumed Session");
                            showStore(response.body());
                        } else {
                            System.out.println("Failed to reusme session");
                            // Any non-2xx reply, such as a session from another shop or one that
                            // has expired, falls back to creating a new session.
                            createSessionAndShowPage();
                        }

                    }

                    @Override
                    public void onFailure(Call<SessionModel> call, Throwable t) {
                        System.out.println("Failed to reusme session");
                        createSessionAndShowPage();
                    }
                });
            }
            else {
                createSessionAndShowPage();
            }
        }

        // The client is installed before any session callback can load a page, because Retrofit
        // delivers callbacks on the main thread after onCreate returns.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // non-web urls and urls marked as external are launched in a custom tab
                if ((!url.startsWith("http:") && !url.startsWith("https:")) || url.endsWith("#external")) {
                    // the app's own scheme is swallowed
                    if (url.startsWith("foodlink://")) {
                        return true;
                    }
                    // Any other scheme, or an http(s) URL ending in "#external", opens in a Custom
                    // Tab instead of the WebView.
                    new CustomTabsIntent.Builder().build().launchUrl(mContext, Uri.parse(url));
                }
                else{
                    // Without a session, the header carries only the app id.
                    String currentUserToken = null;
                    if(null != session){
                        currentUserToken = session.sessionID;
                    }

                    if (isShopUrl(url)) {
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        // Extra headers apply only to this one load, which is why each navigation
                        // is intercepted and reloaded by hand.
                        extraHeaders.put("Authorization", NetworkManager.getAuthorizationHeader(currentUserToken));
                        view.loadUrl(url, extraHeaders);
                    } else {
                        view.loadUrl(url);
                    }
                }
                // Always returns true, so the WebView never follows a link by itself; each link
                // has been loaded or launched above.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                System.out.println("Finished loading " + url);
                // Syncs after every page so that cookies the site set during login are written out
                // promptly.
                CookieSyncManager.getInstance().sync();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().flush();
                }
                super.onPageFinished(view, url);
            }
        });
    }

    // The shop's own pages (the session host or the API host) carry the authorization header
    private boolean isShopUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String scheme = uri.getScheme();
        // Relative or malformed URLs have no host or scheme and never receive the header.
        if (host == null || scheme == null) {
            return false;
        }
        if (host.equalsIgnoreCase(Uri.parse(NetworkManager.MAIN_ENDPOINT).getHost())) {
            // An API-host link must be https. For example, http on that host returns false.
            return "https".equalsIgnoreCase(scheme);
        }
        if (session != null && session.URL != null) {
            return host.equalsIgnoreCase(session.URL.getHost())
                    && ("https".equalsIgnoreCase(scheme) || scheme.equalsIgnoreCase(session.URL.getProtocol()));
        }
        return false;
    }

    private void createSessionAndShowPage(){
        Log.i(TAG, "No push token; signing in without it.");
        // Passes a null session so the Authorization header carries only the app id, and uses the
        // createSession overload that sends no push token.
        NetworkManager.getService(null).createSession(storeID).enqueue(new Callback<SessionModel>() {
            @Override
            public void onResponse(Call<SessionModel> call, Response<SessionModel> response) {
                if (response.isSuccessful()) {
                    System.out.println("Got a session!");
                    showStore(response.body());
                } else {
                    System.out.println("Failed to create session! " + response.errorBody().toString());
                    Toast.makeText(getApplicationContext(), "Error loading store!", Toast.LENGTH_SHORT).show();
                    // A failed sign-in clears the stored state and returns to the store list, so
                    // the next launch starts with no session.
                    signOut();
                }

            }

            @Override
            public void onFailure(Call<SessionModel> call, Throwable t) {
                System.out.println("Failed to create session! " + t.toString());
                Toast.makeText(getApplicationContext(), "Error loading store!", Toast.LENGTH_SHORT).show();
                signOut();
            }
        });
    }

    private void showStore(SessionModel sesh) {
        // The session is saved before loading so that the next onCreate can validate it. commit
        // writes synchronously.
        SharedPreferences settings = getSharedPreferences(getPackageName() + PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(PREFS_SESSION_ID, sesh.sessionID);
        // The sign-in URL is what gets stored, while session.URL is what is loaded below.
        editor.putString(PREFS_SESSION_URL, sesh.signInURL.toString());
        editor.putString(PREFS_STORE_ID, storeID);
        editor.commit();
        session = sesh;
        URL sessionURL = session.URL;

        if (chooserIntent != null) {
            try {
                URI currentURI = new URI(sessionURL.toString());

                String currentQuery = sessionURL.getQuery();
                if (currentQuery == null) currentQuery = "";
                else currentQuery = currentQuery + "&";
                currentQuery = currentQuery + "__web_shop_chooser_intent=" + chooserIntent;

                URI newURI = new URI(currentURI.getScheme(),
                        currentURI.getAuthority(),
                        currentURI.getPath(),
                        currentQuery,
                        currentURI.getFragment());
                // If building the URI fails, the catch blocks leave sessionURL unchanged, so the
                // unmodified session URL is loaded.
                sessionURL = newURI.toURL();
            } catch (MalformedURLException e) {

            } catch (URISyntaxException e) {

            }
        }

        getWebView().loadUrl(sessionURL.toString());
    }

    @JavascriptInterface
    public void showScanner(){
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void callJavascript(String property) {
        WebView webView = getWebView();
        // Runs the given script in the current page through a javascript: URL. As with any WebView
        // call, it must run on the UI thread.
        webView.loadUrl("javascript:" + property);
    }

    @JavascriptInterface
    public void setTitleText(String titleText) {
        // Bridge calls arrive off the UI thread, which alone may touch the action bar.
        runOnUiThread(() -> setTitle(titleText));
    }


    @JavascriptInterface
    public void signOut() {

        // Reachable both from page script and from the session-creation failure paths.
        Log.i(TAG, "Returning to store chooser");

        // Write to persistent storage that we're no longer signed in
        SharedPreferences selectedStore = getSharedPreferences(
                getPackageName() + ".SelectedStore",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = selectedStore.edit();
        // Clearing both preference files removes the stored session and the selected store, so the
        // chooser no longer resumes either.
        editor.clear();
        editor.commit();

        SharedPreferences storePreferences = getSharedPreferences(
                getPackageName() + PREFS_NAME,
                Context.MODE_PRIVATE
        );
        editor = storePreferences.edit();
        editor.clear();
        editor.commit();

        // Return to the store list activity

        Intent intent = new Intent(this, StoreList.class);
        // CLEAR_TOP finishes the activities above an existing StoreList in the task, including
        // this one, rather than stacking a new list on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @JavascriptInterface
    public void navigateToExternalUrl(String externalUrl) {
        Log.i(TAG, String.format("Opening external url: %s, in device web browser", externalUrl));
        // Only https links are handed to the browser; empty strings and other schemes are ignored
        // silently.
        if (!externalUrl.isEmpty() && externalUrl.startsWith("https://")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
            startActivity(browserIntent);
        }
    }

    // open a custom chrometab launch the url in it
    @JavascriptInterface
    public void navigateToCustomTab(String externalUrl) {
        Log.i(TAG, String.format("Opening custom tab with url: %s", externalUrl));
        // Applies the same https-only rule as navigateToExternalUrl, but opens a Custom Tab
        // instead of the external browser.
        if (!externalUrl.isEmpty() && externalUrl.startsWith("https://")) {
            CustomTabsIntent customTabsIntent =  new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(mContext, Uri.parse(externalUrl));
        }
    }

    @Override
    public void onBackPressed() {
        WebView webView = getWebView();
        // Back moves through the WebView's history first and leaves the activity only when no
        // history remains.
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Configures a WebView to run the shop site.
     */
    static class WebViewHelper {
        public static void setup(WebView webView) {
            String version = Integer.toString(BuildConfig.VERSION_CODE);
            // Adds the same app and version suffix that NetworkManager sends as User-Agent to the
            // WebView's default agent.
            String userAgent = webView.getSettings().getUserAgentString() + " (Shopfront App Android " + BuildConfig.VERSION_NAME + " (" + version + "))";
            webView.getSettings().setUserAgentString(userAgent);
            // The shop pages need JavaScript for the Android bridge, and need database and DOM
            // storage for their client-side state.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
        }
    }

}

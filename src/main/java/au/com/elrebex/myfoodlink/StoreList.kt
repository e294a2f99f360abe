/*
 * Picks the store the app opens and launches StoreActivity for it. On start, a store id remembered
 * in private preferences skips the network and opens that store at once; otherwise loadConfig asks
 * NetworkManager's service for the config. A config with one shop opens it directly, while several
 * shops are shown either in a WebView page that calls back through the PickShop bridge or in a
 * native list. Every path ends in the seven-argument showShop, which packs the shop into Intent
 * extras and can save it as the remembered store. mShops is filled by the config response and read
 * later by the bridge, so the bridge only finds shops after the config has loaded.
 */
package au.com.elrebex.myfoodlink

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.customtabs.CustomTabsIntent
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import au.com.elrebex.myfoodlink.model.ConfigModel
import au.com.elrebex.myfoodlink.model.ShopModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StoreList : AppCompatActivity() {
    internal var SENDER_ID = "YOUR_SENDER_ID"
    lateinit var regid: String
    lateinit var mContext: Context
    lateinit var mListView: ListView
    lateinit var mWebView: WebView
    /**
     * Shops from the last successful config response; it stays empty until then, so a PickShop
     * lookup made earlier matches nothing.
     */
    private var mShops = arrayOf<ShopModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        setContentView(R.layout.activity_store_list)
        mListView = findViewById(R.id.store_list_view)
        mWebView = findViewById(R.id.webview)
        // A row tap saves the shop as the remembered store and animates the transition; a shop
        // with a null id or theme throws at the !! checks.
        mListView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, rowId: Long) {
                val model = parent.getItemAtPosition(position) as ShopModel
                println("Selected " + model.name)
                showShop(model.id!!, model.theme!!.navigationFG, model.theme!!.navigationBG, model.name, true, true, null)
            }
        }

        // Same file name and keys that showShop writes, so a store saved there is found here on
        // the next launch.
        val prefs = getSharedPreferences(packageName + PREFS_SELECTED_STORE, Context.MODE_PRIVATE)
        val all = prefs.all
        if (all.get(PREFS_SELECTED_STORE_ID) != null) {
            // The saved store is opened without animation and without saving it again, since it
            // came from these same preferences.
            showShop(all.get(PREFS_SELECTED_STORE_ID) as String,
                    all.get(PREFS_SELECTED_STORE_FG) as String?, all.get(PREFS_SELECTED_STORE_BG) as String?,
                    all.get(PREFS_SELECTED_STORE_TITLE) as String?, false, false, null)
        } else {
            loadConfig()
        }
    }

    private fun loadConfig() {
        val service = NetworkManager.getService(null)
        val call = service.config
        call.enqueue(object : Callback<ConfigModel> {

            override fun onResponse(call: Call<ConfigModel>, response: Response<ConfigModel>) {
                // A successful response with a null body does nothing: no picker, no store and no
                // error message.
                if (response.isSuccessful) {
                    val model = response.body()
                    if (model != null) {
                        mShops = model.shops!!
                        Log.i(TAG, "Updated response size: " + model.shops.size + " url: " + model.webShopUrl)
                        // A single shop is saved and opened without a picker. Any other count,
                        // zero included, reaches a picker, so an empty list shows an empty native
                        // list or whatever the web page offers.
                        if (mShops.size == 1) {
                            showShop(mShops[0], true, false)
                        } else {
                            if (model.webShopUrl != null) {
                                showWebViewShopPicker(model.webShopUrl!!)
                            } else {
                                showNativeShopPicker(mShops)
                            }
                        }
                    }

                } else {
                    Log.e(TAG, "Error loading stores: " + response)
                    showErrorMessage("Error loading stores! - bad response")
                }

            }

            override fun onFailure(call: Call<ConfigModel>, t: Throwable) {
                Log.e(TAG, "Error loading stores: onFailure: " + t)
                showErrorMessage("Error loading stores!")
            }
        })

    }

    private fun showErrorMessage(errorMessage: String) {
        // PickShop calls this on the WebView's bridge thread, where a Toast can't be made.
        runOnUiThread { Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show() }
    }

    private fun showNativeShopPicker(shops: Array<ShopModel>) {
        // ArrayAdapter shows each item's toString() as the row text, so the row labels come from
        // ShopModel.toString().
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, shops)
        mListView.adapter = adapter
        mListView.visibility = View.VISIBLE
    }

    private fun showWebViewShopPicker(url: String) {
        val pickerUri = Uri.parse(url)
        // The WebView is set up and the "Android" bridge is added before the first load, so the
        // page's scripts can call window.Android.showShop(id) as soon as they run.
        StoreActivity.WebViewHelper.setup(mWebView)
        mWebView.addJavascriptInterface(PickShop(), "Android")
        mWebView.visibility = View.VISIBLE
        mWebView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                // Links that end in "#external", or that leave the picker's origin, open in a
                // Custom Tab. Every other link stays in this WebView.
                if (url.endsWith("#external") || !isSameOrigin(pickerUri, Uri.parse(url))) {
                    val customTabsIntent = CustomTabsIntent.Builder().build()
                    customTabsIntent.launchUrl(mContext, Uri.parse(url))
                } else {
                    view.loadUrl(url)
                }
                // Returning true tells the WebView not to load the link itself, because both
                // branches above have already handled it.
                return true
            }
        }
        mWebView.loadUrl(url)
    }

    private fun isSameOrigin(base: Uri, target: Uri): Boolean {
        return base.scheme.equals(target.scheme, ignoreCase = true) &&
                base.host.equals(target.host, ignoreCase = true) &&
                base.port == target.port
    }

    /**
     * Convenience overload for loadConfig; it throws if the shop's id or theme is null.
     */
    private fun showShop(shop: ShopModel, saveInSettings: Boolean, animate: Boolean) {
        showShop(shop.id!!, shop.theme!!.navigationFG, shop.theme!!.navigationBG, shop.name, saveInSettings, animate, null)
    }

    private fun showShop(id: String, foregroundColor: String?, backgroundColor: String?, title: String?,
                         saveInSettings: Boolean, animate: Boolean, intentUrl: String?) {

        val intent = Intent(this, StoreActivity::class.java)
        intent.putExtra(EXTRA_SHOP_ID, id)
        intent.putExtra(EXTRA_SHOP_FG, foregroundColor)
        intent.putExtra(EXTRA_SHOP_BG, backgroundColor)
        intent.putExtra(EXTRA_SHOP_TITLE, title)
        intent.putExtra(EXTRA_WEB_CHOOSER_INTENT, intentUrl)
        // Without animation the store screen appears in place, as on a launch that reopens a
        // remembered store.
        if (!animate) intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        if (saveInSettings) {
            val settings = getSharedPreferences(packageName + PREFS_SELECTED_STORE, Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putString(PREFS_SELECTED_STORE_TITLE, title)
            editor.putString(PREFS_SELECTED_STORE_FG, foregroundColor)
            editor.putString(PREFS_SELECTED_STORE_BG, backgroundColor)
            editor.putString(PREFS_SELECTED_STORE_ID, id)
            // commit() writes synchronously, so the choice is stored before StoreActivity starts.
            editor.commit()
        }
        startActivity(intent)

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_store_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The settings item opens a fixed web address in whatever app handles ACTION_VIEW, not a
        // settings screen.
        if (id == R.id.action_settings) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.grocer-portal.example")))
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    inner class PickShop {
        @JavascriptInterface
        fun showShop(shopId: String) {
            // Linear search by id; the first shop whose id matches wins.
            var selectedShop: ShopModel? = null
            for (shop in mShops) {
                if (shop.id == shopId) {
                    selectedShop = shop
                    break
                }
            }
            if (selectedShop != null) {
                showShop(selectedShop.id!!, selectedShop.theme!!.navigationFG, selectedShop.theme!!.navigationBG, selectedShop.name, true, true, null)
            } else {
                Log.e(TAG, "Could not match shop $shopId to the available list:")
                // On a miss, every known shop id is logged with its position (0, 1, ...) to
                // compare against the id the page sent.
                var count = 0
                for (shop in mShops) {
                    Log.e(TAG, "Shop " + count++ + ": " + shop.id)
                }
                showErrorMessage("Could not match the shop to the available list!")
            }
        }

        @JavascriptInterface
        fun showShopWithIntent(shopId: String, intentUrl: String) {
            var selectedShop: ShopModel? = null
            for (shop in mShops) {
                if (shop.id == shopId) {
                    selectedShop = shop
                    break
                }
            }
            if (selectedShop != null) {
                showShop(selectedShop.id!!, selectedShop.theme!!.navigationFG, selectedShop.theme!!.navigationBG, selectedShop.name, true, true, intentUrl)
            } else {
                Log.e(TAG, "Could not match shop $shopId to the available list:")
                var count = 0
                for (shop in mShops) {
                    Log.e(TAG, "Shop " + count++ + ": " + shop.id)
                }
                showErrorMessage("Could not match the shop to the available list!")
            }
        }

    }

    companion object {

        const val TAG = "StoreList"
        const val EXTRA_SHOP_ID = "au.com.elrebex.myfoodlink.SHOP_ID"
        const val EXTRA_SHOP_BG = "au.com.elrebex.myfoodlink.SHOP_FG"
        const val EXTRA_SHOP_FG = "au.com.elrebex.myfoodlink.SHOP_BG"
        const val EXTRA_SHOP_TITLE = "au.com.elrebex.myfoodlink.SHOP_TITLE"
        const val EXTRA_WEB_CHOOSER_INTENT = "au.com.elrebex.myfoodlink.CHOOSER_INTENT"
        const val EXTRA_PUSH_TOKEN = "au.com.elrebex.myfoodlink.PUSH_TOKEN"

        /**
         * Suffix added to the package name to form the private preferences file that holds the
         * remembered store under the four keys below.
         */
        const val PREFS_SELECTED_STORE = ".SelectedStore"
        const val PREFS_SELECTED_STORE_ID = "id"
        const val PREFS_SELECTED_STORE_FG = "foregroundColor"
        const val PREFS_SELECTED_STORE_BG = "backgroundColor"
        const val PREFS_SELECTED_STORE_TITLE = "title"

        private const val PROPERTY_APP_VERSION = "appVersion"

        private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

        private fun getAppVersion(context: Context): Int {
            try {
                val packageInfo = context.packageManager
                        .getPackageInfo(context.packageName, 0)
                return packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                throw RuntimeException("Could not get package name: $e")
            }

        }
    }
}

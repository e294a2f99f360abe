/*
 * Gson deserialization target for configuration JSON holding the web shop chooser URL and shop
 * array.
 */
package au.com.elrebex.myfoodlink.model;

import com.google.gson.annotations.SerializedName;

public class ConfigModel {

    @SerializedName("web_shop_chooser_url")
    public String webShopUrl;

    @SerializedName("shops")
    public ShopModel[] shops;
}

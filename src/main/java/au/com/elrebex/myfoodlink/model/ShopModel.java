package au.com.elrebex.myfoodlink.model;

import com.google.gson.annotations.SerializedName;

public class ShopModel {

    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("theme")
    public ThemeModel theme;

    /**
     * StoreList's native list shows each shop through this.
     */
    @Override
    public String toString() {
        return name;
    }
}

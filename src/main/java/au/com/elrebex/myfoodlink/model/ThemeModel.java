/*
 * Gson fills this with a shop's navigation foreground and background colour strings.
 */
package au.com.elrebex.myfoodlink.model;

import com.google.gson.annotations.SerializedName;

public class ThemeModel {

    @SerializedName("navigation_fg")
    public String navigationFG;

    @SerializedName("navigation_bg")
    public String navigationBG;
}

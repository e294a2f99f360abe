/*
 * Gson fills this from a session reply with the session's id, the page to open and a sign-in page.
 */
package au.com.elrebex.myfoodlink.model;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

public class SessionModel {

    @SerializedName("session_id")
    public String sessionID;

    /**
     * The page StoreActivity loads.
     */
    @SerializedName("url")
    public URL URL;

    @SerializedName("sign_in_url")
    public URL signInURL;
}

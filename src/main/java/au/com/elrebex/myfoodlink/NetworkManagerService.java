/*
 * Declares the shop API calls that NetworkManager's Retrofit instance implements. Each path
 * resolves against the configured base URL, and each "{shop}" segment takes the shop id that the
 * caller passes.
 */
package au.com.elrebex.myfoodlink;

import au.com.elrebex.myfoodlink.model.ConfigModel;
import au.com.elrebex.myfoodlink.model.SessionModel;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

interface NetworkManagerService {

    @GET("config")
    Call<ConfigModel> getConfig();

    /**
     * Sends no body, so the session is created without registering a push token.
     */
    @POST("shops/{shop}/session")
    Call<SessionModel> createSession(@Path("shop") String shop);

    /**
     * Form-encoded overload of the same endpoint that also sends the push token and platform under
     * the "push[...]" field names.
     */
    @FormUrlEncoded
    @POST("shops/{shop}/session")
    Call<SessionModel> createSession(@Path("shop") String shop,
                                     @Field("push[token]") String pushToken,
                                     @Field("push[platform]") String platform);


    @FormUrlEncoded
    @POST("shops/{shop}/push_token")
    Call<Void> updatePushToken(@Path("shop") String shop, @Field("token") String pushToken, @Field("platform") String platform);

    /**
     * Succeeds only when the session id in the Authorization header is accepted for this shop.
     */
    @GET("shops/{shop}/session")
    Call<SessionModel> validateSession(@Path("shop") String shop);



}

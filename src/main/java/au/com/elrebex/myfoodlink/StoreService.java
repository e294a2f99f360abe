/*
 * Declares one Retrofit GET of the host root, decoded as a SessionModel.
 */
package au.com.elrebex.myfoodlink;

import au.com.elrebex.myfoodlink.model.SessionModel;

import retrofit2.Call;
import retrofit2.http.GET;

interface StoreService {
    @GET("/")
    Call<SessionModel> getSession();
}

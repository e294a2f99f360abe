/*
 * Builds a fresh Retrofit client for the shop API on every getService call and routes each request
 * through an OkHttp interceptor. The interceptor keeps the request's own headers and adds an
 * Authorization header, which carries the app id and an optional session id, plus a User-Agent
 * header with the app version. Gson turns Java field names into lower-case, underscore-separated
 * JSON names. getAuthorizationHeader is public so that WebView page loads can send the same
 * Authorization value.
 */
package au.com.elrebex.myfoodlink;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkManager {

    /**
     * The system property "shop.endpoint" overrides the default base URL; Retrofit needs the base
     * URL to end in "/" so that relative paths such as "config" resolve beneath it.
     */
    static final String MAIN_ENDPOINT = System.getProperty("shop.endpoint", "https://mobile.shopfront.example/v1/");

    private static NetworkManagerService _service;

    public static NetworkManagerService getService(final String sessionID) {

        Interceptor headerInterceptor = getRequestInterceptor(sessionID);

        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(headerInterceptor);
        OkHttpClient client = httpClient.build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(MAIN_ENDPOINT)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        // The static field is overwritten on every call, so it only ever holds the most recently
        // built service, with that caller's session id.
        _service = retrofit.create(NetworkManagerService.class);


        return _service;
    }

    private static Interceptor getRequestInterceptor(final String sessionID) {


        return new Interceptor() {
            @Override public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Headers headers = getHeadersBuilder(request).build();
                // headers() replaces the request's whole header set, which is safe because the
                // builder started from the request's existing headers.
                return chain.proceed(request.newBuilder().headers(headers).build());
            }

            // Adds the authorization and app user agent headers to the request's own headers
            protected Headers.Builder getHeadersBuilder(Request request) {
                Headers.Builder headersBuilder = request.headers().newBuilder();
                headersBuilder.add("Authorization", getAuthorizationHeader(sessionID));
                // With VERSION_NAME 4.0.3 and VERSION_CODE 7, the value is " (Shopfront App
                // Android 4.0.3 (7))", including the leading space.
                headersBuilder.add("User-Agent",
                        String.format(" (Shopfront App Android " + BuildConfig.VERSION_NAME + " ("
                                + Integer.toString(BuildConfig.VERSION_CODE) + "))"));
                return headersBuilder;
            }
        };
    }

    public static String getAuthorizationHeader(String sessionID) {
        String appID = FoodApplication.getSResources().getString(R.string.app_id);
        // A null session gives SHOPFRONT app_id="A". Session S gives SHOPFRONT app_id="A",
        // session_id="S". The app id is read from string resources through the application class.
        return  (sessionID == null)
                ? String.format("SHOPFRONT app_id=\"%s\"", appID)
                : String.format("SHOPFRONT app_id=\"%s\", session_id=\"%s\"", appID, sessionID);
    }
}

/*
 * Declares the portal calls as a Retrofit service. Each method builds a GET of load.php with fixed
 * type and action query values, two fixed client headers, and Referer, Host and Cookie headers
 * supplied per call. Each method returns an unstarted Call, which the caller must execute or
 * enqueue and whose raw ResponseBody it must parse, since no converter type is named here. The
 * relative "load.php" path resolves against the Retrofit base URL, which must end in "/" for the
 * portal's server path to be kept.
 */
package com.belrivio.implayer.listener;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;

/**
 * Stalker (Ministra) portal API: every call is a GET of load.php under the portal's server
 * path. The first call is the handshake; every later one carries "Bearer <token>".
 */
public interface StalkerApi {

    String USER_AGENT = "User-Agent: Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3";
    String X_USER_AGENT = "X-User-Agent: Model: MAG250; Link: WiFi";

    /**
     * Sends an empty token query value and no Authorization header.
     */
    @Headers({USER_AGENT, X_USER_AGENT})
    @GET("load.php?type=stb&action=handshake&token=&JsHttpRequest=1-xml")
    Call<ResponseBody> handshake(@Header("Referer") String referer, @Header("Host") String host, @Header("Cookie") String cookies);

    /**
     * Retrofit appends signature and timestamp after the fixed query string and URL-encodes them.
     */
    @Headers({USER_AGENT, X_USER_AGENT})
    @GET("load.php?type=stb&action=get_profile&JsHttpRequest=1-xml")
    Call<ResponseBody> getProfile(@Header("Referer") String referer, @Header("Host") String host, @Header("Cookie") String cookies, @Header("Authorization") String authorization, @Query("signature") String signature, @Query("timestamp") String timestamp);

    @Headers({USER_AGENT, X_USER_AGENT})
    @GET("load.php?type=itv&action=get_genres&JsHttpRequest=1-xml")
    Call<ResponseBody> getGenres(@Header("Referer") String referer, @Header("Host") String host, @Header("Cookie") String cookies, @Header("Authorization") String authorization);

    @Headers({USER_AGENT, X_USER_AGENT})
    @GET("load.php?type=itv&action=get_all_channels&JsHttpRequest=1-xml")
    Call<ResponseBody> getAllChannels(@Header("Referer") String referer, @Header("Host") String host, @Header("Cookie") String cookies, @Header("Authorization") String authorization);

    @Headers({USER_AGENT, X_USER_AGENT})
    @GET("load.php?type=epg&action=get_week&JsHttpRequest=1-xml")
    Call<ResponseBody> getEpgDates(@Header("Referer") String referer, @Header("Host") String host, @Header("Cookie") String cookies, @Header("Authorization") String authorization);

    /**
     * date, ch_id and p are appended after the fixed query string as URL-encoded values, p
     * carrying the page argument.
     */
    @Headers({USER_AGENT, X_USER_AGENT})
    @GET("load.php?type=epg&action=get_simple_data_table&JsHttpRequest=1-xml")
    Call<ResponseBody> getEpgTable(@Header("Referer") String referer, @Header("Host") String host, @Header("Cookie") String cookies, @Header("Authorization") String authorization, @Query("date") String date, @Query("ch_id") String channelId, @Query("p") String page);

    /**
     * cmd arrives already encoded ("auto%20/media/<id>.mpg").
     */
    @Headers({USER_AGENT, X_USER_AGENT})
    @GET("load.php?type=tv_archive&action=create_link&JsHttpRequest=1-xml")
    Call<ResponseBody> createArchiveLink(@Header("Referer") String referer, @Header("Host") String host, @Header("Cookie") String cookies, @Header("Authorization") String authorization, @Query(value = "cmd", encoded = true) String cmd);

    /**
     * Unlike createArchiveLink, Retrofit encodes cmd here, so pass it unencoded: an already
     * encoded "auto%20x" would go out as "auto%2520x".
     */
    @Headers({USER_AGENT, X_USER_AGENT})
    @GET("load.php?type=vod&action=create_link&JsHttpRequest=1-xml")
    Call<ResponseBody> createLink(@Header("Referer") String referer, @Header("Host") String host, @Header("Cookie") String cookies, @Header("Authorization") String authorization, @Query("cmd") String cmd);
}

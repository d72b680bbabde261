package com.belrivio.implayer.listener;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

/**
 * OpenSubtitles REST search. The query is the lower-cased title with spaces already sent as
 * "%20", so it is passed encoded. The answer is a JSON array of subtitle entries.
 */
public interface OpenSubtitlesService {

    @Headers("X-User-Agent: TemporaryUserAgent")
    @GET("query-{query}/sublanguageid-{language}")
    Call<ResponseBody> searchSubtitles(@Path(value = "query", encoded = true) String query, @Path("language") String language);

    /**
     * episode is the one-based episode number.
     */
    @Headers("X-User-Agent: TemporaryUserAgent")
    @GET("episode-{episode}/query-{query}/season-{season}/sublanguageid-{language}")
    Call<ResponseBody> searchEpisodeSubtitles(@Path(value = "query", encoded = true) String query, @Path("episode") int episode, @Path("season") int season, @Path("language") String language);
}

package com.belrivio.implayer.parsers;

import android.content.Context;

import com.belrivio.implayer.models.Category;
import com.belrivio.implayer.models.Channel;
import com.belrivio.implayer.models.Episode;
import com.belrivio.implayer.models.SeriesData;
import com.belrivio.implayer.models.SeriesInfo;
import com.belrivio.implayer.models.SubtitleItem;
import com.belrivio.implayer.models.VodInfo;
import com.belrivio.implayer.models.VodItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Loads and parses the lists of the catch-up, VOD and series screens and of the player.
 * The instance methods POST the form {@code params} to the Xtream endpoint {@code url}
 * (player_api.php) and parse the JSON answer; the static methods parse Stalker portal answers,
 * Plex Media Server answers (fetched here with GET) and OpenSubtitles search results.
 * Every method may throw; the callers catch on their background thread. Results are never
 * null, and lists are mutable ArrayLists.
 */
public class ChannelParser {
    private final String url;
    private final String params;

    /**
     * Keeps the endpoint and the form; does no I/O. The context is not needed for the requests.
     */
    public ChannelParser(String url, String params, Context context) {
        this.url = url;
        this.params = params;
    }

    /**
     * Archive-capable live channels (tv_archive 1) of the given categories, from
     * get_live_streams. No category gives no channel.
     */
    public List<Channel> getChannels(List<String> categoryIds) throws Exception {
        List<Channel> channels = new ArrayList<>();
        if (categoryIds.isEmpty()) {
            return channels;
        }
        JSONArray array = new JSONArray(post());
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            String categoryId = text(o, "category_id");
            if (categoryIds.contains(categoryId) && o.optInt("tv_archive", 0) == 1) {
                channels.add(new Channel(text(o, "name"), text(o, "stream_icon"), text(o, "stream_id"), "", categoryId));
            }
        }
        return channels;
    }

    /**
     * VOD or series categories: an array of {category_id, category_name}.
     */
    public List<Category> parseCategories() throws Exception {
        List<Category> categories = new ArrayList<>();
        JSONArray array = new JSONArray(post());
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            categories.add(new Category(text(o, "category_id"), text(o, "category_name")));
        }
        return categories;
    }

    /**
     * Every series of get_series. The image is the first backdrop, else the cover. The answer
     * has no extension, so "mp4" is used.
     */
    public List<SeriesData> parseSeries() throws Exception {
        List<SeriesData> series = new ArrayList<>();
        JSONArray array = new JSONArray(post());
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            String cover = text(o, "cover");
            String image = firstOf(o.optJSONArray("backdrop_path"));
            if (image.isEmpty()) {
                image = cover;
            }
            series.add(new SeriesData(o.optInt("series_id", 0), text(o, "name"), text(o, "plot"), text(o, "cast"),
                    text(o, "genre"), text(o, "releaseDate"), text(o, "rating"), cover, image, "mp4", "",
                    text(o, "category_id"), "", o.optLong("last_modified", 0)));
        }
        return series;
    }

    /**
     * Details and episodes of the series named by series_id in params (get_series_info).
     * Episodes come in season order, each with its season's name or "".
     */
    public SeriesInfo parseSeriesInfo() throws Exception {
        JSONObject root = new JSONObject(post());
        JSONObject info = root.getJSONObject("info");

        Map<Integer, String> seasonNames = new HashMap<>();
        JSONArray seasons = root.optJSONArray("seasons");
        if (seasons != null) {
            for (int i = 0; i < seasons.length(); i++) {
                JSONObject s = seasons.optJSONObject(i);
                if (s != null) {
                    seasonNames.put(s.optInt("season_number", 0), text(s, "name"));
                }
            }
        }

        List<Episode> episodes = new ArrayList<>();
        JSONObject episodesObject = root.optJSONObject("episodes");
        if (episodesObject != null) {
            List<String> keys = new ArrayList<>();
            Iterator<String> it = episodesObject.keys();
            while (it.hasNext()) {
                keys.add(it.next());
            }
            Collections.sort(keys, (a, b) -> Integer.compare(toInt(a), toInt(b)));
            for (String key : keys) {
                JSONArray list = episodesObject.optJSONArray(key);
                if (list == null) {
                    continue;
                }
                for (int i = 0; i < list.length(); i++) {
                    JSONObject e = list.optJSONObject(i);
                    if (e == null) {
                        continue;
                    }
                    int season = e.optInt("season", toInt(key));
                    String seasonName = seasonNames.containsKey(season) ? seasonNames.get(season) : "";
                    episodes.add(new Episode(text(e, "id"), text(e, "container_extension"), season, seasonName,
                            text(e, "title"), e.optInt("episode_num", 0), text(e, "direct_source")));
                }
            }
        }

        return new SeriesInfo(toInt(paramValue("series_id")), text(info, "name"), text(info, "cover"),
                firstOf(info.optJSONArray("backdrop_path")), episodes);
    }

    /**
     * Every movie of get_vod_streams; the items carry an empty VodInfo.
     */
    public List<VodItem> parseVodStreams() throws Exception {
        List<VodItem> items = new ArrayList<>();
        JSONArray array = new JSONArray(post());
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) {
                continue;
            }
            items.add(new VodItem(o.optInt("stream_id", 0), text(o, "name"), text(o, "stream_icon"), text(o, "rating"),
                    o.optLong("added", 0), text(o, "category_id"), "", text(o, "container_extension"), new VodInfo()));
        }
        return items;
    }

    /**
     * Details of one movie (get_vod_info). The link is left for the caller to set.
     */
    public VodInfo parseVodInfo() throws Exception {
        JSONObject root = new JSONObject(post());
        JSONObject info = root.getJSONObject("info");
        JSONObject movieData = root.getJSONObject("movie_data");
        JSONObject video = info.getJSONObject("video");
        return new VodInfo(movieData.optInt("stream_id", 0), text(movieData, "name"), text(info, "movie_image"),
                firstOf(info.optJSONArray("backdrop_path")), text(info, "plot"), text(info, "cast"), text(info, "genre"),
                text(info, "releasedate"), text(video, "codec_name"), video.optInt("width", 0), video.optInt("height", 0));
    }

    /**
     * Archive-capable channels (tv_archive 1) of the given genres from a Stalker
     * get_all_channels answer (js.data). A relative logo is resolved against serverPath.
     */
    public static List<Channel> parseStalkerChannels(JSONObject json, String serverPath, List<String> categoryIds) throws Exception {
        List<Channel> channels = new ArrayList<>();
        JSONObject js = json.optJSONObject("js");
        JSONArray data = js == null ? null : js.optJSONArray("data");
        if (data == null) {
            return channels;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            if (o == null) {
                continue;
            }
            String genreId = text(o, "tv_genre_id");
            if (categoryIds.contains(genreId) && o.optInt("tv_archive", 0) == 1) {
                String logo = text(o, "logo");
                if (!logo.isEmpty() && !logo.startsWith("http://") && !logo.startsWith("https://")) {
                    try {
                        logo = new URL(new URL(serverPath), logo).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                channels.add(new Channel(text(o, "name"), logo, "", text(o, "id"), genreId));
            }
        }
        return channels;
    }

    /**
     * Plex library sections of the given type ("show" or "movie") as categories (key, title).
     * The flag is not used.
     */
    public static List<Category> parsePlexSections(String url, String type, boolean flag) throws Exception {
        List<Category> categories = new ArrayList<>();
        JSONArray directories = plexList(url, "Directory");
        for (int i = 0; i < directories.length(); i++) {
            JSONObject o = directories.optJSONObject(i);
            if (o != null && type.equals(text(o, "type"))) {
                categories.add(new Category(text(o, "key"), text(o, "title")));
            }
        }
        return categories;
    }

    /**
     * The shows of one Plex section. The path lists every episode of the show.
     */
    public static List<SeriesData> parsePlexSeries(String url, String plexBaseUrl, String token, String categoryName) throws Exception {
        List<SeriesData> series = new ArrayList<>();
        JSONArray metadata = plexList(url, "Metadata");
        for (int i = 0; i < metadata.length(); i++) {
            JSONObject o = metadata.optJSONObject(i);
            if (o == null) {
                continue;
            }
            String ratingKey = text(o, "ratingKey");
            series.add(new SeriesData(toInt(ratingKey), text(o, "title"), text(o, "summary"),
                    tags(o.optJSONArray("Role")), tags(o.optJSONArray("Genre")), text(o, "year"), text(o, "rating"),
                    plexUrl(plexBaseUrl, text(o, "thumb"), token), plexUrl(plexBaseUrl, text(o, "art"), token), "mp4",
                    "/library/metadata/" + ratingKey + "/allLeaves", "", categoryName, o.optLong("updatedAt", 0)));
        }
        return series;
    }

    /**
     * The episodes of a Plex show, each with its direct play URL.
     */
    public static List<Episode> parsePlexEpisodes(String url, String plexBaseUrl, String token) throws Exception {
        List<Episode> episodes = new ArrayList<>();
        JSONArray metadata = plexList(url, "Metadata");
        for (int i = 0; i < metadata.length(); i++) {
            JSONObject o = metadata.optJSONObject(i);
            if (o == null) {
                continue;
            }
            JSONObject media = firstObject(o.optJSONArray("Media"));
            JSONObject part = firstObject(media.optJSONArray("Part"));
            episodes.add(new Episode(text(o, "ratingKey"), text(media, "container"), o.optInt("parentIndex", 0),
                    text(o, "parentTitle"), text(o, "title"), o.optInt("index", 0),
                    plexUrl(plexBaseUrl, text(part, "key"), token)));
        }
        return episodes;
    }

    /**
     * The movies of one Plex section, each carrying its complete VodInfo and play link.
     */
    public static List<VodItem> parsePlexMovies(String url, String plexBaseUrl, String token, String categoryName) throws Exception {
        List<VodItem> items = new ArrayList<>();
        JSONArray metadata = plexList(url, "Metadata");
        for (int i = 0; i < metadata.length(); i++) {
            JSONObject o = metadata.optJSONObject(i);
            if (o == null) {
                continue;
            }
            int id = toInt(text(o, "ratingKey"));
            String name = text(o, "title");
            String thumb = plexUrl(plexBaseUrl, text(o, "thumb"), token);
            JSONObject media = firstObject(o.optJSONArray("Media"));
            JSONObject part = firstObject(media.optJSONArray("Part"));
            VodInfo info = new VodInfo(id, name, thumb, plexUrl(plexBaseUrl, text(o, "art"), token), text(o, "summary"),
                    tags(o.optJSONArray("Role")), tags(o.optJSONArray("Genre")), text(o, "year"),
                    text(media, "videoCodec"), media.optInt("width", 0), media.optInt("height", 0));
            info.setLink(plexUrl(plexBaseUrl, text(part, "key"), token));
            items.add(new VodItem(id, name, thumb, text(o, "rating"), o.optLong("addedAt", 0), "", categoryName,
                    text(media, "container"), info));
        }
        return items;
    }

    /**
     * One item per OpenSubtitles search result: SubDownloadLink, SubFileName, LanguageName.
     */
    public static List<SubtitleItem> parseSubtitles(JSONArray array) throws Exception {
        List<SubtitleItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                items.add(new SubtitleItem(text(o, "SubDownloadLink"), text(o, "SubFileName"), text(o, "LanguageName")));
            }
        }
        return items;
    }

    //post the form to the Xtream endpoint and return the whole answer
    private String post() throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        try {
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write(params.getBytes(StandardCharsets.UTF_8));
            wr.flush();
            wr.close();
            return readAll(urlConnection);
        } finally {
            urlConnection.disconnect();
        }
    }

    //get a Plex answer as JSON; the token is already in the url
    private static String get(String link) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(link).openConnection();
        try {
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Accept", "application/json");
            return readAll(urlConnection);
        } finally {
            urlConnection.disconnect();
        }
    }

    private static String readAll(HttpURLConnection urlConnection) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
        try {
            StringBuilder response = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                response.append(buffer, 0, read);
            }
            return response.toString();
        } finally {
            reader.close();
        }
    }

    //the array MediaContainer.<name> of a Plex answer, empty when absent
    private static JSONArray plexList(String url, String name) throws Exception {
        JSONObject container = new JSONObject(get(url)).optJSONObject("MediaContainer");
        JSONArray array = container == null ? null : container.optJSONArray(name);
        return array == null ? new JSONArray() : array;
    }

    //<base><path>?X-Plex-Token=<token>, or "" when the path is empty
    private static String plexUrl(String base, String path, String token) {
        if (path.isEmpty()) {
            return "";
        }
        return base + path + "?X-Plex-Token=" + token;
    }

    //the tag of every entry, joined with ", "
    private static String tags(JSONArray array) {
        StringBuilder joined = new StringBuilder();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String tag = text(array.optJSONObject(i), "tag");
                if (!tag.isEmpty()) {
                    if (joined.length() > 0) {
                        joined.append(", ");
                    }
                    joined.append(tag);
                }
            }
        }
        return joined.toString();
    }

    //a String value; "" when missing or JSON null (optString would give "null")
    private static String text(JSONObject o, String key) {
        if (o == null || o.isNull(key)) {
            return "";
        }
        return o.optString(key, "");
    }

    //first String of an array, or ""
    private static String firstOf(JSONArray array) {
        if (array == null || array.length() == 0 || array.isNull(0)) {
            return "";
        }
        return array.optString(0, "");
    }

    //first object of an array, or an empty one
    private static JSONObject firstObject(JSONArray array) {
        JSONObject o = array == null ? null : array.optJSONObject(0);
        return o == null ? new JSONObject() : o;
    }

    //the value of one field of the form params, or ""
    private String paramValue(String name) {
        for (String pair : params.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    //a whole number, or 0 when the text is not one
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}

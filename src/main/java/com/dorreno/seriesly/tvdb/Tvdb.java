/*
 * Client for TheTVDB API. It logs in to get a token, then fetches series details, fanart, posters,
 * search results, episode lists and actors, turning the JSON into the app's model objects and
 * handing them to an activity, adapter or callback. getAuth must run first, because it creates the
 * shared Volley queue and sends the login whose response fills authToken. Every other request's
 * getHeaders waits until authToken is set or authFailed becomes true, and then sends the token as
 * a Bearer header, so requests can be queued before the login has finished. Image paths in the
 * responses become full URLs by being prefixed with BANNERS_URL.
 */
package com.dorreno.seriesly.tvdb;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dorreno.seriesly.activities.SeriesActivity;
import com.dorreno.seriesly.adapters.SearchSeriesAdapter;
import com.dorreno.seriesly.classes.Actor;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.Series;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tvdb {
    /**
     * Base URL, which can be overridden through the tvdb.api.url system property.
     */
    private static final String API_URL = System.getProperty("tvdb.api.url", "https://api.thetvdb.com");
    /** Where the pictures (posters, fanarts, banners, episode and actor images) are served. */
    public static final String BANNERS_URL = System.getProperty("tvdb.banners.url", "https://thetvdb.com/banners/");
    private static final String DEBUG_TAG = "tvdb_debug";
    /**
     * Tag carried by search requests, so that a new search can cancel the ones still pending.
     */
    private static final int SEARCH_TAG = 1;
    private static final Tvdb ourInstance = new Tvdb();
    /**
     * Created by getAuth and replaced each time it runs; every request method adds to it.
     */
    private RequestQueue requestQueue;
    /**
     * Sent as the "apikey" field in the login body.
     */
    private static final String API_KEY = "YOUR_TVDB_API_KEY";
    /**
     * This stays null until the login response arrives. getAuth sets it back to null before
     * logging in again, and every request's getHeaders waits while it is null, until the login
     * fails.
     */
    public volatile String authToken;
    /** Set when the last login failed, so the requests waiting for its token fail. */
    private volatile boolean authFailed;

    public static Tvdb getInstance() {
        return ourInstance;
    }


    private Tvdb() {
    }

    /**
     * Clearing the token and the failure flag first makes requests queued from now on wait for
     * this login, not for a token from an earlier login.
     */
    public void getAuth(Context context){
        authToken = null;
        authFailed = false;
        requestQueue = Volley.newRequestQueue(context);
        JSONObject jsonBody = new JSONObject();
        try{
            jsonBody.put("apikey", API_KEY);
        }
        catch(JSONException err){
            Log.d(DEBUG_TAG, "Tvdb authentication has failed");
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, API_URL+"/login", jsonBody,
                response -> {
                    try{
                        // Storing the token releases every getHeaders that is waiting on it.
                        authToken = response.getString("token");
                        Log.d(DEBUG_TAG, "Got authentication token from the Tvdb");
                    }
                    catch(JSONException e){
                        Log.d(DEBUG_TAG, "Error in internet response");
                        // A response without a "token" field counts as a failed login, just as a
                        // network error does.
                        authFailed = true;
                    }
                }, error -> {
            Log.d(DEBUG_TAG, "Error in connecting to the internet : " + error.toString());
            authFailed = true;
        });
        requestQueue.add(jsonObjReq);
    }

    /**
     * On success the activity receives a Series through setSeriesInfo. On any failure nothing is
     * called on the activity and the failure is only logged, so the activity should not wait for a
     * reply.
     */
    public void getSeriesInfo(String id, SeriesActivity activity) {
        String queryURL = API_URL + "/series/" + id;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, queryURL, null,
                response -> {
                    try{
                        JSONObject data = response.getJSONObject("data");
                        Series series = new Series();
                        series.name = data.getString("seriesName");
                        series.overview = data.getString("overview");
                        series.network = data.getString("network");
                        series.rating = data.getString("rating");
                        // The response gives a relative path, so "posters/x.jpg" becomes
                        // BANNERS_URL + "posters/x.jpg".
                        series.banner = BANNERS_URL + data.getString("banner");
                        series.id = id;
                        series.imdbId = data.getString("imdbId");
                        series.genres = new ArrayList<>();
                        // Copies the genre names in the order the API lists them.
                        for(int i =0; i<data.getJSONArray("genre").length(); i++){
                            series.genres.add(data.getJSONArray("genre").getString(i));
                        }
                        activity.setSeriesInfo(series);
                        Log.d(DEBUG_TAG, "Got info about "+data.toString());
                    }
                    catch(Exception e){
                        // Any missing or mistyped field aborts the whole result, because all the
                        // fields are read inside one try.
                        Log.wtf(DEBUG_TAG, "Error in the response for info about seriesID "+id + " error : " + e.getMessage());
                    }
                }, error -> Log.wtf(DEBUG_TAG, "Error in the request for info about " + id)){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Block until the login token has arrived
                while(authToken == null){
                    if(authFailed) throw new AuthFailureError("No Tvdb login token");
                }
                String tokenAuth = "Bearer " + authToken;
                Map<String, String> params = super.getHeaders();
                Map<String, String> headers = new HashMap<>();
                params.remove("Authorization");
                headers.put("Authorization", tokenAuth);
                headers.put("Accept-Language", "en");
                headers.putAll(params);
                return headers;
            }

            @Override
            public Priority getPriority() {
                // LOW places these requests behind HIGH and NORMAL ones in Volley's queue.
                return Priority.LOW;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        requestQueue.add(jsonObjReq);
    }

    /**
     * Passes the callback every fanart URL, highest average rating first, or null when the request
     * or the parse fails. A series with no fanart gives an empty list.
     */
    public void getSeriesFanart(String seriesID, TvdbGetFanartCallback callback) {
        String queryURL = API_URL + "/series/" +seriesID+ "/images/query?keyType=fanart";
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, queryURL, null,
                response -> {
                    try{
                        JSONArray data = response.getJSONArray("data");
                        ArrayList<JSONObject> array = new ArrayList<>();
                        for(int i =0; i<data.length(); i++) {
                            array.add(data.getJSONObject(i));
                        }
                        // Highest rated first
                        Collections.sort(array, (lhs, rhs) -> {
                            try {
                                return Double.compare(rhs.getJSONObject("ratingsInfo").getDouble("average"),
                                        lhs.getJSONObject("ratingsInfo").getDouble("average"));
                            } catch (JSONException e) {
                                // An entry whose rating cannot be read compares as equal to the
                                // other entry.
                                return 0;
                            }
                        });


                        ArrayList<String> output = new ArrayList<>();
                        for(int i = 0; i<array.size(); i++){
                            output.add(BANNERS_URL + array.get(i).getString("fileName"));
                        }
                        callback.getFanarts(output);
                        Log.d(DEBUG_TAG, "Got fanart array of "+seriesID);
                    }
                    catch(Exception e){
                        Log.e(DEBUG_TAG, "Error in the response for info about the fanart of seriesID "+seriesID);
                        callback.getFanarts(null);
                    }
                }, error -> {
            Log.e(DEBUG_TAG, "Error in the request for fanart of " + seriesID);
            callback.getFanarts(null);
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                while(authToken == null){
                    if(authFailed) throw new AuthFailureError("No Tvdb login token");
                }
                String tokenAuth = "Bearer " + authToken;
                Map<String, String> params = super.getHeaders();
                Map<String, String> headers = new HashMap<>();
                params.remove("Authorization");
                headers.put("Authorization", tokenAuth);
                headers.put("Accept-Language", "en");
                headers.putAll(params);
                return headers;
            }

            @Override
            public Priority getPriority() {
                return Priority.LOW;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        requestQueue.add(jsonObjReq);
    }
    /**
     * Chooses the single highest-rated poster. If the list is empty or an entry has no rating, the
     * exception is only logged and the callback is never called.
     */
    public void getSeriesPoster(String seriesID, TvdbSeriesPosterCallback callback) {
        String queryURL = API_URL + "/series/" +seriesID+ "/images/query?keyType=poster";
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, queryURL, null,
                response -> {
                    try{
                        JSONArray data = response.getJSONArray("data");
                        // Because the best score starts at 0 and the test is strictly greater,
                        // index 0 wins when no average is above 0. For ties the first one wins, so
                        // ratings 6, 8, 8 pick index 1.
                        double maxRate = 0;
                        int maxI = 0;
                        for(int i =0; i<data.length(); i++){
                            double score =data.getJSONObject(i).getJSONObject("ratingsInfo").getDouble("average");
                            if(score > maxRate) {
                                maxI = i;
                                maxRate = score;
                            }
                        }
                        String output = BANNERS_URL + data.getJSONObject(maxI).getString("fileName");
                        callback.getPoster(output);
                        Log.d(DEBUG_TAG, "Got poster array of "+seriesID);
                    }
                    catch(Exception e){
                        Log.e(DEBUG_TAG, "Error in the response for info about the poster of seriesID "+seriesID);
                    }
                }, error -> Log.e(DEBUG_TAG, "Error in the request for poster of " + seriesID)){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                while(authToken == null){
                    if(authFailed) throw new AuthFailureError("No Tvdb login token");
                }
                String tokenAuth = "Bearer " + authToken;
                Map<String, String> params = super.getHeaders();
                Map<String, String> headers = new HashMap<>();
                params.remove("Authorization");
                headers.put("Authorization", tokenAuth);
                headers.put("Accept-Language", "en");
                headers.putAll(params);
                return headers;
            }

            @Override
            public Priority getPriority() {
                return Priority.LOW;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        requestQueue.add(jsonObjReq);
    }

    /**
     * Passes the adapter a list of matches, or null on failure. Unlike the Trakt search, one
     * malformed entry fails the whole search, not just that entry.
     */
    public void searchSeries(String name, SearchSeriesAdapter adapter) {
        // Uri.encode percent-escapes the name, so spaces and '&' cannot break the query string.
        String queryURL = API_URL + "/search/series?name="+Uri.encode(name);
        // Cancels any search still pending before this one is added. Volley does not deliver
        // responses for cancelled requests, so only the latest search reaches the adapter.
        requestQueue.cancelAll(SEARCH_TAG);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, queryURL, null,
                response -> {
                    try{
                        JSONArray data = response.getJSONArray("data");
                        ArrayList<Series> output = new ArrayList<>();
                        for(int i =0; i<data.length(); i++){
                            Series series = new Series();
                            series.name = data.getJSONObject(i).getString("seriesName");
                            series.id = ""+ data.getJSONObject(i).getInt("id");
                            series.overview = data.getJSONObject(i).getString("overview");
                            series.banner = BANNERS_URL + data.getJSONObject(i).getString("banner");
                            output.add(series);
                        }
                        adapter.setNewSeriesSearchResult(output);
                    }
                    catch(Exception e){
                        Log.e(DEBUG_TAG, "Error in the response for search of " + name);
                        adapter.setNewSeriesSearchResult(null);
                    }
                }, error -> {
            Log.e(DEBUG_TAG, "Error in the request for search of " + name);
            adapter.setNewSeriesSearchResult(null);
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                while(authToken == null){
                    if(authFailed) throw new AuthFailureError("No Tvdb login token");
                }
                String tokenAuth = "Bearer " + authToken;
                Map<String, String> params = super.getHeaders();
                Map<String, String> headers = new HashMap<>();
                params.remove("Authorization");
                headers.put("Authorization", tokenAuth);
                headers.put("Accept-Language", "en");
                headers.putAll(params);
                return headers;
            }

            @Override
            public Priority getPriority() {
                return Priority.LOW;
            }

            @Override
            public Object getTag() {
                // Volley's cancelAll compares tags by reference. Boxing the int 1 gives the same
                // cached Integer each time, so this tag matches the one passed to cancelAll.
                return SEARCH_TAG;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        requestQueue.add(jsonObjReq);
    }

    /**
     * Starts the page chain at page 1 with an empty accumulator; the callback fires once, after
     * the last page.
     */
    public void getEpisodes(String id, TvdbGetEpisodesCallback callback) {
        getEpisodes_aux(id, 1, new ArrayList<>(), callback);
    }
    private void getEpisodes_aux(String id, int currentPage, ArrayList<Episode> episodes, TvdbGetEpisodesCallback callback) {
        // A null id returns at once, without calling the callback.
        if(id == null) return;
        String queryURL = API_URL + "/series/" +id+"/episodes?page="+currentPage;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, queryURL, null,
                response -> {
                    try{
                        JSONArray data = response.getJSONArray("data");
                        JSONObject links = response.getJSONObject("links");
                        // Each page copies the episodes gathered so far into a new list and adds
                        // its own, then passes that list on to the next page.
                        ArrayList<Episode> array = new ArrayList<>(episodes);
                        for(int i =0; i<data.length(); i++) {
                            Episode episode = new Episode();
                            episode.name = data.getJSONObject(i).getString("episodeName");
                            episode.id = data.getJSONObject(i).getString("id");
                            episode.airedEpisodeNumber = data.getJSONObject(i).getInt("airedEpisodeNumber");
                            episode.airedSeason = data.getJSONObject(i).getInt("airedSeason");
                            episode.firstAired = data.getJSONObject(i).getString("firstAired");
                            // The image URL is built from the series and episode ids, not read
                            // from the response, for example BANNERS_URL + "episodes/" + seriesId
                            // + "/" + episodeId + ".jpg".
                            episode.image = BANNERS_URL + "episodes/" + id + "/" + episode.id + ".jpg";
                            episode.overview = data.getJSONObject(i).getString("overview");
                            episode.seriesID = id;
                            episode.imdbId = data.getJSONObject(i).getString("imdbId");
                            array.add(episode);
                        }
                        // Keep fetching pages until the last one, then group by season
                        int lastPageNum = links.getInt("last");
                        if(lastPageNum != currentPage){
                            getEpisodes_aux(id, currentPage+1, array, callback);
                            return;
                        }
                        else {
                            // Groups the episodes by season number; every list in the map holds at
                            // least one episode.
                            HashMap<Integer, ArrayList<Episode>> map = new HashMap<>();
                            for (Episode episode : array){
                                if(!map.containsKey(episode.airedSeason)){
                                    ArrayList<Episode> temp = new ArrayList<>();
                                    temp.add(episode);
                                    map.put(episode.airedSeason, temp);
                                }else {
                                    map.get(episode.airedSeason).add(episode);
                                }
                            }
                            ArrayList<ArrayList<Episode>> list = new ArrayList<>();
                            for (Map.Entry<Integer, ArrayList<Episode>> entry : map.entrySet()) {
                                ArrayList<Episode> season = entry.getValue();
                                // Orders the episodes within a season by their aired episode
                                // number.
                                Collections.sort(season, (e1, e2) -> e1.airedEpisodeNumber - e2.airedEpisodeNumber);
                                list.add(season);
                            }
                            // Orders the seasons by the season of their first episode, so seasons
                            // 2, 0, 1 become 0, 1, 2. get(0) cannot fail, because no season list
                            // is empty.
                            Collections.sort(list, (o1, o2) -> o1.get(0).airedSeason - o2.get(0).airedSeason);
                            callback.getEpisodes(list);
                            Log.d(DEBUG_TAG, "Got episodes list for " + id);
                        }
                    }
                    catch(JSONException e){
                        // Only JSON errors are caught here. A failure on any page ends the chain
                        // and the callback is never called.
                        Log.e(DEBUG_TAG, "Error in the response for episodes list for "+id);
                    }
                }, error -> Log.e(DEBUG_TAG, "Error in the request for episodes list for " + id)){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                while(authToken == null){
                    if(authFailed) throw new AuthFailureError("No Tvdb login token");
                }
                String tokenAuth = "Bearer " + authToken;
                Map<String, String> params = super.getHeaders();
                Map<String, String> headers = new HashMap<>();
                params.remove("Authorization");
                headers.put("Authorization", tokenAuth);
                headers.put("Accept-Language", "en");
                headers.putAll(params);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        requestQueue.add(jsonObjReq);
        Log.d(DEBUG_TAG, "Add a request for "+id+" episodes list page "+currentPage+", into the requestQueue");
    }

    /**
     * Passes the callback the series' actors sorted by sortOrder, or null when the request or the
     * response fails. Actors with any missing or mistyped field are skipped, not failed.
     */
    public void getActors(String seriesId,TvdbSeriesActorsCallback callback) {
        String queryURL = API_URL + "/series/" +seriesId+ "/actors";
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, queryURL, null,
                response -> {
                    try{
                        JSONArray data = response.getJSONArray("data");
                        ArrayList<Actor> output = new ArrayList<>();
                        for(int i =0; i<data.length(); i++){
                            try {
                                JSONObject obj = data.getJSONObject(i);
                                Actor actor = new Actor();
                                actor.id = obj.getInt("id");
                                actor.image = BANNERS_URL + obj.getString("image");
                                actor.name = obj.getString("name");
                                actor.role = obj.getString("role");
                                actor.seriesId = obj.getInt("seriesId");
                                actor.sortOrder = obj.getInt("sortOrder");
                                output.add(actor);
                            }
                            catch (Exception ignored) {
                            }
                        }
                        // Sorts by sortOrder in ascending order, so values 3, 0, 1 become 0, 1, 3.
                        Collections.sort(output, (a1, a2) -> a1.sortOrder - a2.sortOrder);
                        Log.d(DEBUG_TAG, "Got actors for " + seriesId);
                        callback.getActors(output);
                    }
                    catch(Exception e){
                        Log.e(DEBUG_TAG, "Error in the response for info about actors of seriesID "+seriesId);
                        callback.getActors(null);
                    }
                }, error -> {
            Log.e(DEBUG_TAG, "Error in the request for actors of " + seriesId);
            callback.getActors(null);
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                while(authToken == null){
                    if(authFailed) throw new AuthFailureError("No Tvdb login token");
                }
                String tokenAuth = "Bearer " + authToken;
                Map<String, String> params = super.getHeaders();
                Map<String, String> headers = new HashMap<>();
                params.remove("Authorization");
                headers.put("Authorization", tokenAuth);
                headers.put("Accept-Language", "en");
                headers.putAll(params);
                return headers;
            }

            @Override
            public Priority getPriority() {
                return Priority.LOW;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        requestQueue.add(jsonObjReq);
    }
}

/*
 * Searches Trakt's show catalog by name and passes the parsed shows to a search adapter. One
 * shared instance holds a single Volley queue, which getAuth creates from a Context, and
 * searchSeries adds its request to that queue, so getAuth must run first. Each request sends the
 * API version and key headers. The response is turned into Series objects that carry the name,
 * network, IMDb id and TVDB id, so Tvdb's lookups can use them. The adapter always receives either
 * a list, which may be empty, or null when the request or the parse failed.
 */
package com.dorreno.seriesly.tvdb;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.dorreno.seriesly.adapters.SearchSeriesAdapter;
import com.dorreno.seriesly.classes.Series;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Trakt {
    /**
     * Base URL, which can be overridden through the trakt.api.url system property; the paths below
     * are appended to it.
     */
    private static final String API_URL_TRAKT = System.getProperty("trakt.api.url", "https://api.Trakt.tv");
    private static final String DEBUG_TAG = "trakt_debug";
    private static final Trakt ourInstance = new Trakt();
    private RequestQueue requestQueue;
    private static final String API_KEY_TRAKT = "YOUR_TRAKT_API_KEY";

    public static Trakt getInstance() {
        return ourInstance;
    }


    private Trakt() {
    }

    /**
     * Only builds the request queue and sends no login request, because Trakt requests are
     * authorised by the key header alone.
     */
    public void getAuth(Context context){
        requestQueue = Volley.newRequestQueue(context);
    }

    public void searchSeries(String name, SearchSeriesAdapter adapter) {
        // The Uri builder percent-encodes the search text, so a name such as "Doctor Who" becomes
        // query=Doctor%20Who.
        String queryURL = Uri.parse(API_URL_TRAKT + "/search/show").buildUpon()
                .appendQueryParameter("query",name)
                .appendQueryParameter("extended","full")
                .build().toString();
        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(Request.Method.GET, queryURL, null,
                response -> {
                    try{
                        Log.d(DEBUG_TAG, response.toString());
                        ArrayList<Series> output = new ArrayList<>();
                        // Each result wraps its show under "show". An entry with any field missing
                        // or of the wrong type is skipped by the inner catch, so the output can be
                        // shorter than the response.
                        for(int i =0; i<response.length(); i++){
                            try {
                                Series series = new Series();
                                JSONObject obj = response.getJSONObject(i).getJSONObject("show");
                                series.name = obj.getString("title");
                                series.network = obj.getString("network");
                                series.imdbId = obj.getJSONObject("ids").getString("imdb");
                                // The numeric TVDB id is turned into a string, for example 12345
                                // becomes "12345", matching the String ids that Tvdb's calls take.
                                series.id = ""+ obj.getJSONObject("ids").getInt("tvdb");
                                output.add(series);
                            }
                            catch (Exception ignored) {
                            }
                        }
                        Log.d(DEBUG_TAG, "Got the search result for "+name);
                        // When nothing matched, this passes an empty list; null is passed only
                        // from the failure paths below.
                        adapter.setNewSeriesSearchResult(output);
                    }
                    catch(Exception e){
                        // This is reached when the response as a whole cannot be handled. Single
                        // bad entries never get here, because they are dropped inside the loop.
                        Log.d(DEBUG_TAG, "Error in the response from Trakt for " + name);
                        adapter.setNewSeriesSearchResult(null);
                    }
                }, error -> {
            // Network or HTTP failures come here, and the adapter gets null just as it does for a
            // response that could not be handled.
            Log.d(DEBUG_TAG, "Error in the request from Trakt for " + name + " ," + error.toString());
            adapter.setNewSeriesSearchResult(null);
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The headers from super are copied in last, so if super supplies one of these two
                // names, its value replaces the one put here.
                Map<String, String> params = super.getHeaders();
                Map<String, String> headers = new HashMap<>();
                headers.put("Trakt-api-version", "2");
                headers.put("Trakt-api-key", API_KEY_TRAKT);
                headers.putAll(params);
                return headers;
            }

            @Override
            public Priority getPriority() {
                // Volley serves HIGH requests ahead of the LOW ones that Tvdb uses.
                return Priority.HIGH;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        Log.d(DEBUG_TAG, "Add a request for "+name+" into the requestQueue");
        requestQueue.add(jsonArrayReq);
    }
}

/*
 * Fetches a URL over HTTP and parses the whole body as one JSON array, returning null instead of
 * throwing when the read fails or the body is not an array.
 */
package com.zenmelin.indiestar;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONParser {
    private String TAG = "INDI_STAR";
    
    public JSONArray getJSONFromUrl(String url){
        StringBuilder sb = new StringBuilder();
        try{
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while((line = reader.readLine()) != null){
                // Each line is joined back with a newline, so the parsed text is the body apart
                // from line-ending style and a final newline.
                sb.append(line).append("\n");
            }
            reader.close();
            conn.disconnect();
        }catch(IOException e){
            Log.e(TAG, "can't read " + url + ": " + e);
            // Null covers any I/O failure, including HTTP error statuses that make getInputStream
            // throw.
            return null;
        }
        
        try{
            // A JSON object or an empty body is not an array, lands in the catch below and also
            // gives null.
            return new JSONArray(sb.toString());
        }catch(JSONException e){
            Log.e(TAG, "not a JSON array from " + url + ": " + e);
            return null;
        }
    }
}

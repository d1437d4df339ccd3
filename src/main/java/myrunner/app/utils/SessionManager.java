/*
 * Keeps every value in the private SharedPreferences file "session". Each put uses apply, so the
 * new value is readable at once and written to disk later. When a key is absent, the getters give
 * "", 0 or false. The recent-city list is stored through putString as one JSON array string under
 * the caller's key. load reverses that string into HistoryCityData objects.
 */
package myrunner.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import myrunner.app.data.HistoryCityData;

/**
 * The app's saved values (session, remember-me, operator's bus) and the recent-city list.
 */
public class SessionManager {

    private final SharedPreferences preferences;

    public SessionManager(Context context) {
        preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // The default "" means callers cannot tell an unset key from a saved empty string.
        return preferences.getString(key, "");
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void save(String key, ArrayList<HistoryCityData> cities) {
        // Each city becomes {"id":…, "name":…}. For example, id 4 and name "Harare" give
        // [{"id":4,"name":"Harare"}].
        JSONArray array = new JSONArray();
        for (HistoryCityData city : cities) {
            JSONObject item = new JSONObject();
            try {
                item.put("id", city.id);
                item.put("name", city.name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(item);
        }
        // Each save replaces the entire list stored under the key.
        putString(key, array.toString());
    }

    /** The saved list, or null when nothing was saved under the key. */
    public ArrayList<HistoryCityData> load(String key) {
        String saved = preferences.getString(key, null);
        // null appears only when the key was never saved. Saving an empty list stores "[]", which
        // loads as an empty list.
        if (saved == null) {
            return null;
        }
        ArrayList<HistoryCityData> cities = new ArrayList<>();
        // A parse error ends the loop, and the cities read before it are returned. A malformed
        // string therefore gives an empty list, not null.
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                HistoryCityData city = new HistoryCityData();
                city.id = array.getJSONObject(i).getInt("id");
                city.name = array.getJSONObject(i).getString("name");
                cities.add(city);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cities;
    }
}

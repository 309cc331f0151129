/*
 * Keeps access tokens keyed by client id in insertion order and converts them to and from a flat
 * JSON object of string values. jsonDeserialize rebuilds a store from what jsonSerializeString
 * writes, and the first-stored getters read the oldest remaining entry.
 */
package com.welvibex.nativesso;

import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenStorage {

    /**
     * Insertion order decides which entry the first-stored getters return.
     */
    private Map<String, String> mTokensMap;

    public TokenStorage() {
        mTokensMap = new LinkedHashMap<>();
    }

    /**
     * Adopts the given map as is; only jsonDeserialize calls it.
     */
    private TokenStorage(Map<String, String> map) {
        mTokensMap = map;
    }

    public static TokenStorage jsonDeserialize(String jsonString) throws JSONException {

        // A null string yields an empty store, while malformed JSON makes the JSONObject
        // constructor throw.
        if (jsonString == null) {
            return new TokenStorage();
        }

        JSONObject json = new JSONObject(jsonString);
        Map<String, String> fromJsonMap = new LinkedHashMap<>();
        Iterator<String> iter = json.keys();

        while (iter.hasNext()) {
            String key = iter.next();
            try {
                Object value = json.get(key);
                // Only JSONException is caught, so a non-string value such as a number raises
                // ClassCastException out of the method.
                fromJsonMap.put(key, (String) value);
            } catch (JSONException e) {
                Log.e("seidms_TokenStorage", "Failed to get value for " + key + " from JSONObject." + Arrays.toString(e.getStackTrace()));
                // There was a problem getting the key-value pair out of the json.
            }
        }
        return new TokenStorage(fromJsonMap);
    }

    public void addToken(String clientId, String accessToken) {
        // Adding a token for an existing client id replaces it but keeps that entry's original
        // position.
        mTokensMap.put(clientId, accessToken);
    }

    public void removeToken(String clientId) {
        mTokensMap.remove(clientId);
    }

    /**
     * Throws NoSuchElementException when the store is empty, as getFirstStoredAccessToken does
     * too.
     */
    public String getFirstStoredClientId() {
        return mTokensMap.entrySet().iterator().next().getKey();
    }

    public String getFirstStoredAccessToken() {
        return mTokensMap.entrySet().iterator().next().getValue();
    }

    /**
     * Returns the backing map itself, so changes through it alter this store.
     */
    public Map<String, String> getTokensMap() {
        return mTokensMap;
    }

    @Override
    public String toString() {
        return "TokenStorage{" +
                "TokensMap=" + mTokensMap +
                '}';
    }

    public JSONObject jsonSerialize() {
        JSONObject json = new JSONObject();
        for (String key : mTokensMap.keySet()) {
            try {
                json.put(key, mTokensMap.get(key));
            } catch (JSONException e) {
                // Rethrown unchecked so callers of jsonSerialize need not handle JSONException.
                throw new IllegalStateException("JSONException thrown in violation of contract", e);
            }
        }
        return json;
    }

    public String jsonSerializeString() {
        return jsonSerialize().toString();
    }


}

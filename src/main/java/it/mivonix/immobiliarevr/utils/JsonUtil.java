/*
 * Reads typed values out of Gson JSON objects, using fallbacks instead of failures for absent or
 * null keys, and parses JSON text into an array or an object. Each field getter returns its type's
 * default (empty string, 0, 0.0 or false) when the key is missing, and logs that case. It returns
 * the same default, without logging, when the value is JSON null.
 */
package it.mivonix.immobiliarevr.utils;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsonUtil {
    public static String getJsonStringField(JsonObject json_object, String key) {
        String value = "";
        // has() is true for a key that is present with a JSON null value, hence the second check.
        if (json_object.has(key)) {
            if (!json_object.get(key).isJsonNull())
                value = json_object.get(key).getAsString();
        } else {
            Log.d("JsonUtil", "Missing value for key " + key + "!");
        }
        return value;
    }

    public static int getJsonIntField(JsonObject json_object, String key) {
        int value = 0;
        if (json_object.has(key)) {
            if (!json_object.get(key).isJsonNull())
                value = json_object.get(key).getAsInt();
        } else {
            Log.d("JsonUtil", "Missing value for key " + key + "!");
        }
        return value;
    }

    public static float getJsonFloatField(JsonObject json_object, String key) {
        float value = 0;
        if (json_object.has(key)) {
            if (!json_object.get(key).isJsonNull())
                value = json_object.get(key).getAsFloat();
        } else {
            Log.d("JsonUtil", "Missing value for key " + key + "!");
        }
        return value;
    }

    /**
     * Returns a boxed Double; the explicit null branch yields 0.0, the same as the missing-key
     * default, so callers never get null.
     */
    public static Double getJsonDoubleField(JsonObject json_object, String key) {
        Double value = 0.0;
        if (json_object.has(key)) {
            if (json_object.get(key).isJsonNull())
                value = 0.0;
            else
                value = json_object.get(key).getAsDouble();
        } else {
            Log.d("JsonUtil", "Missing value for key " + key + "!");
        }
        return value;
    }

    public static boolean getJsonBooleanField(JsonObject json_object, String key) {
        boolean value = false;
        if (json_object.has(key)) {
            if (!json_object.get(key).isJsonNull())
                value = json_object.get(key).getAsBoolean();
        } else {
            Log.d("JsonUtil", "Missing value for key " + key + "!");
        }
        return value;
    }

    /**
     * Returns null when the text cannot be parsed or its top level is not an array, since the
     * getAsJsonArray failure is caught together with parse errors.
     */
    public static JsonArray getJsonArrayFromString(String jsonString) {
        JsonArray jsonArray = null;

        try
        {
            JsonParser parser = new JsonParser();
            jsonArray = parser.parse(jsonString).getAsJsonArray();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    /**
     * Follows the same null-on-failure rule as getJsonArrayFromString, here for a top-level
     * object.
     */
    public static JsonObject getJsonObjectFromString(String jsonString) {
        JsonObject jsonObject = null;

        try
        {
            JsonParser parser = new JsonParser();
            jsonObject = parser.parse(jsonString).getAsJsonObject();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}

package com.peltevan.client.unit;

import android.content.SharedPreferences;

import com.peltevan.client.system.Application;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;

/**
 * OData calls on one class of the server: ClassName and Filter (or key) make the URL, the user in
 * the app preferences signs it with Basic auth.
 */
public class APICall {

    private static final String ROOT = "https://www.shipping-portal.example/api/odata/";

    private String className;

    public APICall(String className) {
        this.className = className;
    }

    /**
     * GET ClassName + filter; returns the reply's "value" array, or null when the server does not
     * answer 200.
     */
    public JsonArray fetchObject(String filter) throws IOException {
        HttpURLConnection conn = open(ROOT + className + filter, "GET");
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            JsonReader jsonReader = new JsonReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            return new JsonParser().parse(jsonReader).getAsJsonObject().get("value").getAsJsonArray();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * PATCH (as a tunnelled POST) of the entity with this key; returns the reason phrase, or null
     * when the server refuses.
     */
    public String mergeObject(String key, String parameter) throws IOException {
        HttpURLConnection conn = open(ROOT + className + "(" + key + ")", "POST");
        conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        return send(conn, parameter);
    }

    /**
     * POST to the entity's bound function; returns the reason phrase, or null when the server
     * refuses.
     */
    public String postObject(String key, String parameter, String function) throws IOException {
        return send(open(ROOT + className + "(" + key + ")/" + function, "POST"), parameter);
    }

    private String send(HttpURLConnection conn, String parameter) throws IOException {
        try {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(parameter.getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            return status >= 200 && status < 300 ? conn.getResponseMessage() : null;
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String strURL, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(strURL).openConnection();
        conn.setRequestMethod(method);
        conn.setUseCaches(false);
        SharedPreferences UserInfo = Application.getPreferences();
        String authString = UserInfo.getString("UserName", "") + ":" + UserInfo.getString("Password", "");
        conn.setRequestProperty("Authorization", "Basic " + new String(new Base64().encode(authString.getBytes())));
        return conn;
    }
}

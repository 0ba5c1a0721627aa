/*
 * Sends a JSON body by HTTP POST with Basic credentials read from the app preferences, then turns
 * the response into a result chosen by the type string given to the constructor. For "login",
 * error statuses become code strings. For "StatusWithResult", the status and message come back in
 * a map and the body is never read. Other types map known statuses to the constants below. Only a
 * 200 response reaches the JSON parsing step, where the type picks what is extracted.
 */
package com.peltevan.client.unit;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltevan.client.system.Application;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

public class ServerUtilities {
	/**
	 * Sentinel results returned by Post for specific statuses; callers compare the returned Object
	 * against these.
	 */
	public static final String HAVE_SAME_QUOTE = "HAVE_SAME_QUOTE";
	public static final String QUOTE_OFF_SHELVE = "QUOTE_OFF_SHELVE";
	public static final String HAVE_SOMEONE_POST = "HAVE_SOMEONE_POST";
	public static final String NO_MATCH = "NO_MATCH";
	public static final String NOT_MODIFIED = "NOT_MODIFIED";
	public static final String POINTS_NOT_ENOUGH = "POINTS_NOT_ENOUGH";
	/**
	 * Returned for any non-200 status that no other branch maps.
	 */
	public static final String SEARCH_ERROR = "ERROR";

	/**
	 * Chooses both the status mapping and what is taken from the response body; type names that
	 * match no extraction branch yield an empty string.
	 */
	private String type;
	private Context context;

	public ServerUtilities(Context context, String type) {
		this.context = context;
		this.type = type;
	}

	public Object Post(String strURL, String jsonResult) throws IOException {
		String result = "";
		URL url;
		try {
			url = new URL(strURL);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + strURL);
		}
		Log.i("YOzPOST", "Posting to " + url);
		byte[] bytes = jsonResult.getBytes();
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		// The body length is fixed from the byte count, so exactly these bytes must be written.
		conn.setFixedLengthStreamingMode(bytes.length);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type",
				"application/json;charset=UTF-8");
		// post the request
		SharedPreferences UserInfo = Application.getPreferences();
		// Missing preferences default to empty, giving just ":" as credentials.
		String authString = UserInfo.getString("UserName", "") + ":"
				+ UserInfo.getString("Password", "");
		// Base64 of "user:password" with a "Basic " prefix; for example "a:b" becomes "Basic
		// YTpi".
		String authStringEnc = "Basic "
				+ new String(new Base64().encode(authString.getBytes()));
		conn.setRequestProperty("Authorization", authStringEnc);
		// Writing the body sends the request, so every request property has to be set before this
		// point.
		OutputStream out = conn.getOutputStream();
		out.write(bytes);
		out.close();
		// The finally block disconnects on every return and on every exception from here on.
		try {

		// handle the response
		int status = conn.getResponseCode();
		String sStatus = conn.getResponseMessage();
		// If response is not success
		if (type.equals("login")) {
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED)
				return "401";
			else if (status == HttpURLConnection.HTTP_FORBIDDEN) // 403 - 權限不足
				return "403";
			else if (status == HttpURLConnection.HTTP_NOT_FOUND) // 404 - 找不到指定網址
				return "404";
			else if (status == HttpURLConnection.HTTP_BAD_METHOD) // 405 - 不允許的 method
				return "405";
			else if (status == HttpURLConnection.HTTP_NOT_ACCEPTABLE) // 406 - 格式錯誤
				return "406";
			else if (status != HttpURLConnection.HTTP_OK)
				return SEARCH_ERROR;
		} else if (type.equals("StatusWithResult")) {
			// The map holds the Integer status under "status" and the server's reason phrase under
			// "result".
			HashMap<String, Object> result1 = new HashMap<String, Object>();
			result1.put("status", status);
			result1.put("result", sStatus);
			return result1;
		} else {
			// Callers must check the runtime type: most cases return a String constant, but 406
			// returns the Integer 406.
			if (status == HttpURLConnection.HTTP_PAYMENT_REQUIRED) // 402 - 點數不足
				return POINTS_NOT_ENOUGH;
			else if (status == HttpURLConnection.HTTP_NOT_ACCEPTABLE) // 406 - 格式錯誤
				return HttpURLConnection.HTTP_NOT_ACCEPTABLE;
			else if (status == HttpURLConnection.HTTP_CONFLICT) // 409 - 重複報價
				return HAVE_SAME_QUOTE;
			else if (status == HttpURLConnection.HTTP_GONE) // 410 - 已有人投標
				return HAVE_SOMEONE_POST;
			else if (status == 417) // 417 - 物流商不在排單範圍內
				return NO_MATCH;
			else if (status == HttpURLConnection.HTTP_NOT_FOUND) // 404 - 報價已下架
				return QUOTE_OFF_SHELVE;
			else if (status == 416) // 416 - 報價資料未做變更
				return NOT_MODIFIED;
			else if (status != HttpURLConnection.HTTP_OK) { // 200 - OK
				Log.i("PostError", status + " " + sStatus);
				return SEARCH_ERROR;
			}
		}

		// Reached only on a 200 response.
		JsonReader jsonReader = new JsonReader(new InputStreamReader(
				conn.getInputStream()));
		JsonParser jp = new JsonParser();
		JsonElement rootElement = jp.parse(jsonReader);

		// "json" expects an object whose "value" is an array and returns that array's JSON text.
		// "favorite" expects "value" to be a primitive. "string" ignores the parsed body and
		// returns the reason phrase.
		if (type.equals("json"))
			result = rootElement.getAsJsonObject().get("value").getAsJsonArray()
					.toString();
		else if (type.equals("string"))
			result = sStatus;
		else if (type.equals("login"))
			result = rootElement.getAsJsonObject().toString();
		else if (type.equals("favorite")) {
			result = rootElement.getAsJsonObject().get("value").getAsString();
		}
		jsonReader.close();
		if (conn != null)
			conn.disconnect();
		return result;
		} finally {
			conn.disconnect();
		}
	}
}

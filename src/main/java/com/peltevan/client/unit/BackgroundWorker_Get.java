/*
 * Runs an APICall fetch off the main thread and passes the resulting JsonArray to the creating
 * context, then may open an activity. The parameter map supplies ClassName, an optional Filter and
 * Destination. The context must implement AsyncCallBack, or the constructor's cast throws
 * ClassCastException.
 */
package com.peltevan.client.unit;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.gson.JsonArray;

import java.util.HashMap;

public class BackgroundWorker_Get extends AsyncTask<HashMap<String, String>, Void, JsonArray> {

    private Context context;
    private Class destination;
    private AsyncCallBack listener;

    public BackgroundWorker_Get(Context context) {
        this.context = context;
        listener = (AsyncCallBack) context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected JsonArray doInBackground(HashMap<String, String>... params) {
        JsonArray output = null;

        try {

            APICall api = new APICall(params[0].get("ClassName"));

            // Without a Filter key no request is made, and the result stays null.
            if (params[0].containsKey("Filter"))
                output = api.fetchObject(params[0].get("Filter"));

            if (params[0].get("Destination") != "")
                destination = Class.forName(params[0].get("Destination"));
        } catch (Exception e) {
            // If the fetch succeeded and only the Destination lookup failed, the fetched output is
            // still returned.
            e.printStackTrace();
        }

        return output;
    }

    @Override
    protected void onPostExecute(JsonArray result) {
        if (listener != null) {
            listener.getResult(result);
            // getResult runs first, even for a null result. An activity opens only when the result
            // is non-null and a destination class was resolved.
            if (result != null)
                if (destination != null) {
                    Intent intent = new Intent(context, destination);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
        }
    }

    public interface AsyncCallBack {
        void getResult(JsonArray result);
    }
}

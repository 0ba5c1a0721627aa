/*
 * Sends a PATCH or POST through APICall on a background thread and returns the response string to
 * the creating context. That context must implement AsyncCallBack. The Verb key selects
 * mergeObject or postObject, which take Key and Parameter, plus Function for POST. Destination
 * names the activity opened afterwards.
 */
package com.peltevan.client.unit;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.HashMap;

public class BackgroundWorker_Verb extends AsyncTask<HashMap<String, String>, Void, String> {

    private Context context;
    private Class destination;
    private AsyncCallBack listener;

    public BackgroundWorker_Verb(Context context) {
        this.context = context;
        listener = (AsyncCallBack) context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(HashMap<String, String>... params) {
        String output = null;

        try {

            APICall api = new APICall(params[0].get("ClassName"));

            // A missing Verb, or any verb other than PATCH or POST, sends nothing and leaves the
            // output null.
            if (params[0].containsKey("Verb") && params[0].get("Verb").equals("PATCH"))
                output = api.mergeObject(params[0].get("Key"), params[0].get("Parameter"));
            else if (params[0].containsKey("Verb") && params[0].get("Verb").equals("POST"))
                output = api.postObject(params[0].get("Key"), params[0].get("Parameter"), params[0].get("Function"));
            // Resolved only after the request. If this lookup throws, the catch still lets the
            // response already in output be returned.
            destination = Class.forName(params[0].get("Destination"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return output;
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            listener.getResult(result);
            // Starts the destination only for a non-null response. Unlike the fetch worker, this
            // intent carries no flags.
            if (result != null)
                if (destination != null) {
                    Intent intnet = new Intent(context, destination);
                    context.startActivity(intnet);
                }
        }
    }

    public interface AsyncCallBack {
        void getResult(String result);
    }
}

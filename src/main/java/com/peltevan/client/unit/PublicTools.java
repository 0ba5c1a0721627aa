/*
 * Static helpers shared by client screens: a fixed list of currency choices built from string
 * resources, a bounded random integer, a background download of the update package that shows
 * progress in a notification and then opens the system installer, the push-service device id, and
 * styling for two-line location labels. The methods share no state, and each call stands on its
 * own. The download method returns at once and does its work on a new thread. It reports failure
 * with a toast posted to the calling Activity's UI thread.
 */
package com.peltevan.client.unit;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.push.CloudPushService;
import com.peltevan.client.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class PublicTools {

    /**
     * Builds a new list of 19 maps in a fixed order, numbered 01 to 19 by their resource names.
     * Each map has "currency_chinese", the localized label read from string resources through the
     * given context, and "currency_english", the three-letter code. Callers can match on either
     * key, or use a list index to find the same currency each time.
     */
    public static ArrayList<HashMap<String, String>> SetCurrency(Context context) {
        ArrayList<HashMap<String, String>> ary_currency = new ArrayList<>();

        // Each entry gets its own HashMap, so the list never holds the same map twice and callers
        // can change one entry without touching the others.
        HashMap<String, String> mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency01));
        mapCurrency.put("currency_english", "NTD");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency02));
        mapCurrency.put("currency_english", "USD");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency03));
        mapCurrency.put("currency_english", "EUR");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency04));
        mapCurrency.put("currency_english", "CNY");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency05));
        mapCurrency.put("currency_english", "HKD");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency06));
        mapCurrency.put("currency_english", "AUD");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency07));
        mapCurrency.put("currency_english", "CAD");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency08));
        mapCurrency.put("currency_english", "CHF");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency09));
        mapCurrency.put("currency_english", "GBP");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency10));
        mapCurrency.put("currency_english", "IDR");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency11));
        mapCurrency.put("currency_english", "JPY");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency12));
        mapCurrency.put("currency_english", "KRW");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency13));
        mapCurrency.put("currency_english", "MYR");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency14));
        mapCurrency.put("currency_english", "NZD");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency15));
        mapCurrency.put("currency_english", "PHP");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency16));
        mapCurrency.put("currency_english", "SEK");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency17));
        mapCurrency.put("currency_english", "SGD");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency18));
        mapCurrency.put("currency_english", "THB");
        ary_currency.add(mapCurrency);

        mapCurrency = new HashMap<>();
        mapCurrency.put("currency_chinese", context.getString(R.string.quote_upload_currency19));
        mapCurrency.put("currency_english", "VND");
        ary_currency.add(mapCurrency);

        return ary_currency;
    }

    /**
     * Returns a value in the closed range [min, max]. For example, min=1 and max=6 gives
     * nextInt(6), which is 0..5, and adding 1 makes it 1..6. If max is less than min, the bound
     * passed to nextInt is zero or negative and Random throws IllegalArgumentException.
     */
    public static int randInt(int min, int max) {

        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        // A new Random is built on each call, so results do not depend on earlier calls.
        return randomNum;
    }

    /**
     * Starts the update download and returns at once. The worker thread streams
     * VersionData.FileUrl into the download folder on external storage, updates a notification as
     * the percentage grows, and then opens the saved file with the package-installer MIME type.
     * The context must be an Activity, because the failure path casts it to show a toast.
     */
    public static void DownloadAPKFromServer(final Context context) {
        File apkFile = new File(Environment.getExternalStorageDirectory() + "/download/LetsCargo.apk");

        // Any earlier copy is deleted first, so the installer never opens an old package if the
        // new transfer writes nothing.
        if (apkFile.exists()) {
            apkFile.delete();
        }

        // The manager and builder are final so the worker thread can capture them. The same
        // builder is changed in place for each progress step and for the final "install now" text.
        final NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.download_update))
                .setSmallIcon(R.drawable.ic_launcher);

        // Network I/O runs off the calling thread, because Android throws
        // NetworkOnMainThreadException for network access on the main thread.
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection c = null;
                FileOutputStream fos = null;
                InputStream is = null;
                try {
                    URL url = new URL(VersionData.FileUrl);
                    c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("GET");
                    c.connect();
                    // This is -1 when the server sends no length. The progress check below then
                    // never runs, and only the final notification appears.
                    int lenghtOfFile = c.getContentLength();
                    String PATH = Environment.getExternalStorageDirectory() + "/download/";
                    File file = new File(PATH);
                    // mkdirs makes the download folder if it is missing. If the folder already
                    // exists it does nothing, and its result is not checked.
                    file.mkdirs();
                    File outputFile = new File(file, "LetsCargo.apk");
                    fos = new FileOutputStream(outputFile);
                    is = c.getInputStream();
                    byte[] buffer = new byte[1024];
                    long total = 0;
                    int currentProgress = 0;
                    int len1 = 0;
                    while ((len1 = is.read(buffer)) != -1) {
                        total += len1;
                        final long finalTotal = total;
                        // The notification is posted only when the whole percentage changes. That
                        // means at most about 100 updates, not one per 1 KB block. Example: for a
                        // 2048-byte file, the first 1024-byte read gives 1024*100/2048 = 50, so
                        // progress jumps from 0 to 50. The multiply is done on a long, so large
                        // files do not overflow int.
                        if (lenghtOfFile > 0 && currentProgress != (int) ((finalTotal * 100) / lenghtOfFile)) {
                            currentProgress = (int) ((finalTotal * 100) / lenghtOfFile);
                            mBuilder.setProgress(100, currentProgress, false);
                            // Notification id 1 is used every time, so each post replaces the same
                            // notification instead of adding new ones.
                            mNotifyManager.notify(1, mBuilder.build());
                        }
                        fos.write(buffer, 0, len1);
                    }
                    // Both streams are closed before the installer is started, so the file is
                    // fully written when the installer reads it.
                    fos.close();
                    is.close();
                    // setProgress(0, 0, false) removes the progress bar and leaves the "install
                    // now" text.
                    mBuilder.setContentText(context.getString(R.string.install_now)).setProgress(0, 0, false);
                    mNotifyManager.notify(1, mBuilder.build());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/LetsCargo.apk")), "application/vnd.android.package-archive");
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from this worker thread
                    // without needing an Activity task to attach to.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (IOException e) {
                    // The toast is posted with runOnUiThread because this catch block runs on the
                    // worker thread. The cast throws ClassCastException if the context is not an
                    // Activity.
                    e.printStackTrace();
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastManagement toastManagement = new ToastManagement(context);
                            toastManagement.ShowToast(context.getString(R.string.download_error));
                        }
                    });
                } catch (RuntimeException e) {
                    // Unchecked failures during the transfer get the same log-and-toast handling
                    // as I/O errors.
                    e.printStackTrace();
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastManagement toastManagement = new ToastManagement(context);
                            toastManagement.ShowToast(context.getString(R.string.download_error));
                        }
                    });
                } finally {
                    // The finally block runs after success as well. Closing an already-closed
                    // FileOutputStream does nothing, and any close error is ignored so the
                    // connection is still disconnected.
                    try { if (fos != null) fos.close(); } catch (IOException ignored) { }
                    try { if (is != null) is.close(); } catch (IOException ignored) { }
                    if (c != null) c.disconnect();
                }
            }
        }).start();
    }

    /**
     * Returns the device id held by the Alibaba cloud push service, read from the SDK's service
     * registry on each call.
     */
    public static String GetDeviceId() {
        CloudPushService cloudPushService = AlibabaSDK.getService(CloudPushService.class);
        return cloudPushService.getDeviceId();
    }

    /**
     * Shrinks to 60% and greys everything from the first newline to the end, which marks the
     * second line as secondary. Example: "AB\nCD" gives start=2 and end=5, so the newline and "CD"
     * are styled and "AB" stays unchanged.
     */
    public static SpannableString SetSearchLocString(String locInput) {
        SpannableString locOutput = new SpannableString(locInput);
        int start = locInput.indexOf("\n");
        if (start < 0) return locOutput; // en_US shows the English half alone: nothing to shrink
        int end = locInput.length();
        locOutput.setSpan(new RelativeSizeSpan(0.6f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        locOutput.setSpan(new ForegroundColorSpan(Color.parseColor("#686868")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return locOutput;
    }

    /**
     * Same as SetSearchLocString, but the second line is scaled to 75% instead of 60%, so it stays
     * larger in truck-location lists. Input with no newline is returned unstyled.
     */
    public static SpannableString SetSearchTruckLocString(String locInput) {
        SpannableString locOutput = new SpannableString(locInput);
        int start = locInput.indexOf("\n");
        if (start < 0) return locOutput;
        int end = locInput.length();
        locOutput.setSpan(new RelativeSizeSpan(0.75f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        locOutput.setSpan(new ForegroundColorSpan(Color.parseColor("#686868")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return locOutput;
    }

}

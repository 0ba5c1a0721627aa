/*
 * Handles push messages for a signed-in user. onMessage parses the JSON payload into static fields
 * on Constant and sends a broadcast whose action depends on deliveryMethod. It then sets flags in
 * the "Notification" shared preferences according to pushType and calls ShowNotification to post a
 * system notification. Those static fields are state shared by the two methods: ShowNotification
 * reads pushParameter and pushMessage, which onMessage has just written. The notification, opened
 * and removed callbacks of the push SDK's MessageReceiver have empty bodies.
 */
package com.peltevan.client.unit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.peltevan.client.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlibabaReceiver extends MessageReceiver {

    @Override
    public void onMessage(Context context, CPushMessage cPushMessage) {

        try {

            // The whole message is ignored while no UserId is stored; the empty-string default
            // makes a missing key count the same as being signed out.
            SharedPreferences preferences = com.peltevan.client.system.Application.getPreferences();
            String strUserId = preferences.getString("UserId", "");

            if (!strUserId.equals("")) {
                String content = cPushMessage.getContent();
                Log.d("YOzContent", content);
                // new JSONObject throws JSONException on content that is not JSON. Each get below
                // throws if its key is missing. Fields assigned before the failing key keep their
                // new values, later ones keep old values, and nothing after this block runs.
                JSONObject messageObject = new JSONObject(content);
                // Values are stored with toString, so numbers or booleans in the payload become
                // their text form, e.g. a pushType of 31 becomes "31".
                com.peltevan.client.model.Constant.pushMessage = messageObject.get("alert").toString();
                com.peltevan.client.model.Constant.pushParameter = messageObject.get("parameter").toString();
                com.peltevan.client.model.Constant.pushType = messageObject.get("pushType").toString();
                com.peltevan.client.model.Constant.deliveryMethod = messageObject.get("deliveryMethod").toString();

                // deliveryMethod values other than "1", "2" and "3" send no broadcast, but the
                // rest of the processing still runs.
                if (com.peltevan.client.model.Constant.deliveryMethod.equals("1")) {
                    Intent Broadcast_MessageOcean = new Intent("com.peltevan.client.message.ocean");
                    context.sendBroadcast(Broadcast_MessageOcean);
                } else if (com.peltevan.client.model.Constant.deliveryMethod.equals("2")) {
                    Intent Broadcast_MessageAir = new Intent("com.peltevan.client.message.air");
                    context.sendBroadcast(Broadcast_MessageAir);
                } else if (com.peltevan.client.model.Constant.deliveryMethod.equals("3")) {
                    Intent Broadcast_MessageTruck = new Intent("com.peltevan.client.message.truck");
                    context.sendBroadcast(Broadcast_MessageTruck);
                }

                Intent service = new Intent(context, com.peltevan.client.model.Constant.class);
                context.startService(service);

                //判断是否需要修改通知
                if (com.peltevan.client.model.Constant.pushType.equals("31")
                        || com.peltevan.client.model.Constant.pushType.equals("32")
                        || com.peltevan.client.model.Constant.pushType.equals("71")
                        || com.peltevan.client.model.Constant.pushType.equals("72")
                        || com.peltevan.client.model.Constant.pushType.equals("73")
                        || com.peltevan.client.model.Constant.pushType.equals("74")
                        || com.peltevan.client.model.Constant.pushType.equals("75")
                        || com.peltevan.client.model.Constant.pushType.equals("76")
                        || com.peltevan.client.model.Constant.pushType.equals("77")
                        || com.peltevan.client.model.Constant.pushType.equals("78")
                        || com.peltevan.client.model.Constant.pushType.equals("79")
                        || com.peltevan.client.model.Constant.pushType.equals("80")
                        || com.peltevan.client.model.Constant.pushType.equals("70")) {

                    // Reads deliveryMethod again from the JSON, so it equals
                    // Constant.deliveryMethod. Only "1" and "2" set a flag here; "3" sets none.
                    String shipmentName = messageObject.get("deliveryMethod").toString();
                    // All flags in this method go to the same private "Notification" preferences
                    // file, stored as the string "true" rather than a boolean.
                    SharedPreferences my_preferences1 = context.getSharedPreferences("Notification", context.MODE_PRIVATE);
                    if (shipmentName.equals("1")) {
                        // commit writes to disk synchronously on the calling thread before
                        // returning.
                        my_preferences1.edit().putString("deliveryMethodOcean", "true").commit();
                    } else if (shipmentName.equals("2")) {
                        my_preferences1.edit().putString("deliveryMethodAir", "true").commit();
                    }
                }
                //判断是否有报价返回消息
                if (com.peltevan.client.model.Constant.pushType.equals("91")
                        || com.peltevan.client.model.Constant.pushType.equals("92")) {
                    SharedPreferences my_preferences2 = context.getSharedPreferences("Notification", context.MODE_PRIVATE);
                    // Both "91" and "92" set quoteReturn, but only "92" gets the quote_return
                    // extras in ShowNotification; "91" falls through to the plain intent there.
                    my_preferences2.edit().putString("quoteReturn", "true").commit();
                }
                //判断是否有消息申报返回消息
                if (com.peltevan.client.model.Constant.pushType.equals("41")
                        || com.peltevan.client.model.Constant.pushType.equals("42")
                        || com.peltevan.client.model.Constant.pushType.equals("51")
                        || com.peltevan.client.model.Constant.pushType.equals("52")
                        ) {
                    SharedPreferences my_preferences2 = context.getSharedPreferences("Notification", context.MODE_PRIVATE);
                    // Sets the clearance flag for "41", "42", "51" and "52". ShowNotification
                    // gives clearance extras only to type "43".
                    my_preferences2.edit().putString("clearance", "true").commit();
                }

                // Every push type except "73" sets the unread marker, including types that none of
                // the groups above match.
                if (!com.peltevan.client.model.Constant.pushType.equals("73")) {
                    SharedPreferences my_preferences = context.getSharedPreferences("Notification", context.MODE_PRIVATE);
                    my_preferences.edit().putString("unread", "unread").commit();
                }

                // Passes the static fields just set. ShowNotification also reads pushParameter and
                // currentOrderId straight from Constant.
                ShowNotification(context, com.peltevan.client.model.Constant.pushType, com.peltevan.client.model.Constant.deliveryMethod, com.peltevan.client.model.Constant.pushMessage);
            }


        } catch (JSONException e) {
            // Both handlers only print the trace, so a malformed payload is dropped with no
            // notification and no flags written after the failure point.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotification(Context context, String s, String s1, Map<String, String> map) {

    }

    @Override
    public void onNotificationOpened(Context context, String s, String s1, String s2) {

    }

    @Override
    public void onNotificationRemoved(Context context, String s) {

    }

    /**
     * Chooses the extras for the BodyActivity tap intent from the push type, then posts the
     * notification under one fixed id.
     */
    private void ShowNotification(Context context, String type, String orderType, String strPushMessage) {

        // Posts nothing when the push concerns the order currently open. For example, a
        // currentOrderId of "A12" and a parameter of "A12" suppress the notification. A null
        // currentOrderId never suppresses it.
        if (com.peltevan.client.model.Constant.pushParameter == null
                || com.peltevan.client.model.Constant.pushMessage == null
                || (com.peltevan.client.model.Constant.currentOrderId != null
                    && com.peltevan.client.model.Constant.currentOrderId.equals(com.peltevan.client.model.Constant.pushParameter))) return;

        Intent notifyIntent = null;
        Bundle bundle;

        // Order-related types open BodyActivity with Type "order" and an OrderType derived from
        // the delivery method.
        if (type.equals("31")
                || type.equals("32")
                || type.equals("71")
                || type.equals("72")
                || type.equals("73")
                || type.equals("74")
                || type.equals("75")
                || type.equals("76")
                || type.equals("77")
                || type.equals("77")
                || type.equals("78")
                || type.equals("79")
                || type.equals("70")
                || type.equals("80")) {
            notifyIntent = new Intent(context, com.peltevan.client.BodyActivity.class);
            bundle = new Bundle();
            bundle.putString("Type", "order");
            // "1" maps to ocean and "2" to air. Any other value except "3" leaves OrderType unset.
            if (orderType.equals("1"))
                bundle.putString("OrderType", "ocean");
            else if (orderType.equals("2"))
                bundle.putString("OrderType", "air");
            else if (orderType.equals("3")) {
                bundle.putString("OrderType", "truck");
                // For truck orders the parameter is split on commas. For example, "2,ON1,TN9"
                // gives PageStatus "2", OrderNum "ON1" and TrackingNum "TN9". Fewer than three
                // parts throws ArrayIndexOutOfBoundsException, which the catch in onMessage
                // absorbs, so no notification is shown.
                String string = com.peltevan.client.model.Constant.pushParameter;
                String[] st = string.split(",");
                bundle.putString("PageStatus", st[0]);
                bundle.putString("OrderNum", st[1]);
                bundle.putString("TrackingNum", st[2]);
            }

            notifyIntent.putExtras(bundle);
        } else if (type.equals("92")) {
            notifyIntent = new Intent(context, com.peltevan.client.BodyActivity.class);
            bundle = new Bundle();
            bundle.putString("Type", "quote_return");
            if (orderType.equals("1"))
                bundle.putString("OrderType", "ocean");
            else if (orderType.equals("2"))
                bundle.putString("OrderType", "air");
            notifyIntent.putExtras(bundle);
        } else if (type.equals("43")) {
            notifyIntent = new Intent(context, com.peltevan.client.BodyActivity.class);
            bundle = new Bundle();
            bundle.putString("Type", "clearance");
            notifyIntent.putExtras(bundle);
        } else {
            // Any other type opens BodyActivity with no extras.
            notifyIntent = new Intent(context, com.peltevan.client.BodyActivity.class);
        }

        // CLEAR_TOP reuses a BodyActivity already on the back stack and finishes the activities
        // above it. Every push uses request code 0, so with UPDATE_CURRENT the latest push's
        // extras replace those of the earlier pending intent.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this tap intent be sent only once; FLAG_UPDATE_CURRENT gives it this push's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setTicker(context.getString(R.string.has_new_message));
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(strPushMessage);
        mBuilder.setSmallIcon(R.drawable.icon_notification_logo);
        mBuilder.setWhen(System.currentTimeMillis());
        // Plays the default sound, vibration and light pattern.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        // Dismisses the notification when the user taps it.
        mBuilder.setAutoCancel(true);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification is the builder's older name for build().
        Notification notification = mBuilder.getNotification();
        // Because the id is fixed at 1000, each new push replaces the previous notification
        // instead of adding another.
        mNotificationManager.notify(1000, notification);

    }


}

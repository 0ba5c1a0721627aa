/*
 * Renders chat messages as rows, choosing an outgoing or incoming layout by sender, and copies
 * message text on a long press. An outgoing message shows either a sending indicator or an error
 * icon. Tapping the error icon offers delete or resend. Resend posts the message on a background
 * thread through ServerUtilities and, on "OK", moves it to the end of the list. The adapter
 * changes the caller's chatMessages list in place. RePostMessage casts the context to Activity to
 * reach the UI thread.
 */
package com.peltevan.client.unit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltevan.client.R;
import com.peltevan.client.model.ChatMessageModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ChattingAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ChatMessageModel> chatMessages;
    /**
     * strDate and strMessage are scratch fields, overwritten on each getView call; they hold no
     * per-row state.
     */
    private String strDate, strMessage;
    private String OrderId;
    private String ForwarderID;
    private String userId;

    public ChattingAdapter(Context context, ArrayList<ChatMessageModel> chatMessages, String OrderId, String ForwarderID, String userId) {
        this.context = context;
        this.chatMessages = chatMessages;
        this.OrderId = OrderId;
        this.ForwarderID = ForwarderID;
        this.userId = userId;
    }

    @Override
    public int getCount() {
        return chatMessages.size();
    }

    @Override
    public Object getItem(int i) {
        return chatMessages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, because the layout
        // depends on the sender.
        View rowView;
        final ViewHolder viewHolder = new ViewHolder();
        final ChatMessageModel message = chatMessages.get(position);
        strDate = message.getSendDate();
        strMessage = message.getMessageContent();

        // Only the sender value "ME" uses the outgoing layout; any other value is shown as
        // incoming.
        if (message.getSender().equals("ME")) {
            rowView = LayoutInflater.from(context).inflate(R.layout.item_chat_message_me, null);
            viewHolder.txt_date = (TextView) rowView.findViewById(R.id.txt_date);
            viewHolder.txt_message = (TextView) rowView.findViewById(R.id.txt_message);
            viewHolder.img_sending = (ImageView) rowView.findViewById(R.id.img_sending);
            viewHolder.img_send_error = (ImageView) rowView.findViewById(R.id.img_send_error);
            viewHolder.txt_date.setText(strDate);
            viewHolder.txt_message.setText(strMessage);

            CopyMesage(viewHolder.txt_message);

            // The error state takes precedence over the sending state. In the other branches the
            // error icon keeps the visibility it has in the layout.
            if (message.getIsSendError()) {
                viewHolder.img_sending.setVisibility(View.GONE);
                viewHolder.img_send_error.setVisibility(View.VISIBLE);
                viewHolder.img_send_error.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Wraps the context with a custom dialog style so the dialog uses that
                        // theme.
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));

                        final CharSequence[] items = {context.getString(R.string.delete_message), context.getString(R.string.resend_message)};
                        // Passing -1 preselects no item. Index 0 is delete and index 1 is resend,
                        // matching the order of the items array.
                        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // position was captured when this row was bound. If the list
                                    // has changed since, a different message is removed.
                                    chatMessages.remove(position);
                                    notifyDataSetChanged();
                                } else if (which == 1) {
                                    // The flags are reset before the post so the row shows the
                                    // sending indicator at once.
                                    message.setIsSending(true);
                                    message.setIsSendError(false);
                                    notifyDataSetChanged();
                                    RePostMessage(message, position);
                                }

                                dialog.dismiss();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            } else if (message.getIsSending()) {
                viewHolder.img_sending.setVisibility(View.VISIBLE);
            } else {
                viewHolder.img_sending.setVisibility(View.GONE);
            }

        } else {
            rowView = LayoutInflater.from(context).inflate(R.layout.item_chat_message_other, null);
            viewHolder.txt_date = (TextView) rowView.findViewById(R.id.txt_date);
            viewHolder.txt_message = (TextView) rowView.findViewById(R.id.txt_message);
            viewHolder.txt_date.setText(strDate);
            viewHolder.txt_message.setText(strMessage);
            CopyMesage(viewHolder.txt_message);
        }

        return rowView;
    }

    private void CopyMesage(final TextView txt_message) {
        txt_message.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Uses the older, text-only android.text.ClipboardManager.
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
                clipboard.setText(txt_message.getText());

                Vibrator vib = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
                vib.vibrate(25);

                Toast.makeText(context, context.getString(R.string.copy_message),Toast.LENGTH_SHORT).show();

                // Returning false leaves the long click unconsumed, so other long-click handling
                // still runs after the copy.
                return false;
            }
        });
    }

    private void RePostMessage(final ChatMessageModel message, final int position) {

        // The new send time has the form month-day hour:minute. The calendar is captured when the
        // resend starts, so the stored time is the moment of the tap, not of the server's reply.
        final SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm");
        final Calendar calendar = Calendar.getInstance();

        JSONObject jsonObject = new JSONObject();
        try {
            // A JSONException here leaves a partly filled object, which is still sent.
            jsonObject.put("OrderId", OrderId);
            jsonObject.put("Receiver", ForwarderID);
            jsonObject.put("SenderId", userId);
            jsonObject.put("Message", message.getMessageContent());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String strPostJson = jsonObject.toString();

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {

                    // If Post returns null, toString throws, and the catch marks the message as
                    // failed.
                    String result = new ServerUtilities(context, "string").Post("https://www.shipping-portal.example/api/odata/User_Order/Func.Chat_Send", strPostJson).toString();

                    // A reply other than "ERROR" or "OK" changes neither flag, so the sending
                    // indicator stays on.
                    if (result.equals("ERROR")) {
                        message.setIsSendError(true);
                    } else {
                        if (result.equals("OK")) {
                            String strTime = df.format(calendar.getTime());
                            message.setIsSending(false);
                            message.setIsSendError(false);
                            message.setSendDate(strTime);

                            // Adding before removing moves the same message object to the end of
                            // the list: remove takes out its first, older place, so [a, m, b]
                            // becomes [a, b, m] even after rows were added above it.
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    chatMessages.add(message);
                                    chatMessages.remove(message);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    message.setIsSendError(true);
                    e.printStackTrace();
                } finally {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The finally block refreshes on the UI thread for every outcome, so
                            // an error flag set on the worker thread becomes visible.
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        };

        // The post runs on its own thread because Android rejects network calls on the main
        // thread.
        thread.start();
    }

    /**
     * Holds a row's views; the two image views are found only for outgoing rows.
     */
    static class ViewHolder {
        TextView txt_date;
        TextView txt_message;
        ImageView img_sending;
        ImageView img_send_error;
    }
}

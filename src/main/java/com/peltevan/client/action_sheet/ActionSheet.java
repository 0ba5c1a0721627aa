/*
 * Builds a bottom-anchored dialog of stacked buttons entirely in code. Builder writes its settings
 * straight into the fields of one ActionSheet and shows it, and onCreateDialog turns those fields
 * into buttons. A choice reports its index to the listener, and each close ends in onDismiss, with
 * isCancel telling whether a choice was made.
 */
package com.peltevan.client.action_sheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A sheet of choices at the bottom of the screen, with a cancel button below them. The listener
 * hears which choice was tapped, then that the sheet closed (isCancel when no choice was made).
 */
public class ActionSheet extends DialogFragment {

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        /**
         * index is the 0-based position of the title in otherButtonTitles.
         */
        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    private String cancelButtonTitle;
    /**
     * Starts empty so a sheet without choices still builds, showing only the cancel button if one
     * is set.
     */
    private String[] otherButtonTitles = new String[0];
    private boolean cancelableOnTouchOutside;
    private ActionSheetListener listener;
    /**
     * Starts true and only a choice clears it, so the cancel button, back or an outside touch all
     * report a cancel.
     */
    private boolean isCancel = true;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = new LinearLayout(getActivity());
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.parseColor("#EEEEEE"));
        // Choices are added in title order with their array index; the cancel button gets -1 and
        // comes last, and appears only when its title is set.
        for (int i = 0; i < otherButtonTitles.length; i++)
            sheet.addView(button(otherButtonTitles[i], i, Color.parseColor("#1E6FD9")));
        if (cancelButtonTitle != null)
            sheet.addView(button(cancelButtonTitle, -1, Color.parseColor("#D93025")));
        dialog.setContentView(sheet);
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // Bottom gravity with full width and wrapped height pins the sheet along the bottom edge.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    private Button button(String title, final int index, int textColor) {
        Button button = new Button(getActivity());
        button.setText(title);
        button.setTextColor(textColor);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index >= 0) {
                    // Cleared before dismiss, so the onDismiss that follows reports a choice, not
                    // a cancel.
                    isCancel = false;
                    if (listener != null)
                        listener.onOtherButtonClick(ActionSheet.this, index);
                }
                // Every button, cancel included, closes the sheet; only choices reach
                // onOtherButtonClick.
                dismiss();
            }
        });
        return button;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Fires after onOtherButtonClick for a choice, and also for closes that no button caused.
        if (listener != null)
            listener.onDismiss(this, isCancel);
    }

    public static class Builder {

        private final FragmentManager fragmentManager;
        /**
         * One sheet per Builder; each setter writes into it directly, and show returns that same
         * instance.
         */
        private final ActionSheet sheet = new ActionSheet();

        Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            sheet.cancelButtonTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            sheet.otherButtonTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            sheet.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            sheet.listener = listener;
            return this;
        }

        public ActionSheet show() {
            sheet.show(fragmentManager, "actionSheet");
            return sheet;
        }
    }
}

package fr.tvbarthel.lib.blurdialogfragment;

import android.app.DialogFragment;
import android.view.WindowManager;

/**
 * Stand-in for the BlurDialogFragment library (platform DialogFragment variant): a plain dialog
 * fragment with the library's hooks. Nothing is blurred; the screen behind is dimmed when
 * isDimmingEnable() says so.
 */
public class BlurDialogFragment extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            if (isDimmingEnable())
                getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            else
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    protected boolean isDebugEnable() {
        return false;
    }

    protected boolean isDimmingEnable() {
        return false;
    }

    protected boolean isActionBarBlurred() {
        return false;
    }

    protected float getDownScaleFactor() {
        return 4.0f;
    }

    protected int getBlurRadius() {
        return 8;
    }
}

/*
 * Opens the full-screen photo viewer as a logged-in buyer with a URL and a memo in its extras,
 * checks the memo, and waits for the image to load into the PhotoView as a bitmap. It then checks
 * that the share button starts a chooser wrapping an image/png ACTION_SEND with a stream attached.
 */
package com.peltevan.client;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** One cargo photo full screen, with its memo, shared as an image. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewActivityTest {

    @After
    public void settle() throws Exception {
        // Waits for pending calls so that the image download cannot spill into another test.
        Wait.settle();
    }

    @Test
    public void showsThePhotoAndSharesIt() throws Exception {
        // Logged in before the activity is built, because the photo is fetched during setup.
        Wait.logInBuyer();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PhotoViewActivity.class)
                .putExtra("URL", "https://www.shipping-portal.example/api/photos/TK2001-1.png")
                .putExtra("Memo", "Loaded at the dock");
        final PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        final PhotoView photo = (PhotoView) activity.findViewById(R.id.iv_photo);

        assertEquals("Loaded at the dock", ((TextView) activity.findViewById(R.id.txt_memo)).getText().toString());
        // The image arrives asynchronously, so the test waits until the view holds a
        // BitmapDrawable.
        Wait.until(() -> photo.getDrawable() instanceof BitmapDrawable);
        // The served image is 64 pixels wide, which shows that the downloaded file itself was
        // decoded.
        assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        activity.findViewById(R.id.img_share).performClick();
        // Robolectric records the share start instead of showing a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}

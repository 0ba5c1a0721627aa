package com.peltevan.client;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** TR12 (album part): an order's cargo photos with their memos; a photo opens full screen. */
@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    static HashMap<String, String> photo(String url, String memo) {
        HashMap<String, String> map = new HashMap<>();
        map.put("URL", url);
        map.put("Memo", memo);
        return map;
    }

    @Test
    public void showsEachPhotoWithItsMemoAndOpensIt() {
        ArrayList<HashMap<String, String>> aryPhoto = new ArrayList<>();
        aryPhoto.add(photo("https://www.shipping-portal.example/api/photos/TK2001-1.png", "Loaded at the dock"));
        aryPhoto.add(photo("https://www.shipping-portal.example/api/photos/TK2001-2.png", "Seal number 55120"));
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AlbumActivity.class)
                .putExtra("aryPhoto", aryPhoto);
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_photo);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);

        assertEquals(2, list.getChildCount());
        assertEquals("Seal number 55120", ((TextView) list.getChildAt(1).findViewById(R.id.txt_memo)).getText().toString());

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.shipping-portal.example/api/photos/TK2001-2.png", started.getStringExtra("URL"));
        assertEquals("Seal number 55120", started.getStringExtra("Memo"));
    }
}

/*
 * Builds UlizaDemoActivity, finds its list fragment by tag and checks that it shows three entries.
 * A tap on the first entry must start an ACTION_VIEW intent limited to the app's package. Its URI
 * uses the player launch scheme and carries the title, and PlayerStartParam parses it back into a
 * streaming start with the HLS asset path.
 */
package jp.co.welnono.android.ulizaplayerlibdemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.PlayerStartParam;

/** The demo launcher lists raw/contents and starts the player on a tapped content. */
@RunWith(RobolectricTestRunner.class)
public class UlizaDemoActivityTest {

    @Test
    public void aTappedContentStartsThePlayerWithItsUri() {
        UlizaDemoActivity activity = Robolectric.buildActivity(UlizaDemoActivity.class).setup().get();
        ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("content_list_fragment");
        ListView listView = list.getListView();
        assertEquals(3, listView.getCount());
        assertEquals("HLS ストリーミング", listView.getItemAtPosition(0).toString());

        // A null view is passed; performItemClick still calls the list's click listener for
        // position 0.
        listView.performItemClick(null, 0, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Uri uri = intent.getData();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getPackageName(), intent.getPackage());
        assertEquals(AppSettings.getLaunchPlayerScheme(), uri.getScheme());
        assertEquals("HLS ストリーミング", uri.getQueryParameter("title"));
        // Parsing the started URI with PlayerStartParam checks that the launcher and the player
        // agree on its form.
        PlayerStartParam param = new PlayerStartParam(uri);
        assertEquals(PlayerStartParam.Mode.STREAMING, param.getMode());
        assertEquals("http://localhost:8080/media/hls/master.m3u8", param.getAssetPath());
    }
}

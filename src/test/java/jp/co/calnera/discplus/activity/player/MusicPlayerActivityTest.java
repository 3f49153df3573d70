/*
 * Robolectric tests of the music player screen, the mini bar on other screens and the player
 * notification, all driving one AudioPlayerService instance handed to AppServices. setUp logs in
 * against a StubServer, stores the user's package list and marks album 1001 downloaded. It also
 * writes three small track files whose durations ShadowMediaPlayer supplies, then waits for the
 * jacket image to appear in the cache. Tests open the player at a track with open, press views
 * with click, and check the service state and on-screen text. start keeps at most one activity
 * alive at a time, and tearDown resets the service's static fields because they outlive each test.
 */
package jp.co.calnera.discplus.activity.player;

import static jp.co.welnono.ulizaplayer.PlayerHosts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.co.calnera.discplus.AppServices;
import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.WebViewActivity;
import jp.co.calnera.discplus.activity.view.MiniWindowView;
import jp.co.calnera.discpluslib.entity.MusicTrackEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageListEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.api.APIConstants;
import jp.co.calnera.discpluslib.helper.api.UserPackageHelper;
import jp.co.calnera.discpluslib.helper.api.callbacks.PackageListCallbacks;
import jp.co.calnera.discpluslib.helper.enumerate.AudioRepeatState;
import jp.co.calnera.discpluslib.helper.enumerate.MusicSettingKey;
import jp.co.calnera.discpluslib.dao.SettingsDao;
import jp.co.calnera.discpluslib.models.DBSettingModel;
import jp.co.calnera.discpluslib.service.AudioPlayerService;
import jp.co.calnera.discpluslib.service.DownloadFileService;
import jp.co.calnera.discpluslib.service.PackageService;
import jp.co.calnera.discpluslib.service.UserContentsService;
import jp.co.calnera.discpluslib.service.UserService;
import jp.co.calnera.discpluslib.service.callbacks.CallBacks;
import stubserver.StubServer;

/** The music player, its mini bar and its notification, on an album the user has downloaded. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest {

    /** Album 1001 of the stand-in server: tracks 1 to 3, 3, 4 and 2 seconds long. */
    private static final int ALBUM = 1001;
    /**
     * Durations in milliseconds, indexed by track minus one; 4000 ms gives the "00:04" label and a
     * seek bar maximum of 40, one step per 100 ms.
     */
    private static final int[] DURATIONS = {3000, 4000, 2000};

    private StubServer server;
    private AudioPlayerService service;
    /**
     * The one live activity controller; start replaces it and tearDown destroys it.
     */
    private ActivityController<?> controller;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        APIConstants.BASE_URL = server.url();
        // Its binder goes to AppServices, so screens reach this same instance, which the tests
        // then query directly.
        service = Robolectric.setupService(AudioPlayerService.class);
        AppServices.bind(AudioPlayerService.class, service.onBind(null));
        AppServices.bind(DownloadFileService.class, Robolectric.setupService(DownloadFileService.class).onBind(null));

        // A logged-in user whose album has been downloaded: its rows, its track files and jacket.
        final List<Object> done = new ArrayList<>();
        // The password is sent as the hex SHA-1 of "discplus"; success and failure both add one
        // entry, so the await below ends either way.
        new UserService().login("user@example.com", new String(Hex.encodeHex(DigestUtils.sha1("discplus"))), new CallBacks() {
            public void completed(Object r) { done.add(r); }
            public void failed(String msgCd, String errCode) { done.add(errCode); }
        });
        await(() -> done.size() == 1);
        Map<String, String> params = new HashMap<>();
        params.put("mode", "All");
        // Fetches every package of the user and stores it locally before adding the second entry
        // that the next await waits for.
        UserPackageHelper.userPackageList(params, new PackageListCallbacks() {
            public void packageListCompleted(APIPackageListEntity data) {
                new PackageService().updatePackageContentsList(data);
                done.add(data);
            }
            public void packageListFailed(String msgCd, String errCode) { done.add(errCode); }
        });
        await(() -> done.size() == 2);
        UserContentsService contents = new UserContentsService();
        int me = CurrentUserHelper.getInstance().getAppUserId();
        // Marks the album row as downloaded for this user, so the player takes it as a local
        // album.
        contents.updateCompleteDownloaded(contents.findOneByContentIdAndUserId(ALBUM, me));
        String userNo = CurrentUserHelper.getInstance().getUserNo();
        String dir = DirectoryManager.getInstance().createMusicContentDir(userNo, ALBUM);
        for (int track = 1; track <= 3; track++) {
            File file = new File(dir, track + ".m4a");
            // Each file holds only four bytes; the shadow player reads nothing from it and takes
            // the duration from the MediaInfo registered for its path, with no prepare delay.
            Files.write(file.toPath(), "RIFF".getBytes());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo(DURATIONS[track - 1], 0));
        }
        // The list brings the phone's jackets (id 2 for these tracks, 80 px wide) into the image cache.
        final File jacket = new File(DirectoryManager.getInstance().getImagePath(userNo), "2.jpg");
        // Waiting for the full length of the source image ensures a partly written jacket is not
        // taken as cached.
        await(() -> jacket.length() == new File("stubs/server/data/api/images/2.jpg").length());
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The service keeps its state in static fields, as long as the process lives.
        AudioPlayerService.isPlaylistAvailable = false;
        AudioPlayerService.isShuffle = false;
        AudioPlayerService.repeatState = AudioRepeatState.NONE;
        for (String name : Arrays.asList("musicPlayerEntity", "player")) {
            // Both fields are private and static, so they are cleared through reflection; a
            // renamed field makes getDeclaredField throw and tearDown fail.
            Field field = AudioPlayerService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        CurrentUserHelper.getInstance().logout();
        server.stop();
    }

    @Test
    public void opensAtTheChosenTrackWithTitleArtistJacketAndDuration() throws Exception {
        MusicPlayerActivity activity = open(2);
        assertTrue(service.isPlaying());
        assertEquals(2, service.getTrackId());
        assertEquals("はじまりの歌", text(activity, R.id.firstStageText));
        assertEquals("はじまりの歌/サンプル・アンサンブル", text(activity, R.id.secondStageText));
        assertEquals("00:04", text(activity, R.id.music_player_start_end));
        // 4000 ms at 100 ms per step gives 40.
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.music_player_seek_bar)).getMax());
        // The track's jacket (the phone's size, id 2) from the image cache; the poster shows it.
        assertTrue(service.getPlayingImageJacketURI(), service.getPlayingImageJacketURI().endsWith("/Images/2.jpg"));
        assertNotNull(((ImageView) activity.findViewById(R.id.music_player_poster_image)).getDrawable());
    }

    @Test
    public void playPauseNextPreviousAndSeek() throws Exception {
        MusicPlayerActivity activity = open(2);
        click(activity, R.id.music_player_play);
        assertFalse(service.isPlaying());
        click(activity, R.id.music_player_play);
        assertTrue(service.isPlaying());
        click(activity, R.id.music_player_next);
        assertEquals(3, service.getTrackId());
        assertEquals("帰り道", text(activity, R.id.firstStageText));
        assertEquals("00:02", text(activity, R.id.music_player_start_end));
        // Pressed soon after the track changed, previous moves back a track instead of restarting
        // the current one.
        click(activity, R.id.music_player_before);
        assertEquals(2, service.getTrackId());
        assertEquals("はじまりの歌", text(activity, R.id.firstStageText));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.music_player_seek_bar);
        // Progress 25 at 100 ms per step seeks to 2500 ms, checked within 50 ms; the label shows
        // 00:02 because partial seconds are dropped.
        seekBar.setProgress(25);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        assertEquals(2500f, service.getCurrentTime(), 50f);
        assertEquals("00:02", service.getCurrentTimeFormated());
        // At its end a track gives way to the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, service.getTrackId());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTapOnPlayWhilePlayingShowsThePlayIconAsPlaybackPauses() throws Exception {
        MusicPlayerActivity activity = open(2);
        ImageView play = (ImageView) activity.findViewById(R.id.music_player_play);
        play.performClick();
        assertFalse(service.isPlaying());
        // Checks which drawable resource the icon was made from, so the icon must switch as soon
        // as the tap pauses playback.
        assertEquals(R.drawable.ic_music_player_play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void repeatGoesFromNoneToOneToAll() throws Exception {
        MusicPlayerActivity activity = open(1);
        click(activity, R.id.music_player_repeat);
        assertEquals(AudioRepeatState.ONE, AudioPlayerService.getRepeatState());
        assertEquals(activity.getString(R.string.music_player_repeat_one), ShadowToast.getTextOfLatestToast());
        // Repeating one track, next and previous stay on it.
        click(activity, R.id.music_player_next);
        assertEquals(1, service.getTrackId());
        click(activity, R.id.music_player_repeat);
        assertEquals(AudioRepeatState.ALL, AudioPlayerService.getRepeatState());
        // Repeating the album, previous from the first track goes round to the last.
        // (Previous restarts a track played for more than a second, so it is taken from the start.)
        service.seek(0);
        idle();
        click(activity, R.id.music_player_before);
        // Under repeat ALL, previous from track 1 wraps to track 3.
        assertEquals(3, service.getTrackId());
        click(activity, R.id.music_player_repeat);
        assertEquals(AudioRepeatState.NONE, AudioPlayerService.getRepeatState());
        assertEquals(activity.getString(R.string.music_player_repeat_off), ShadowToast.getTextOfLatestToast());
        // With no repeat, next after the last track ends the playlist and closes the player.
        click(activity, R.id.music_player_next);
        assertFalse(service.isPlaylistAvailable());
        // The player must close itself once the playlist has ended.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterTheLastTrackEndsTheClosingPlayersButtonsPlayNothing() throws Exception {
        MusicPlayerActivity activity = open(3);
        // The last track (2 s) ends with no repeat: the playlist ends and the player closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(service.isPlaylistAvailable());
        // After the playlist has ended, neither repeat nor play may restart playback.
        click(activity, R.id.music_player_repeat);
        click(activity, R.id.music_player_play);
        assertFalse(service.isPlaying());
    }

    @Test
    public void shuffleTurnsOnAndOff() throws Exception {
        MusicPlayerActivity activity = open(2);
        click(activity, R.id.music_player_shuffle);
        assertTrue(service.isShuffle());
        assertEquals(activity.getString(R.string.music_player_shuffle_on), ShadowToast.getTextOfLatestToast());
        // getTrackList returns the playing order, so with shuffle on it is the shuffled list.
        List<Integer> shuffled = ids(service.getTrackList());
        // The playing track leads the shuffled order, the others follow.
        assertEquals(Integer.valueOf(2), shuffled.get(0));
        assertTrue(shuffled.containsAll(Arrays.asList(1, 3)));
        assertEquals(2, service.getTrackId());
        click(activity, R.id.music_player_shuffle);
        assertFalse(service.isShuffle());
        // Turning shuffle off restores the album order, and next then follows it from track 2 to
        // 3.
        assertEquals(Arrays.asList(1, 2, 3), ids(service.getTrackList()));
        click(activity, R.id.music_player_next);
        assertEquals(3, service.getTrackId());
    }

    @Test
    public void shuffleAndRepeatChoicesAreSaved() throws Exception {
        MusicPlayerActivity activity = open(1);
        click(activity, R.id.music_player_shuffle);
        click(activity, R.id.music_player_repeat);
        // Shuffle is stored as "1" or "0", repeat as its enum id in text.
        assertEquals("1", setting(MusicSettingKey.SHUFFLE));
        assertEquals(String.valueOf(AudioRepeatState.ONE.getId()), setting(MusicSettingKey.REPEAT));
        click(activity, R.id.music_player_shuffle);
        click(activity, R.id.music_player_repeat);
        assertEquals("0", setting(MusicSettingKey.SHUFFLE));
        // The second repeat press moves ONE to ALL, so ALL is the stored value.
        assertEquals(String.valueOf(AudioRepeatState.ALL.getId()), setting(MusicSettingKey.REPEAT));
    }

    @Test
    public void aTrackIsPickedFromThePlaylistSheet() throws Exception {
        MusicPlayerActivity activity = open(1);
        click(activity, R.id.music_player_view_list);
        // The sheet is a dialog; its first ListView is found by a depth-first search of the decor
        // view.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(3, list.getCount());
        // Rows read as a two-digit track number, a dot and the title.
        assertEquals("03. 帰り道", ((TextView) list.getChildAt(2).findViewById(R.id.action_title)).getText().toString());
        // Position 2 is track 3; the row id passed is also 2.
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle();
        assertEquals(3, service.getTrackId());
        assertTrue(service.isPlaying());
        assertEquals("帰り道", text(activity, R.id.firstStageText));
    }

    @Test
    public void theMiniBarOnOtherScreensShowsTheTrackAndDrivesThePlayer() throws Exception {
        // Starts the album at track 1 in the service alone, with no player screen open.
        service.initServiceWithNewContents(ALBUM, 1);
        Intent help = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("URL", server.url() + "/pages/help.html").putExtra("TITLE", "help");
        WebViewActivity web = start(Robolectric.buildActivity(WebViewActivity.class, help));
        // The mini bar is the parent of its play button and must be visible on an unrelated
        // screen.
        assertEquals(View.VISIBLE, ((View) web.findViewById(R.id.mini_player_play).getParent()).getVisibility());
        assertEquals("朝の窓", text(web, R.id.firstStageText));

        click(web, R.id.mini_player_next);
        assertEquals(2, service.getTrackId());
        assertEquals("はじまりの歌", text(web, R.id.firstStageText));
        click(web, R.id.mini_player_prev);
        assertEquals(1, service.getTrackId());
        click(web, R.id.mini_player_play);
        assertFalse(service.isPlaying());
        click(web, R.id.mini_player_play);
        assertTrue(service.isPlaying());

        click(web, R.id.mini_player_mini_track_image);
        Intent player = shadowOf(web).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player opened from the bar shows the playing track and does not start it again.
        MusicPlayerActivity activity = start(Robolectric.buildActivity(MusicPlayerActivity.class, player));
        assertEquals("朝の窓", text(activity, R.id.firstStageText));
        assertEquals(1, service.getTrackId());
    }

    @Test
    public void afterLeavingThePlayerTheMiniBarsNextPlaysTheNextTrack() throws Exception {
        Intent help = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("URL", server.url() + "/pages/help.html").putExtra("TITLE", "help");
        // Built outside start, so the controller field does not hold it until it is restarted
        // below.
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, help).setup();
        // The player opens over the page and is left with back; the page binds only in onCreate.
        web.pause().stop();
        open(1);
        controller.pause().stop().destroy();
        // The page becomes the tracked controller here, so tearDown destroys it.
        controller = web.restart().resume();
        idle();
        click(web.get(), R.id.mini_player_next);
        assertEquals(2, service.getTrackId());
        assertTrue(service.isPlaying());
        assertEquals("はじまりの歌", text(web.get(), R.id.firstStageText));
    }

    @Test
    public void theNotificationButtonsDriveTheServiceAndItsTapOpensThePlayer() throws Exception {
        service.initServiceWithNewContents(ALBUM, 1);
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The player notification is looked up under id 1001.
        Notification notification = shadowOf(manager).getNotification(1001);
        // The RemoteViews are inflated into a real view tree so their buttons can be clicked and
        // their pending intents fired.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("朝の窓", ((TextView) view.findViewById(R.id.notification_music_player_title)).getText().toString());

        tapInNotification(view, R.id.notification_music_player_next);
        assertEquals(2, service.getTrackId());
        tapInNotification(view, R.id.notification_music_player_play);
        assertFalse(service.isPlaying());
        tapInNotification(view, R.id.notification_music_player_play);
        assertTrue(service.isPlaying());
        tapInNotification(view, R.id.notification_music_player_before);
        assertEquals(1, service.getTrackId());

        Intent tap = shadowOf(manager.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        // The content intent carries a deep-link URI, and the manifest has to resolve it to
        // MusicPlayerActivity.
        assertEquals(Uri.parse("discplus://discplus.local.domain/musicplayer?mode=from_notification"), tap.getData());
        assertEquals(MusicPlayerActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        // The title view has to fire the same deep link as the notification's content intent.
        tapInNotification(view, R.id.notification_music_player_title);
        assertEquals(tap.getData(), shadowOf((Application) app).getNextStartedActivity().getData());
        MusicPlayerActivity activity = start(Robolectric.buildActivity(MusicPlayerActivity.class, tap));
        assertEquals("朝の窓", text(activity, R.id.firstStageText));
        // Opening the player from the notification leaves playback running.
        assertTrue(service.isPlaying());
    }

    @Test
    public void theMiniWindowServiceUnbindsFromThePlayerServiceWhenDestroyed() throws Exception {
        // After create and destroy, no service connection of the application may remain bound.
        Robolectric.buildService(MiniWindowView.class).create().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    /** A button of the notification sends its intent to the service, which runs it as a start command. */
    private void tapInNotification(View notification, int id) throws Exception {
        notification.findViewById(id).performClick();
        idle();
        // The click's pending intent is only recorded as a started service, so it is handed to
        // onStartCommand by hand; the null check shows the view had an intent at all.
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(command);
        service.onStartCommand(command, 0, 1);
        idle();
    }

    private MusicPlayerActivity open(int track) throws Exception {
        // The album and the track to start from travel as extras under the activity's own keys.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPlayerActivity.class)
                .putExtra(MusicPlayerActivity.MUSICPLAYER_CONTENTS_ID, ALBUM)
                .putExtra(MusicPlayerActivity.MUSICPLAYER_TRACK_ID, track);
        return start(Robolectric.buildActivity(MusicPlayerActivity.class, intent));
    }

    private <T extends android.app.Activity> T start(ActivityController<T> built) {
        // Destroys the previous activity first, so two screens never listen to the service at
        // once.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = built.setup();
        idle();
        return built.get();
    }

    private static String setting(MusicSettingKey key) {
        // Builds a lookup key from user id, music category and key name; findOne returns the
        // stored row, and a row never saved makes getValue throw.
        DBSettingModel model = new DBSettingModel();
        model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
        model.setCategoryCode(MusicSettingKey.getCategoryCode());
        model.setKey(key.toString());
        return new SettingsDao().findOne(model).getValue();
    }

    private static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<Integer> ids(List<MusicTrackEntity> tracks) {
        List<Integer> ids = new ArrayList<>();
        for (MusicTrackEntity track : tracks) {
            ids.add(track.getId());
        }
        return ids;
    }

    /**
     * Pre-order depth-first search returning the first view of the type, or null when the tree has
     * none.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs only tasks due now; tests advance the clock with idleFor to reach a track's end.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}

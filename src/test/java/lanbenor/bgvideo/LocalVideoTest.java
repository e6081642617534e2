/*
 * Robolectric tests that put fake videos on external storage through TestHost and check the
 * offline player from end to end. They cover starting playback from a list row or a card, sizing
 * the overlay, the size and info texts, deletion with confirmation, notification and media-button
 * controls, and closing at the end of a clip. Each test first calls allowAll in setUp. The helpers
 * below start the OfflineOverlay service directly and inspect the recorded service starts,
 * notifications and PendingIntents.
 */
package lanbenor.bgvideo;

import static lanbenor.bgvideo.TestHost.allowAll;
import static lanbenor.bgvideo.TestHost.app;
import static lanbenor.bgvideo.TestHost.idle;
import static lanbenor.bgvideo.TestHost.playOffline;
import static lanbenor.bgvideo.TestHost.sent;
import static lanbenor.bgvideo.TestHost.start;
import static lanbenor.bgvideo.TestHost.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Jobs 1 to 7: local videos listed, played in the overlay, described, deleted and controlled. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideoTest {

    @Before
    public void setUp() {
        allowAll();
    }

    private MainActivity mainActivity() {
        // setup() runs the activity through create, start and resume, so MainActivity has already
        // scanned storage and set its adapters before a test looks at them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent nextOverlayStart() {
        // Takes the next recorded service start and fails unless it targets OfflineOverlay; each
        // call consumes one recorded start.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(OfflineOverlay.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void send(OfflineOverlay service, int action) {
        // Calls onStartCommand directly with start id 2 and the given "action" code, then lets the
        // main looper run, so any work the service posts is finished before the asserts.
        service.onStartCommand(new Intent(app(), OfflineOverlay.class).putExtra("action", action), 0, 2);
        idle();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 100 is the notification the overlay is expected to post. This returns null once that
        // notification has been cancelled, which the close test relies on.
        return shadowOf(manager).getNotification(100);
    }

    private int sentAction(android.app.PendingIntent intent) {
        // Reads the "action" code that the PendingIntent would deliver; -1 means the intent
        // carries no such extra.
        return shadowOf(intent).getSavedIntent().getIntExtra("action", -1);
    }

    @Test
    public void aTappedRowPlaysInTheOverlayWithItsNotification() throws Exception {
        File file = video("Movies/holiday.mp4", 2048, 1920, 1080, 125000, true);
        MainActivity activity = mainActivity();
        ListView list = activity.findViewById(R.id.videoList);
        // The row click is expected to start the overlay service with action 1 (play), the
        // absolute path, the bare file name, and isUri false.
        list.getChildAt(0).performClick();

        Intent intent = nextOverlayStart();
        assertEquals(1, intent.getIntExtra("action", -1));
        assertEquals(file.getAbsolutePath(), intent.getStringExtra("filePath"));
        assertEquals("holiday.mp4", intent.getStringExtra("name"));
        // The default passed here is true, so the check passes only if the intent explicitly says
        // the path is not a URI.
        assertFalse(intent.getBooleanExtra("isUri", true));

        // Starting the service with the very intent the row produced checks that the row and the
        // service agree on the extras.
        OfflineOverlay service = start(OfflineOverlay.class, intent);
        BackgroundOverlay overlay = service.playerTask;
        assertTrue(overlay.rootLayout.isAttachedToWindow());
        assertEquals(file.getAbsolutePath(), shadowOf(overlay.videoView).getVideoPath());
        assertTrue(overlay.videoView.isPlaying());

        Notification notification = notification();
        assertEquals("holiday.mp4", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app().getString(R.string.notificationHeadOffline),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The codes the test expects are 0 on the first button (closes, as the controls test
        // shows), 3 on the second (moves the player back to 0,0), 5 on the third (toggles play and
        // pause), and 2 when the notification itself is tapped (shows a hidden player again).
        assertEquals(3, notification.actions.length);
        assertEquals(0, sentAction(notification.actions[0].actionIntent));
        assertEquals(3, sentAction(notification.actions[1].actionIntent));
        assertEquals(5, sentAction(notification.actions[2].actionIntent));
        assertEquals(2, sentAction(notification.contentIntent));
    }

    @Test
    public void aTappedCardPlaysOnceTheMenuShowsCards() throws Exception {
        File file = video("clip.mp4", 2048, 320, 240, 60000, true);
        MainActivity activity = mainActivity();
        // The cards stay GONE until the menu item flips the views, so the click below reaches a
        // visible card.
        shadowOf(activity).clickMenuItem(R.id.switchView);
        assertEquals(View.GONE, activity.findViewById(R.id.videoList).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoCardsScroll).getVisibility());

        android.view.ViewGroup cards = activity.findViewById(R.id.videoCards);
        cards.getChildAt(0).performClick();
        Intent intent = nextOverlayStart();
        assertEquals(file.getAbsolutePath(), intent.getStringExtra("filePath"));
        assertFalse(intent.getBooleanExtra("isUri", true));
    }

    @Test
    public void aCardWithoutThumbnailStartsNothing() throws Exception {
        // The final false is the case this test names, a video without a thumbnail; tapping its
        // card must only show the unableToPlay toast.
        video("broken.mp4", 2048, 320, 240, 60000, false);
        MainActivity activity = mainActivity();
        shadowOf(activity).clickMenuItem(R.id.switchView);
        android.view.ViewGroup cards = activity.findViewById(R.id.videoCards);
        cards.getChildAt(0).performClick();

        assertEquals(app().getString(R.string.unableToPlay), ShadowToast.getTextOfLatestToast());
        // Null proves that no service start was recorded at all.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void thePlayerIsSizedFromTheToolbarWidth() throws Exception {
        BackgroundOverlay wide = playOffline(video("wide.mp4", 10, 1920, 1080, 1000, true)).playerTask;
        int toolbarWidth = wide.toolbar.getMeasuredWidth();
        assertTrue(toolbarWidth > 0);
        // A landscape clip keeps the toolbar width and scales the height by 1080/1920. For
        // example, a 720-pixel toolbar gives a height of 720 * 1080 / 1920 = 405.
        assertEquals(toolbarWidth * 1080 / 1920, wide.webView.getLayoutParams().height);
        assertEquals(toolbarWidth, wide.webView.getLayoutParams().width);

        BackgroundOverlay tall = playOffline(video("tall.mp4", 10, 1080, 1920, 1000, true)).playerTask;
        // A portrait clip wider than the toolbar is shrunk by a whole-number factor. For example,
        // with a 540-pixel toolbar, ceil(1080 / 540) = 2, so the height is 1920 / 2 = 960.
        assertEquals(1920 / (int) Math.ceil(1080.0 / toolbarWidth), tall.webView.getLayoutParams().height);

        // a file without a video size can't be played: the overlay closes again
        File noVideo = new File(Environment.getExternalStorageDirectory(), "sound.mp4");
        // An empty file has no video size, which makes the overlay report unableToPlay and detach
        // itself.
        noVideo.createNewFile();
        BackgroundOverlay none = playOffline(noVideo).playerTask;
        assertEquals(app().getString(R.string.unableToPlay), ShadowToast.getTextOfLatestToast());
        assertFalse(none.rootLayout.isAttachedToWindow());
    }

    private String fileSizeShown(ListView list, int row) {
        // Builds the row view fresh from the adapter, so a row can be read even when the list has
        // not laid it out.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.fileSize)).getText().toString();
    }

    @Test
    public void theInfoDialogDescribesTheVideo() throws Exception {
        video("a.mp4", 0, 640, 480, 125000, true);
        video("b.mp4", 1536, 640, 480, 3725000, true);
        video("c.mp4", 1572864, 640, 480, 1000, true);
        video("d.mp4", 1610612736L, 640, 480, 1000, true);
        video("e.mp4", 1649267441664L, 640, 480, 1000, true);
        ListView list = mainActivity().findViewById(R.id.videoList);

        // Sizes divide by 1024 per unit and stop at GB. 0 shows as ".00 bytes", 1536 shows as 1.50
        // KB, 1536 * 1024 shows as 1.50 MB, 1.5 * 1024^3 shows as 1.50 GB, and 1536 * 1024^3 stays
        // in GB as 1536.00 GB.
        assertEquals(".00 bytes", fileSizeShown(list, 0));
        assertEquals("1.50 KB", fileSizeShown(list, 1));
        assertEquals("1.50 MB", fileSizeShown(list, 2));
        assertEquals("1.50 GB", fileSizeShown(list, 3));
        assertEquals("1536.00 GB", fileSizeShown(list, 4));

        list.getAdapter().getView(0, null, list).findViewById(R.id.info).performClick();
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info, info.contains("Name: a.mp4"));
        assertTrue(info, info.contains("Resolution: 640 X 480"));
        assertTrue(info, info.contains("Extension: mp4"));
        // 125000 ms is 125 s, which is 2 min 5 s and is shown as 02:05 with no hour field.
        assertTrue(info, info.contains("Duration: 02:05"));
        list.getAdapter().getView(1, null, list).findViewById(R.id.info).performClick();
        info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s and gains an hour field: 1:02:05.
        assertTrue(info, info.contains("Duration: 1:02:05"));
        assertTrue(info, info.contains("Size: 1.50 KB"));
    }

    @Test
    public void deletingAConfirmedVideoListsOneFewer() throws Exception {
        File kept = video("kept.mp4", 10, 640, 480, 1000, true);
        File gone = video("gone.mp4", 10, 640, 480, 1000, true);
        MainActivity activity = mainActivity();
        ListView list = activity.findViewById(R.id.videoList);
        // Rows follow the scan's path order, so "gone.mp4" is row 0 and "kept.mp4" is row 1.
        assertEquals(2, list.getAdapter().getCount());

        list.getChildAt(0).findViewById(R.id.delete).performClick();
        // The negative button must leave the file on disk.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(gone.exists());

        list.getChildAt(0).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(gone.exists());
        assertTrue(kept.exists());
        // getAdapter is read again after the deletion, so the check also passes if the list now
        // has a new adapter from a rescan.
        assertEquals(1, list.getAdapter().getCount());
        // The adapter's items are File objects, not path strings.
        assertEquals(kept, list.getAdapter().getItem(0));
    }

    private int mediaIcon() {
        // The third notification action is the play/pause button; its icon shows what the next tap
        // would do.
        return notification().actions[2].getIcon().getResId();
    }

    @Test
    public void theOverlayControlsDriveThePlayer() throws Exception {
        File file = video("film.mp4", 10, 1920, 1080, 100000, true);
        OfflineOverlay service = playOffline(file);
        BackgroundOverlay overlay = service.playerTask;

        send(service, 5);
        assertFalse(overlay.videoView.isPlaying());
        // After a pause the button offers resume, and after a resume it offers pause again.
        assertEquals(R.drawable.ic_player_resume, mediaIcon());
        send(service, 5);
        assertTrue(overlay.videoView.isPlaying());
        assertEquals(R.drawable.ic_player_pause, mediaIcon());

        send(service, 4);
        WindowManager.LayoutParams hidden = (WindowManager.LayoutParams) overlay.rootLayout.getLayoutParams();
        // Hiding sets the window's width to 0 and leaves overlayParams alone, so action 2 can
        // restore the saved width.
        assertEquals(0, hidden.width);
        assertTrue(overlay.hidden);
        send(service, 2);
        assertFalse(overlay.hidden);
        assertEquals(overlay.overlayParams.width, ((WindowManager.LayoutParams) overlay.rootLayout.getLayoutParams()).width);

        overlay.overlayParams.x = 40;
        overlay.overlayParams.y = 30;
        // Action 3 resets a moved player to position 0,0.
        send(service, 3);
        assertEquals(0, overlay.overlayParams.x);
        assertEquals(0, overlay.overlayParams.y);

        overlay.fullscreenButton.performClick();
        assertEquals(View.GONE, overlay.toolbar.getVisibility());
        assertEquals(R.drawable.ic_restore, shadowOf(overlay.fullscreenButton.getDrawable()).getCreatedFromResId());
        overlay.fullscreenButton.performClick();
        assertEquals(View.VISIBLE, overlay.toolbar.getVisibility());
        assertEquals(R.drawable.ic_fullscreen, shadowOf(overlay.fullscreenButton.getDrawable()).getCreatedFromResId());

        overlay.offlineSeekBar.setProgress(40);
        shadowOf(overlay.offlineSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(overlay.offlineSeekBar);
        // Seeking happens only when tracking stops. Progress 40 on this 100000 ms clip is expected
        // to land at 40000 ms.
        assertEquals(40000, overlay.videoView.getCurrentPosition());

        // Action 0 must tear everything down: detach the window, cancel notification 100, stop the
        // service, and send the "BGvideo offline player closed" broadcast.
        send(service, 0);
        assertFalse(overlay.rootLayout.isAttachedToWindow());
        assertNull(notification());
        assertEquals(OfflineOverlay.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(sent("BGvideo offline player closed"));
    }

    @Test
    public void theOverlayClosesAtTheEndOnlyWithAutoClose() throws Exception {
        File file = video("end.mp4", 10, 1920, 1080, 1000, true);
        OfflineOverlay service = playOffline(file);
        BackgroundOverlay overlay = service.playerTask;

        app().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("autoClose", false).commit();
        // The completion listener is called directly, and autoClose is read at that moment, so
        // changing the preference between calls changes the outcome.
        shadowOf(overlay.videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(overlay.rootLayout.isAttachedToWindow());

        app().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("autoClose", true).commit();
        shadowOf(overlay.videoView).getOnCompletionListener().onCompletion(null);
        idle();
        assertFalse(overlay.rootLayout.isAttachedToWindow());
    }

    @Test
    public void aMediaButtonTogglesPlayback() throws Exception {
        BackgroundOverlay overlay = playOffline(video("music.mp4", 10, 1920, 1080, 100000, true)).playerTask;
        // the system hands a media button to the callback that the app set on its session
        android.media.session.MediaSession session = ReflectionHelpers.getField(overlay.mediaSession.a_4, "session");
        android.media.session.MediaSession.Callback callback =
                ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key));
        idle();
        // The same play/pause key event is sent twice: the first press pauses and the second
        // resumes.
        assertFalse(overlay.videoView.isPlaying());
        callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key));
        assertTrue(overlay.videoView.isPlaying());
    }
}

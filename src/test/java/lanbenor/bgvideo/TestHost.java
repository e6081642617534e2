package lanbenor.bgvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.RandomAccessFile;

/** The device's part, which Robolectric leaves to the test: permissions, video decoding, tasks. */
final class TestHost {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants storage and overlays, and runs background tasks at once (their results still post). */
    static void allowAll() {
        shadowOf(app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowSettings.setCanDrawOverlays(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A video file of the given length, with the metadata and frame the device would decode. */
    static File video(String name, long length, int width, int height, long durationMs, boolean frame)
            throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        if (frame) {
            // the thumbnail is taken from the middle of the video
            ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000 / 2,
                    Bitmap.createBitmap(width / 10, height / 10, Bitmap.Config.ARGB_8888));
        }
        return file;
    }

    /** Starts OfflineOverlay on a file the way a tapped row does. */
    static OfflineOverlay playOffline(File file) {
        Intent intent = new Intent(app(), OfflineOverlay.class).putExtra("action", 1)
                .putExtra("filePath", file.getAbsolutePath()).putExtra("name", file.getName()).putExtra("isUri", false);
        return start(OfflineOverlay.class, intent);
    }

    /** Starts OnlineOverlay on a URL the way OnlinePlayer does. */
    static OnlineOverlay playOnline(String url) {
        return start(OnlineOverlay.class, new Intent(app(), OnlineOverlay.class).putExtra("action", 1).putExtra("url", url));
    }

    static <T extends Service> T start(Class<T> service, Intent intent) {
        T started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        idle();
        return started;
    }

    /** Whether the app has sent a broadcast with this action. */
    static boolean sent(String action) {
        for (Intent intent : shadowOf(app()).getBroadcastIntents())
            if (action.equals(intent.getAction())) return true;
        return false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

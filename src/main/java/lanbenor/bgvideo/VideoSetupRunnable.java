/*
 * Sizes and starts local video playback once playFileThroughWebView has posted it to the UI
 * thread. It reads the video's size from metadata, scales the player to the toolbar width, puts
 * the VideoView container inside the web view, sets the minimum resize sizes and duration, and
 * then starts playback, the progress timer and the notification. If the width or height metadata
 * cannot be read as numbers, it shows a message and closes the overlay.
 */
package lanbenor.bgvideo;

import android.media.MediaMetadataRetriever;
import android.widget.LinearLayout;
import android.widget.Toast;

final class VideoSetupRunnable implements Runnable {
    final String path;
    final MediaMetadataRetriever retriever;
    final BackgroundOverlay overlay;

    VideoSetupRunnable(BackgroundOverlay overlay, String path, MediaMetadataRetriever retriever) {
        this.overlay = overlay;
        this.path = path;
        this.retriever = retriever;
    }

    @Override
    public final void run() {
        overlay.videoView.setVideoPath(this.path);

        int videoHeight, videoWidth;
        try {
            // extractMetadata returns the size as text, and Integer.parseInt throws
            // NumberFormatException on null or non-numeric text.
            videoHeight = Integer.parseInt(this.retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            videoWidth = Integer.parseInt(this.retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        } catch (NumberFormatException e) {
            // no video track, or no readable size
            Toast.makeText(overlay.context, overlay.context.getString(R.string.unableToPlay), Toast.LENGTH_SHORT).show();
            overlay.closeOverlay();
            return;
        }

        // The toolbar has been measured by now because this runs from a posted runnable.
        int toolbarWidth = overlay.toolbar.getMeasuredWidth();

        // height of the player, scaled down from the video height
        int viewHeight = videoHeight;
        // Landscape video is scaled to the toolbar width: 1920x1080 with a 900 px toolbar gives
        // 900*1080/1920 = 506. Otherwise the height is divided by a whole-number factor: 1080x1920
        // gives ceil(1080/900) = 2 and a height of 960.
        if (videoHeight < videoWidth) {
            viewHeight = toolbarWidth * videoHeight / videoWidth;
        } else {
            int ratio = (int) Math.ceil(videoWidth * 1.0 / toolbarWidth);
            // A zero video width gives ratio 0; the guard skips the division then and keeps the
            // raw height.
            if (ratio > 0) {
                viewHeight /= ratio;
            }
        }

        overlay.webView.setLayoutParams(new LinearLayout.LayoutParams(toolbarWidth,
                viewHeight));
        // Saved so exitFullscreen restores this size rather than the inflated one.
        overlay.webViewParams = (LinearLayout.LayoutParams) overlay.webView.getLayoutParams();

        // Clearing first keeps repeated setups from adding the container more than once.
        overlay.webView.removeAllViews();
        overlay.webView.addView(overlay.fullscreenContainer);
        // With a 900 px toolbar and a 506 px player, the minimums become 600 wide and 168 high.
        overlay.minWidth = 2 * toolbarWidth / 3;
        overlay.minHeight = viewHeight / 3;

        overlay.durationMs = Integer.parseInt(this.retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        overlay.videoView.start();
        // elapsedMs is reset before the timer starts so the countdown covers the whole duration.
        overlay.elapsedMs = 0;
        overlay.startProgressTimer();
        // true makes the media action show the pause icon without asking videoView, which was only
        // just started.
        overlay.updateNotification(true);
    }
}

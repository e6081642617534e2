/*
 * Runs a floating player window over other apps: type 100 plays a local video in a VideoView
 * placed inside the WebView, and type 101 browses web pages in that WebView. onPreExecute builds
 * the views, window parameters, touch handlers, broadcast receivers and media session in one
 * synchronous pass. Dragging the toolbar, the move handle or the transparent touchOverlay moves
 * the window, and the four corner handles resize it. All of these share overlayParams x/y and go
 * through clampToScreen whenever the window is confined to the screen. Two CountDownTimers fade
 * the resize handles and the toolbar and controls. For web pages, BackgroundCheckTask reports
 * through onResult whether the page may keep playing while hidden, which sets isBackgroundable and
 * the minimum sizes.
 */
package lanbenor.bgvideo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.a.y;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class BackgroundOverlay extends AsyncTask implements View.OnClickListener, ResultCallback {
    
    /**
     * ticker posts itself again every 1000 ms on handler and calls publishProgress each time, so
     * onProgressUpdate raises ticks about once a second from the first run in doInBackground until
     * closeOverlay removes the callbacks.
     */
    Handler handler;
    Runnable ticker;
    
    WindowManager windowManager;
    /**
     * overlayLayout is the inflated player layout; rootLayout wraps it and is the view actually
     * added to the window manager with overlayParams.
     */
    View overlayLayout;
    /**
     * overlayParams keeps the window's normal size, flags and position. hideOverlay and
     * enterFullscreen apply separate params and leave this one untouched, so showControls can
     * restore the window from it.
     */
    WindowManager.LayoutParams overlayParams;
    /**
     * touchOverlay is a transparent window sized to the web view. It is added while the controls
     * are hidden and the main window is made not touchable, so touches land on it instead.
     */
    View touchOverlay;
    WindowManager.LayoutParams touchOverlayParams;
    /**
     * These four intents target OfflineOverlay or OnlineOverlay, chosen by type, and carry action
     * extras 2, 3, 0 and 5. buildNotification wraps each one in its own PendingIntent.
     */
    Intent contentIntent;
    Intent recenterIntent;
    Intent closeIntent;
    Intent mediaIntent;
    /**
     * Every receiver is registered in onPreExecute and unregistered in closeOverlay. homeReceiver
     * also unregisters itself when it hides the window, so reattach has to register it again.
     */
    BroadcastReceiver homeReceiver;
    IntentFilter homeFilter;
    BroadcastReceiver screenOffReceiver;
    IntentFilter screenOffFilter;
    BroadcastReceiver screenOnReceiver;
    IntentFilter screenOnFilter;
    BroadcastReceiver bringInReceiver;
    IntentFilter bringInFilter;
    BroadcastReceiver hideControlsReceiver;
    IntentFilter hideControlsFilter;

    MediaSessionCompat mediaSession;

    BroadcastReceiver playPauseReceiver;
    IntentFilter playPauseFilter;

    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener focusListener;

    View contentView;
    Toolbar toolbar;
    WebView webView;
    RelativeLayout rootLayout;
    LinearLayout.LayoutParams webViewParams;
    ProgressBar progressBar;
    RelativeLayout controlsLayout;
    ImageButton closeButton;
    ImageButton toResizeButton;
    ImageButton favouriteButton;
    ImageButton hideControlsButton;
    Button backgroundUrlButton;
    ImageButton fullscreenButton;
    ImageButton moveButton;
    ImageButton resizeBottomLeftButton;
    ImageButton resizeBottomRightButton;
    ImageButton resizeTopLeftButton;
    ImageButton resizeTopRightButton;
    
    /**
     * Created near the end of setup; only the web page callbacks read it, once a load has started.
     */
    FavouriteStore favourites;
    
    SharedPreferences prefs;
    
    Context context;
    /**
     * 100 selects the local video player and 101 the web page player. The value also serves as the
     * notification id in updateNotification and closeOverlay.
     */
    int overlayType;
    
    int windowType;

    /**
     * Counts ticker runs; nothing shown here reads it.
     */
    long ticks = 0;

    /**
     * Toolbar width measured after the first layout pass, and the base from which onResult derives
     * minWidth and minHeight.
     */
    int contentWidth = 0;
    int screenWidth;
    int screenHeight;
    /**
     * Lower bounds enforced by the corner handles. They are recomputed after the first layout, in
     * onResult and in VideoSetupRunnable, so these 200 px values only hold until then.
     */
    int minWidth = 200;
    int minHeight = 200;
    /**
     * Window position minus the finger's raw position at ACTION_DOWN. Adding it to each later raw
     * position keeps the same point of the window under the finger.
     */
    int dragOffsetX = 0;
    int dragOffsetY = 0;
    /**
     * Raw screen coordinates where a corner drag began; the corner listeners measure their
     * cumulative deltas from here.
     */
    int startRawX;
    int startRawY;
    /**
     * Window position recorded at the start of a drag or after clamping. resetPosition sets it
     * back to 0,0.
     */
    int savedX;
    int savedY;

    String pageTitle = "";
    Bitmap icon = null;
    String currentUrl = "";

    View customView = null;
    /**
     * Set true by showControls and false by hideControls. Local video playback reacts to taps only
     * while this is true.
     */
    boolean controlsVisible = true;
    /**
     * True while hideOverlay has shrunk the window out of sight. The screen-on receiver skips
     * restoring fullscreen then.
     */
    boolean hidden = false;
    /**
     * Null whenever no fade countdown is running; cancelFadeTimer and startFadeTimer keep that
     * rule.
     */
    ControlsFadeTimer fadeTimer = null;
    RelativeLayout fullscreenContainer = null;
    VideoView videoView = null;
    /**
     * Playback position and length of the local video in milliseconds. The progress timer derives
     * elapsedMs from the time left, and the seek bar writes it back.
     */
    long elapsedMs = 0;
    long durationMs = 0;

    /**
     * Tick period in ms of SeekProgressTimer, which gives 20 seek bar updates a second.
     */
    long progressInterval = 50;
    SeekProgressTimer progressTimer = null;
    SeekBar offlineSeekBar;

    /**
     * Non-null only while a ControlsHideTimer is running. hideControls starts a new one only when
     * this is null.
     */
    ControlsHideTimer hideTimer = null;

    /**
     * Set true for local video and decided by BackgroundCheckTask for web pages. When false, every
     * drag is clamped to the screen and hideOverlay refuses to hide.
     */
    boolean isBackgroundable = false;

    /**
     * Flipped only by togglePlayPause for web pages. It follows the commands sent, not whatever
     * the page's video is actually doing.
     */
    boolean isPlaying = true;

    BackgroundOverlay(Context context, int type) {
        prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        this.context = context;
        this.overlayType = type;

        // From API 26 the application overlay type is the window type apps use for windows drawn
        // over other apps; older releases use the phone type.
        windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        ticks = 0;
        
        // The Handler binds to the looper of the thread that builds this object, so ticker's later
        // runs happen on that thread.
        handler = new Handler();
        ticker = new Runnable() {
            @Override
            public void run() {
                publishProgress();
                handler.postDelayed(ticker, 1000);
            }
        };

        audioManager = (AudioManager) context.getSystemService(Service.AUDIO_SERVICE);
        // The listener ignores every focus change. It exists because requestAudioFocus and
        // abandonAudioFocus in closeOverlay have to get the same listener instance.
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        };
    }

    /**
     * Returns the controls to their fully shown state. It removes touchOverlay if it is attached
     * (a non-null window token means attached), then forces the toolbar and controls visible at
     * full opacity.
     */
    private void resetControls() {
        if (touchOverlay.getWindowToken() != null)
            windowManager.removeView(touchOverlay);

        toolbar.clearAnimation();
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setAlpha(1);

        controlsLayout.clearAnimation();
        controlsLayout.setVisibility(View.VISIBLE);
        controlsLayout.setAlpha(1);
    }

    /**
     * Creates the media session, which buildNotification reads, and asks for music-stream audio
     * focus; closeOverlay releases both.
     */
    void initMediaSession() {
        mediaSession = new MediaSessionCompat(context, "BGvideo session");
        mediaSession.a(new MediaSessionCompat.a() {
            @Override
            public boolean a(Intent intent) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only the key-down half of a media button press toggles, so one press does not
                // pause and then resume again on key-up.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    togglePlayPause();
                }
                return super.a(intent);
            }
        });
        mediaSession.a_4.a();
        mediaSession.a_4.b();

        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * isUri picks between a content URI resolved through the context and a plain file path. The
     * actual player setup is posted to rootLayout so it runs on the UI thread after work already
     * queued there, by which time the toolbar has been measured.
     */
    void playFileThroughWebView(String path, boolean isUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (isUri) retriever.setDataSource(context, Uri.parse(path));
        else retriever.setDataSource(path);
        rootLayout.post(new VideoSetupRunnable(this, path, retriever));
    }

    /**
     * Passing overlayType as the id makes every call replace the same notification, which
     * closeOverlay later cancels by that id.
     */
    void updateNotification(boolean isOffline) {
        Notification notification = buildNotification(isOffline);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
        notificationManager.notify(overlayType, notification);
    }

    @Override
    public void onResult(Object[] output) {
        // output[0] is the request type BackgroundCheckTask echoes back; only type 1 is handled,
        // with output[1] holding the answer as a Boolean.
        Integer type = (Integer) output[0];
        switch (type) {
            case 1:
                isBackgroundable = (boolean) output[1];
                // For a page that may not play in the background, the window is first pulled onto
                // the screen. With contentWidth 600 the minimum becomes 480 x 480; a
                // backgroundable page instead gets 400 wide and 2*400/3 = 266 high.
                if (!isBackgroundable) {
                    snapToBounds();
                    minWidth = 4 * contentWidth / 5;
                    minHeight = minWidth;
                } else {
                    minWidth = 2 * contentWidth / 3;
                    minHeight = 2 * minWidth / 3;
                }
                break;
        }
    }

    /**
     * Keeps the window center within half the spare room on each axis, since x and y are offsets
     * from the screen center. With a 1080x1920 screen, a web view 600 wide and 500 tall including
     * controls, extraWidth is 480 and extraHeight 1420, so x = -300 becomes -240 and y = 800
     * becomes 710.
     */
    final int[] clampToScreen(int suggestedX, int suggestedY) {
        int[] rets = new int[2];

        int overlayWidth = webView.getWidth();
        // Only the web view and the bottom controls are counted, not the toolbar.
        int overlayHeight = webView.getHeight() + controlsLayout.getHeight();

        int extraWidth = screenWidth - overlayWidth;
        int extraHeight = screenHeight - overlayHeight;

        int side = 1;
        rets[0] = suggestedX;
        // The sign is kept by taking the limit from the magnitude and multiplying by side
        // afterwards, so both edges use the same bound.
        if (Math.abs(suggestedX) > extraWidth / 2) {
            rets[0] = extraWidth / 2;
            if (suggestedX < 0) side = -1;
            rets[0] *= side;
        }

        side = 1;
        rets[1] = suggestedY;
        if (Math.abs(suggestedY) > extraHeight / 2) {
            rets[1] = extraHeight / 2;
            if (suggestedY < 0) side = -1;
            rets[1] *= side;
        }

        return rets;
    }

    /**
     * Builds the media notification. isOffline is true only right after a local video has been
     * started, which makes the media action show the pause icon without asking the VideoView.
     */
    Notification buildNotification(boolean isOffline) {

        android.support.v4.media.a.a.a_2 mediaStyle =
                new android.support.v4.media.a.a.a_2();
        mediaStyle.d = mediaSession.a();
        mediaStyle.c_3 = new int[]{0, 1, 2};

        y.b notBuilder = new y.b(context, "Player");
        notBuilder.a(mediaStyle)
                .M.icon = R.drawable.ic_notification_icon;
        // The heading string depends on the type; any other type leaves the notification without a
        // heading.
        if (overlayType == 100) {
            notBuilder.a(context.getString(R.string.notificationHeadOffline));
        } else if (overlayType == 101) {
            notBuilder.a(context.getString(R.string.notificationHeadOnline));
        }
        notBuilder.b(pageTitle);

        // Each PendingIntent gets a different request code because the four intents name the same
        // service and differ only in extras, which PendingIntent matching ignores. With a shared
        // code they would all resolve to one intent.
        PendingIntent contentPintent = PendingIntent.getService(context, 1, contentIntent, 0);
        PendingIntent recenterPintent = PendingIntent.getService(context, 2, recenterIntent, 0);
        PendingIntent closePintent = PendingIntent.getService(context, 3, closeIntent, 0);
        PendingIntent mediaPintent = PendingIntent.getService(context, 4, mediaIntent, 0);

        notBuilder.d = contentPintent;

        y.a close = new y.a(R.drawable.ic_close, "Close", closePintent);
        y.a recenter = new y.a(R.drawable.ic_recenter, "Recenter", recenterPintent);
        y.a media;
        // Web pages always get the generic play/pause icon, because their real playback state is
        // not known here. Local video shows pause or resume to match videoView.
        if (overlayType != 100) {
            media = new y.a(R.drawable.ic_play_pause, "Media control", mediaPintent);
        } else {
            if (isOffline)
                media = new y.a(R.drawable.ic_player_pause, "Media control", mediaPintent);
            else {
                if (videoView.isPlaying())
                    media = new y.a(R.drawable.ic_player_pause, "Media control", mediaPintent);
                else
                    media = new y.a(R.drawable.ic_player_resume, "Media control", mediaPintent);
            }
        }

        // Actions are added in the order close, recenter, media.
        notBuilder.a(close);
        notBuilder.a(recenter);
        notBuilder.a(media);

        return notBuilder.a();
    }

    /**
     * Local video toggles the VideoView and starts or stops the progress timer with it, then
     * refreshes the notification icon. Web pages get a script run against the first video element
     * of the page, and isPlaying flips even if the page has no video.
     */
    void togglePlayPause() {
        if (overlayType == 100) {
            if (videoView.isPlaying()) {
                videoView.pause();
                stopProgressTimer();
            } else {
                videoView.start();
                startProgressTimer();
            }
            updateNotification(false);
        } else {
            if (isPlaying) {
                webView.loadUrl("javascript:(function() { var player = document.getElementsByTagName('video')[0];player.pause();})()");
                isPlaying = false;
            } else {
                webView.loadUrl("javascript:(function() { var player = document.getElementsByTagName('video')[0];player.play();})()");
                isPlaying = true;
            }
        }
    }

    /**
     * Replaces any running timer with one that counts down only the time left. With durationMs
     * 60000 and elapsedMs 15000, it runs 45000 ms and ticks every 50 ms.
     */
    void startProgressTimer() {
        if (progressTimer != null)
            progressTimer.cancel();

        progressTimer = new SeekProgressTimer(durationMs - elapsedMs, progressInterval);
        progressTimer.start();
    }

    /**
     * elapsedMs is left as it is, so a later startProgressTimer resumes from the paused position.
     */
    void stopProgressTimer() {
        if (progressTimer != null)
            progressTimer.cancel();
        progressTimer = null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        ticks++;
    }

    /**
     * Runs ticker once on the worker thread. From then on, publishProgress hands each update to
     * the UI thread and the handler repeats ticker on its own thread.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        ticker.run();
        return null;
    }

    /**
     * Drives offlineSeekBar from the countdown. With durationMs 60000 and 45000 ms left, elapsedMs
     * is 15000 and the bar is set to 25 percent.
     */
    final class SeekProgressTimer extends CountDownTimer {

        public SeekProgressTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            elapsedMs = durationMs - millisUntilFinished;
            int progress = (int) ((elapsedMs * 1.0) / durationMs * 100.0);
            offlineSeekBar.setProgress(progress);
        }

        @Override
        public void onFinish() {
            // At the end the position goes back to 0 and the field is cleared, so the next start
            // counts down the whole video.
            elapsedMs = 0;
            progressTimer = null;
        }
    }

    /**
     * Fades out the move and corner handles over the 4000 ms countdown, which ticks about every
     * second. The fade begins on the first tick with at least 2000 ms elapsed, and onFinish then
     * removes the handles from view.
     */
    class ControlsFadeTimer extends CountDownTimer {

        long timeToFade = 3000; // in ms
        long fullTime = 4000; // in ms

        public ControlsFadeTimer() {
            super(4000, 1000);
        }

        @Override
        public void onTick(long millis) {
            long elapsed = fullTime - millis;

            // elapsed is fullTime minus the time left. With about 3000 ms left it is 1000 and
            // nothing happens; with about 2000 ms left it reaches the 2000 ms threshold and a 3000
            // ms fade to transparent starts. Later ticks start the same fade again from the
            // current alpha.
            if (elapsed >= timeToFade - 1000) {
                moveButton.animate()
                        .alpha(0.0f)
                        .setDuration(timeToFade);

                resizeBottomLeftButton.animate()
                        .alpha(0.0f)
                        .setDuration(timeToFade);

                resizeBottomRightButton.animate()
                        .alpha(0.0f)
                        .setDuration(timeToFade);

                resizeTopLeftButton.animate()
                        .alpha(0.0f)
                        .setDuration(timeToFade);

                resizeTopRightButton.animate()
                        .alpha(0.0f)
                        .setDuration(timeToFade);
            }
        }

        @Override
        public void onFinish() {
            // The move handle goes GONE, while the corners only become INVISIBLE and so keep their
            // layout space.
            moveButton.setVisibility(View.GONE);
            resizeBottomLeftButton.setVisibility(View.INVISIBLE);
            resizeBottomRightButton.setVisibility(View.INVISIBLE);
            resizeTopLeftButton.setVisibility(View.INVISIBLE);
            resizeTopRightButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Dims the controls after a short delay. Over 1700 ms with 100 ms ticks, the first tick with
     * 900 ms or less left starts a 1000 ms fade of the toolbar and controls and swaps touch
     * handling over to touchOverlay; isFadedOut stops this from repeating.
     */
    class ControlsHideTimer extends CountDownTimer {

        long fadeTime = 1000;
        long fullTime = 1700;

        boolean isFadedOut = false;

        public ControlsHideTimer() {
            super(1700, 100);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (!isFadedOut) {
                if (millisUntilFinished <= fadeTime - 100) {
                    toolbar.animate()
                            .alpha(0f)
                            .setDuration(fadeTime);

                    controlsLayout.animate()
                            .alpha(0f)
                            .setDuration(fadeTime);

                    // touchOverlay is sized to the web view and placed at the same offset as the
                    // main window, so it covers the video area.
                    touchOverlayParams = new WindowManager.LayoutParams(webView.getWidth(), webView.getHeight(), windowType,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            , PixelFormat.RGBA_8888);
                    touchOverlay.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    touchOverlayParams.x = overlayParams.x;
                    touchOverlayParams.y = overlayParams.y;

                    windowManager.addView(touchOverlay, touchOverlayParams);
                    // The main window becomes not touchable and not focusable, so touches in that
                    // area reach touchOverlay and keys go to the app behind.
                    overlayParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    windowManager.updateViewLayout(rootLayout, overlayParams);

                    isFadedOut = true;
                }
            }
        }

        @Override
        public void onFinish() {
            toolbar.setVisibility(View.INVISIBLE);
            controlsLayout.setVisibility(View.INVISIBLE);
            // Clearing hideTimer lets a later hideControls start a fresh countdown.
            cancelHideTimer();
            hideResizeHandles();
        }
    }

    /**
     * Shows the move and corner handles fully opaque, cancelling any fade still running, and
     * installs their touch listeners; hideResizeHandles removes the listeners again. Every corner
     * listener applies only the change since the previous move (dx - lastDx) and shifts the center
     * by half of it, so the opposite corner stays still. Each returns false so the event continues
     * to other handlers.
     */
    final void showResizeHandles() {
        moveButton.animate().cancel();
        moveButton.setVisibility(View.VISIBLE);
        moveButton.setAlpha(1f);

        resizeBottomLeftButton.animate().cancel();
        resizeBottomLeftButton.setVisibility(View.VISIBLE);
        resizeBottomLeftButton.setAlpha(1f);

        resizeBottomRightButton.animate().cancel();
        resizeBottomRightButton.setVisibility(View.VISIBLE);
        resizeBottomRightButton.setAlpha(1f);

        resizeTopLeftButton.animate().cancel();
        resizeTopLeftButton.setVisibility(View.VISIBLE);
        resizeTopLeftButton.setAlpha(1f);

        resizeTopRightButton.animate().cancel();
        resizeTopRightButton.setVisibility(View.VISIBLE);
        resizeTopRightButton.setAlpha(1f);

        // dragging a corner resizes the window, keeping the opposite corner in place
        resizeTopLeftButton.setOnTouchListener(new View.OnTouchListener() {
            int lastDx;
            int lastDy;
            int newContentWidth, newRootWidth;
            int newContentHeight, newRootHeight;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    savedX = overlayParams.x;
                    savedY = overlayParams.y;
                    startRawX = (int) event.getRawX();
                    startRawY = (int) event.getRawY();
                    lastDx = 0;
                    lastDy = 0;
                    cancelFadeTimer();
                    showResizeHandles();
                    showControls();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // For the top-left corner, moving left is positive. If the finger goes 40 px
                    // left, dx is 40, the width grows by 40 and x drops by 20, so the right edge
                    // stays put.
                    int dx = (startRawX - (int) event.getRawX());
                    newRootWidth = rootLayout.getWidth() + (dx - lastDx);
                    newContentWidth = webView.getWidth() + (dx - lastDx);
                    // A width below minWidth is refused, but lastDx still advances, so the refused
                    // part is not applied on a later move.
                    if (newRootWidth >= minWidth && newContentWidth >= minWidth) {
                        rootLayout.getLayoutParams().width = newRootWidth;
                        webView.getLayoutParams().width = newContentWidth;
                        overlayParams.x = overlayParams.x - (dx - lastDx) / 2;
                    }
                    lastDx = dx;

                    int dy = (startRawY - (int) event.getRawY());
                    newRootHeight = rootLayout.getHeight() + (dy - lastDy);
                    newContentHeight = webView.getHeight() + (dy - lastDy);
                    // Only the web view height is checked against minHeight; the root height
                    // simply follows by the same amount.
                    if (newContentHeight >= minHeight) {
                        rootLayout.getLayoutParams().height = newRootHeight;
                        webView.getLayoutParams().height = newContentHeight;
                        overlayParams.y = overlayParams.y - (dy - lastDy) / 2;
                    }
                    lastDy = dy;
                    windowManager.updateViewLayout(rootLayout, overlayParams);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    startFadeTimer();
                }
                return false;
            }
        });

        resizeTopRightButton.setOnTouchListener(new View.OnTouchListener() {

            int lastDx;
            int lastDy;
            int newContentWidth, newRootWidth;
            int newContentHeight, newRootHeight;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    savedX = overlayParams.x;
                    savedY = overlayParams.y;
                    startRawX = (int) event.getRawX();
                    startRawY = (int) event.getRawY();
                    lastDx = 0;
                    lastDy = 0;
                    showControls();
                    cancelFadeTimer();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // For the top-right corner, moving right is positive, and x moves right by
                    // half the growth so the left edge stays put.
                    int dx = ((int) event.getRawX() - startRawX);
                    newRootWidth = rootLayout.getWidth() + (dx - lastDx);
                    newContentWidth = webView.getWidth() + (dx - lastDx);
                    if (newRootWidth >= minWidth && newContentWidth >= minWidth) {
                        rootLayout.getLayoutParams().width = newRootWidth;
                        webView.getLayoutParams().width = newContentWidth;
                        overlayParams.x = overlayParams.x + (dx - lastDx) / 2;
                    }
                    lastDx = dx;

                    int dy = (startRawY - (int) event.getRawY());
                    newRootHeight = rootLayout.getHeight() + (dy - lastDy);
                    newContentHeight = webView.getHeight() + (dy - lastDy);
                    if (newContentHeight >= minHeight) {
                        rootLayout.getLayoutParams().height = newRootHeight;
                        webView.getLayoutParams().height = newContentHeight;
                        overlayParams.y = overlayParams.y - (dy - lastDy) / 2;
                    }
                    lastDy = dy;
                    windowManager.updateViewLayout(rootLayout, overlayParams);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    startFadeTimer();
                }
                return false;
            }
        });

        resizeBottomLeftButton.setOnTouchListener(new View.OnTouchListener() {

            int lastDx;
            int lastDy;
            int newContentWidth, newRootWidth;
            int newContentHeight, newRootHeight;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    savedX = overlayParams.x;
                    savedY = overlayParams.y;
                    startRawX = (int) event.getRawX();
                    startRawY = (int) event.getRawY();
                    lastDx = 0;
                    lastDy = 0;
                    showControls();
                    cancelFadeTimer();
                    showResizeHandles();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int dx = (startRawX - (int) event.getRawX());
                    newRootWidth = rootLayout.getWidth() + (dx - lastDx);
                    newContentWidth = webView.getWidth() + (dx - lastDx);
                    if (newRootWidth >= minWidth && newContentWidth >= minWidth) {
                        rootLayout.getLayoutParams().width = newRootWidth;
                        webView.getLayoutParams().width = newContentWidth;
                        overlayParams.x = overlayParams.x - (dx - lastDx) / 2;
                    }
                    lastDx = dx;

                    // For the bottom corners, moving down is positive, and y grows by half the
                    // growth so the top edge stays put.
                    int dy = ((int) event.getRawY() - startRawY);
                    newRootHeight = rootLayout.getHeight() + (dy - lastDy);
                    newContentHeight = webView.getHeight() + (dy - lastDy);
                    if (newContentHeight >= minHeight) {
                        rootLayout.getLayoutParams().height = newRootHeight;
                        webView.getLayoutParams().height = newContentHeight;
                        overlayParams.y = overlayParams.y + (dy - lastDy) / 2;
                    }
                    lastDy = dy;
                    windowManager.updateViewLayout(rootLayout, overlayParams);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    startFadeTimer();
                }
                return false;
            }
        });

        resizeBottomRightButton.setOnTouchListener(new View.OnTouchListener() {

            int lastDx;
            int lastDy;
            int newContentWidth, newRootWidth;
            int newContentHeight, newRootHeight;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    savedX = overlayParams.x;
                    savedY = overlayParams.y;
                    startRawX = (int) event.getRawX();
                    startRawY = (int) event.getRawY();
                    lastDx = 0;
                    lastDy = 0;
                    showControls();
                    cancelFadeTimer();
                    showResizeHandles();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int dx = ((int) event.getRawX() - startRawX);
                    newRootWidth = rootLayout.getWidth() + (dx - lastDx);
                    newContentWidth = webView.getWidth() + (dx - lastDx);
                    if (newRootWidth >= minWidth && newContentWidth >= minWidth) {
                        rootLayout.getLayoutParams().width = newRootWidth;
                        webView.getLayoutParams().width = newContentWidth;
                        overlayParams.x = overlayParams.x + (dx - lastDx) / 2;
                    }
                    lastDx = dx;

                    int dy = ((int) event.getRawY() - startRawY);
                    newRootHeight = rootLayout.getHeight() + (dy - lastDy);
                    newContentHeight = webView.getHeight() + (dy - lastDy);
                    if (newContentHeight >= minHeight) {
                        rootLayout.getLayoutParams().height = newRootHeight;
                        webView.getLayoutParams().height = newContentHeight;
                        overlayParams.y = overlayParams.y + (dy - lastDy) / 2;
                    }
                    lastDy = dy;
                    windowManager.updateViewLayout(rootLayout, overlayParams);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    startFadeTimer();
                }
                return false;
            }
        });

        // The move handle drags the whole window with the finger. It keeps the handles shown while
        // the finger is down and restarts the fade countdown on release.
        moveButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cancelFadeTimer();
                    showResizeHandles();
                    savedX = overlayParams.x;
                    savedY = overlayParams.y;
                    dragOffsetX = savedX - (int) event.getRawX();
                    dragOffsetY = savedY - (int) event.getRawY();
                    showControls();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    overlayParams.x = (int) event.getRawX() + dragOffsetX;
                    overlayParams.y = (int) event.getRawY() + dragOffsetY;
                    // Whether the window is confined is decided afresh on each move, from
                    // isBackgroundable and the alwaysInScreen preference (default false).
                    if (!isBackgroundable || prefs.getBoolean("alwaysInScreen", false)) {
                        int[] rets = clampToScreen(overlayParams.x, overlayParams.y);
                        savedX = overlayParams.x = rets[0];
                        savedY = overlayParams.y = rets[1];
                    }
                    windowManager.updateViewLayout(rootLayout, overlayParams);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // On release a confined window is snapped back inside the screen bounds.
                    if (!isBackgroundable || prefs.getBoolean("alwaysInScreen", false)) {
                        snapToBounds();
                    }
                    startFadeTimer();
                }
                return false;
            }
        });
    }

    /**
     * Handles are hidden by alpha rather than by visibility: the corners stay VISIBLE but
     * transparent, and lose their listeners so they stop resizing. The toResize click reads
     * resizeBottomRightButton's alpha to tell whether the handles are showing.
     */
    final void hideResizeHandles() {
        moveButton.setAlpha(0f);
        moveButton.setVisibility(View.GONE);
        moveButton.setOnTouchListener(null);

        resizeBottomLeftButton.setAlpha(0f);
        resizeBottomLeftButton.setVisibility(View.VISIBLE);
        resizeBottomLeftButton.setOnTouchListener(null);

        resizeBottomRightButton.setAlpha(0f);
        resizeBottomRightButton.setVisibility(View.VISIBLE);
        resizeBottomRightButton.setOnTouchListener(null);

        resizeTopLeftButton.setAlpha(0f);
        resizeTopLeftButton.setVisibility(View.VISIBLE);
        resizeTopLeftButton.setOnTouchListener(null);

        resizeTopRightButton.setAlpha(0f);
        resizeTopRightButton.setVisibility(View.VISIBLE);
        resizeTopRightButton.setOnTouchListener(null);
    }

    final void cancelFadeTimer() {
        if (fadeTimer != null)
            fadeTimer.cancel();
        fadeTimer = null;
    }

    final void cancelHideTimer() {
        if (hideTimer != null)
            hideTimer.cancel();
        hideTimer = null;
    }

    /**
     * Restarts the 4000 ms handle fade from the beginning on every call.
     */
    final void startFadeTimer() {
        if (fadeTimer != null) {
            fadeTimer.cancel();
        }
        fadeTimer = new ControlsFadeTimer();
        fadeTimer.start();
    }

    final void closeOverlay() {

        // The hide countdown is stopped first so its tick cannot add touchOverlay after the
        // windows are removed.
        cancelHideTimer();

        try {

            // Only the local video player owns a progress timer, a container and a VideoView that
            // need stopping.
            if (overlayType == 100) {
                stopProgressTimer();
                if (fullscreenContainer != null) {
                    fullscreenContainer.removeAllViews();
                    fullscreenContainer.invalidate();
                }
                if (videoView != null) {
                    videoView.stopPlayback();
                    videoView.invalidate();
                }
            }
            webView.invalidate();

            // Each window is removed only if it is attached; a non-null window token means it
            // still is.
            if (rootLayout.getWindowToken() != null)
                windowManager.removeView(rootLayout);

            if (touchOverlay.getWindowToken() != null)
                windowManager.removeView(touchOverlay);

            // Each unregister has its own try, because unregistering a receiver that is not
            // registered throws. homeReceiver, for example, may already have unregistered itself,
            // and that must not skip the rest.
            try {
                if (homeReceiver != null)
                    context.unregisterReceiver(homeReceiver);
            } catch (Exception ignored) {
            }

            try {
                if (screenOffReceiver != null)
                    context.unregisterReceiver(screenOffReceiver);
            } catch (Exception ignored) {
            }

            try {
                if (screenOnReceiver != null)
                    context.unregisterReceiver(screenOnReceiver);
            } catch (Exception ignored) {
            }

            try {
                if (bringInReceiver != null)
                    context.unregisterReceiver(bringInReceiver);
            } catch (Exception ignored) {
            }
            try {
                if (hideControlsReceiver != null)
                    context.unregisterReceiver(hideControlsReceiver);
            } catch (Exception ignored) {
            }

            try {
                if (playPauseReceiver != null)
                    context.unregisterReceiver(playPauseReceiver);
            } catch (Exception ignored) {
            }

            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
                notificationManager.cancel(overlayType);
            } catch (Exception ignored) {

            }

            // Tells the rest of the app which kind of player closed.
            if (overlayType == 101) {
                context.sendBroadcast(new Intent("BGvideo online player closed"));
            } else {
                context.sendBroadcast(new Intent("BGvideo offline player closed"));
            }

            handler.removeCallbacks(ticker);
            mediaSession.a_4.c();
            audioManager.abandonAudioFocus(focusListener);

            // Stops the service whose class is the context's own class, which is the service
            // hosting this overlay.
            context.stopService(new Intent(context, context.getClass()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings back a window hidden by hideOverlay. exitFullscreen ends in showControls, which
     * applies overlayParams and so restores the size and position, and homeReceiver is registered
     * again because it unregistered itself when it hid the window.
     */
    final void reattach() {
        exitFullscreen();
        context.registerReceiver(homeReceiver, homeFilter);
        hidden = false;
    }

    final void hideOverlay() {

        cancelHideTimer();
        cancelFadeTimer();

        hideResizeHandles();

        if (touchOverlay.getWindowToken() != null)
            windowManager.removeView(touchOverlay);

        // Only backgroundable content may be hidden. The window shrinks to 0 x 0 at the bottom
        // right and stops taking touches while playback carries on; overlayParams itself is left
        // unchanged for the restore.
        if (isBackgroundable) {
            WindowManager.LayoutParams newParams = new WindowManager.LayoutParams(0, 0, windowType
                    , WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSPARENT);
            newParams.windowAnimations = android.R.style.Animation_Toast;
            newParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            windowManager.updateViewLayout(rootLayout, newParams);

            updateNotification(false);
            hidden = true;
        } else Toast.makeText(context, context.getString(R.string.hidingNotAllowed), Toast.LENGTH_SHORT).show();
    }

    /**
     * 0,0 is the screen center because the offsets are measured from it. The window is moved there
     * by the updateViewLayout inside showControls.
     */
    final void resetPosition() {
        cancelFadeTimer();
        hideResizeHandles();

        overlayParams.x = savedX = 0;
        overlayParams.y = savedY = 0;

        showControls();
        hidden = false;
    }

    /**
     * A GONE toolbar is what marks fullscreen: the fullscreen button, the back key, homeReceiver
     * and the screen-on receiver all test for it.
     */
    final void enterFullscreen() {
        cancelHideTimer();
        cancelFadeTimer();

        moveButton.setVisibility(View.GONE);
        resizeBottomLeftButton.setVisibility(View.GONE);
        resizeBottomRightButton.setVisibility(View.GONE);
        resizeTopLeftButton.setVisibility(View.GONE);
        resizeTopRightButton.setVisibility(View.GONE);

        resetControls();

        WindowManager.LayoutParams newParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                windowType, WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.RGBA_8888);
        newParams.windowAnimations = android.R.style.Animation_Toast;
        controlsLayout.setBackgroundColor(Color.BLACK);
        toolbar.setVisibility(View.GONE);

        // toolbar.getHeight still gives the height from the last layout, even just after it was
        // set to GONE. With a 1920 px display, a 112 px toolbar and 144 px of controls, the web
        // view gets 1920 + 112 - 144 = 1888 px.
        int webViewHeight = Resources.getSystem().getDisplayMetrics().heightPixels + toolbar.getHeight();
        webViewHeight -= controlsLayout.getHeight();

        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                webViewHeight, 1f));
        rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        fullscreenButton.setImageResource(R.drawable.ic_restore);
        // The window gets new match-parent params while overlayParams is kept, so exitFullscreen
        // can return to the earlier size and place.
        windowManager.updateViewLayout(rootLayout, newParams);

    }

    final void exitFullscreen() {
        cancelFadeTimer();
        hideResizeHandles();

        controlsLayout.setBackgroundColor(context.getResources().getColor(R.color.lightOrange));
        toolbar.setVisibility(View.VISIBLE);

        // webViewParams holds the size saved at inflation or by VideoSetupRunnable, so the player
        // returns to that size.
        webView.setLayoutParams(webViewParams);
        rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        fullscreenButton.setImageResource(R.drawable.ic_fullscreen);

        showControls();
    }

    /**
     * Returns the window to its active state. Watching outside touches makes rootLayout receive
     * ACTION_OUTSIDE, which calls hideControls. Without the not-focusable flag the window can take
     * keys, so the back key reaches dispatchKeyEvent, and not-touch-modal lets touches outside
     * pass on to other apps.
     */
    final void showControls() {
        resetControls();
        cancelHideTimer();
        toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        (overlayLayout.findViewById(R.id.topRightControls)).setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        controlsLayout.setBackgroundColor(context.getResources().getColor(R.color.lightOrange));
        overlayParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        windowManager.updateViewLayout(rootLayout, overlayParams);
        controlsVisible = true;
    }

    /**
     * Dims the window into a passive state. With autoHideControls off the controls stay fully
     * shown; with it on (the default), a hide countdown starts only if the controls are visible
     * and none is already running. Not focusable hands keys back to the app behind, and gray
     * backgrounds mark the state.
     */
    final void hideControls() {
        cancelFadeTimer();
        hideResizeHandles();
        if (!prefs.getBoolean("autoHideControls", true)) {
            cancelHideTimer();
            resetControls();
        } else {
            if (controlsLayout.getVisibility() == View.VISIBLE && hideTimer == null) {
                hideTimer = new ControlsHideTimer();
                hideTimer.start();
            }
        }
        overlayParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        toolbar.setBackgroundColor(Color.GRAY);
        (overlayLayout.findViewById(R.id.topRightControls)).setBackgroundColor(Color.GRAY);
        controlsLayout.setBackgroundColor(Color.GRAY);
        windowManager.updateViewLayout(rootLayout, overlayParams);
        controlsVisible = false;
    }

    /**
     * Clamps the current offsets, saves them as the new saved position and applies them to the
     * window.
     */
    final void snapToBounds() {
        int[] rets = clampToScreen(overlayParams.x, overlayParams.y);
        savedX = overlayParams.x = rets[0];
        savedY = overlayParams.y = rets[1];
        windowManager.updateViewLayout(rootLayout, overlayParams);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // bootup.run() below is called directly rather than start(), so this whole setup runs
        // synchronously inside onPreExecute on the calling thread.
        Thread bootup = new Thread(new Runnable() {
            @Override
            public void run() {

                overlayParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, windowType,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.RGBA_8888);
                // The clamp and resize code treat x and y as offsets of the window center from the
                // screen center.
                overlayParams.gravity = Gravity.NO_GRAVITY;
                overlayParams.windowAnimations = android.R.style.Animation_Toast;
                savedX = overlayParams.x;
                savedY = overlayParams.y;

                windowManager = (WindowManager) context.getSystemService(Service.WINDOW_SERVICE);

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
                overlayLayout = inflater.inflate(R.layout.player_overlay_layout, null);

                toolbar = overlayLayout.findViewById(R.id.toolbar);

                // transparent window that lets the hidden overlay be dragged or tapped to show the controls again
                touchOverlay = new View(context);
                // A tap on touchOverlay (movement of at most 1 px on both axes) removes it and
                // shows the controls again. A drag moves it and the main window together. If the
                // finger starts at x = 100 and moves 3 px right, x becomes 103, lastDx is -3 and
                // the gesture counts as a drag.
                touchOverlay.setOnTouchListener(new View.OnTouchListener() {

                    int lastDx;
                    int lastDy;
                    boolean moved = false;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            savedX = overlayParams.x;
                            savedY = overlayParams.y;
                            dragOffsetX = savedX - (int) event.getRawX();
                            dragOffsetY = savedY - (int) event.getRawY();
                            moved = false;
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            // Both windows get the same offsets so touchOverlay stays over the
                            // video area.
                            overlayParams.x = touchOverlayParams.x = (int) event.getRawX() + dragOffsetX;
                            overlayParams.y = touchOverlayParams.y = (int) event.getRawY() + dragOffsetY;
                            if (!isBackgroundable || prefs.getBoolean("alwaysInScreen", false)) {
                                int[] rets = clampToScreen(overlayParams.x, overlayParams.y);
                                touchOverlayParams.x = overlayParams.x = rets[0];
                                touchOverlayParams.y = overlayParams.y = rets[1];
                            }
                            lastDx = savedX - overlayParams.x;
                            lastDy = savedY - overlayParams.y;
                            if (!moved && (Math.abs(lastDx) > 1 || Math.abs(lastDy) > 1)) {
                                moved = true;
                            }
                            windowManager.updateViewLayout(touchOverlay, touchOverlayParams);
                            windowManager.updateViewLayout(rootLayout, overlayParams);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (!moved) {
                                windowManager.removeView(touchOverlay);
                                showControls();
                            } else {
                                if (!isBackgroundable || prefs.getBoolean("alwaysInScreen", false)) {
                                    snapToBounds();
                                }
                            }
                        }
                        return false;
                    }
                });

                webView = overlayLayout.findViewById(R.id.webViewActual);

                // Saved here so exitFullscreen can restore the web view's layout size.
                webViewParams = (LinearLayout.LayoutParams) webView.getLayoutParams();

                rootLayout = new RelativeLayout(context) {
                    @Override
                    public boolean dispatchKeyEvent(KeyEvent event) {

                        // The back key goes back through history in the web page player. When
                        // there is no history, or for local video, it leaves fullscreen if the
                        // toolbar is GONE and otherwise dims the controls.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            if (overlayType == 101) {
                                if (webView.canGoBack())
                                    webView.goBack();
                                else {
                                    if (toolbar.getVisibility() == View.GONE)
                                        exitFullscreen();
                                    else
                                        hideControls();
                                }
                                return false;
                            } else if (overlayType == 100) {
                                if (toolbar.getVisibility() == View.GONE)
                                    exitFullscreen();
                                else
                                    hideControls();
                                return false;
                            }
                        }

                        return super.dispatchKeyEvent(event);
                    }
                };
                rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                rootLayout.addView(overlayLayout);

                rootLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // ACTION_OUTSIDE arrives because the window watches outside touches, so
                        // tapping any other app dims the controls.
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            hideControls();
                        }
                        return false;
                    }
                });

                // The screen size is captured once here, and clampToScreen works from these
                // values.
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;

                // Dragging by the toolbar moves the window like the move handle does, but hides
                // the resize handles while it moves.
                toolbar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            cancelFadeTimer();
                            hideResizeHandles();
                            savedX = overlayParams.x;
                            savedY = overlayParams.y;

                            dragOffsetX = savedX - (int) event.getRawX();
                            dragOffsetY = savedY - (int) event.getRawY();
                            showControls();
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                            overlayParams.x = (int) event.getRawX() + dragOffsetX;
                            overlayParams.y = (int) event.getRawY() + dragOffsetY;

                            if (!isBackgroundable || prefs.getBoolean("alwaysInScreen", false)) {
                                int[] rets = clampToScreen(overlayParams.x, overlayParams.y);
                                savedX = overlayParams.x = rets[0];
                                savedY = overlayParams.y = rets[1];
                            }
                            windowManager.updateViewLayout(rootLayout, overlayParams);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (!isBackgroundable || prefs.getBoolean("alwaysInScreen", false)) {
                                snapToBounds();
                            }
                        }
                        return false;
                    }
                });

                contentView = overlayLayout.findViewById(R.id.content);
                // Posted so the toolbar has its laid-out width. Only the web page player sets its
                // sizes here; local video gets its sizes in VideoSetupRunnable. With a width of
                // 900, minWidth is 600 and minHeight 400.
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        contentWidth = toolbar.getWidth();
                        if (overlayType == 101) {
                            minWidth = contentWidth * 2 / 3;
                            minHeight = 2 * minWidth / 3;
                            webView.getLayoutParams().width = contentWidth;
                        }
                    }
                });

                controlsLayout = overlayLayout.findViewById(R.id.webViewControls);
                controlsLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Touching the bottom controls reactivates the window, except in
                        // fullscreen.
                        if (toolbar.getVisibility() == View.VISIBLE)
                            showControls();
                        return false;
                    }
                });

                closeButton = overlayLayout.findViewById(R.id.close);
                closeButton.setOnClickListener(BackgroundOverlay.this);
                toResizeButton = overlayLayout.findViewById(R.id.toResize);
                toResizeButton.setOnClickListener(BackgroundOverlay.this);
                favouriteButton = overlayLayout.findViewById(R.id.addFavourite);
                hideControlsButton = overlayLayout.findViewById(R.id.hide_controls);
                hideControlsButton.setOnClickListener(BackgroundOverlay.this);
                backgroundUrlButton = overlayLayout.findViewById(R.id.backgroundUrl);
                backgroundUrlButton.setOnClickListener(BackgroundOverlay.this);
                fullscreenButton = overlayLayout.findViewById(R.id.fullscreen);
                fullscreenButton.setOnClickListener(BackgroundOverlay.this);
                offlineSeekBar = overlayLayout.findViewById(R.id.offlineSeekbar);

                // The window is shown before the receivers are registered and before the resize
                // handles are looked up.
                windowManager.addView(rootLayout, overlayParams);

                // Responds to the close-system-dialogs broadcast, which is sent for example when
                // Home is pressed. In fullscreen it always hides the window; otherwise it hides
                // only when the homeButtonHide preference is on.
                homeReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (toolbar.getVisibility() == View.GONE) {
                            hideOverlay();
                            context.unregisterReceiver(homeReceiver);
                        } else {
                            if (prefs.getBoolean("homeButtonHide", false)) {

                                hideOverlay();
                                context.unregisterReceiver(homeReceiver);

                            }
                        }
                    }
                };
                homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.registerReceiver(homeReceiver, homeFilter);

                screenOffReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Only content that may not play in the background is paused when the
                        // screen turns off. pauseTimers stops JavaScript timers for all WebViews
                        // in the process.
                        if (!isBackgroundable) {
                            webView.onPause();
                            webView.pauseTimers();
                        }
                    }
                };
                screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                context.registerReceiver(screenOffReceiver, screenOffFilter);

                screenOnReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (!isBackgroundable) {
                            webView.onResume();
                            webView.resumeTimers();
                        }
                        // When the screen turns back on, a visible fullscreen window has its
                        // fullscreen layout applied again.
                        if (!hidden) {
                            if (toolbar.getVisibility() == View.GONE) {
                                enterFullscreen();
                            }
                        }
                    }
                };
                screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                context.registerReceiver(screenOnReceiver, screenOnFilter);

                bringInReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        snapToBounds();
                    }
                };
                bringInFilter = new IntentFilter("BGvideo bring in screen");
                context.registerReceiver(bringInReceiver, bringInFilter);

                hideControlsReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Acts only if the controls are already dimmed, and then applies
                        // hideControls again.
                        if (!controlsVisible)
                            hideControls();
                    }
                };
                hideControlsFilter = new IntentFilter("BGvideo hide controls");
                context.registerReceiver(hideControlsReceiver, hideControlsFilter);

                playPauseReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        togglePlayPause();
                    }
                };
                playPauseFilter = new IntentFilter("playPause");
                context.registerReceiver(playPauseReceiver, playPauseFilter);

                progressBar = overlayLayout.findViewById(R.id.progressBar);
                resizeTopLeftButton = overlayLayout.findViewById(R.id.resizeTopLeft);
                resizeTopRightButton = overlayLayout.findViewById(R.id.resizeTopRight);
                resizeBottomLeftButton = overlayLayout.findViewById(R.id.resizeBottomLeft);
                resizeBottomRightButton = overlayLayout.findViewById(R.id.resizeBottomRight);
                moveButton = overlayLayout.findViewById(R.id.move_window);

                // Local video always counts as backgroundable. Its VideoView sits in a black,
                // centered, full-size container that VideoSetupRunnable later places inside the
                // web view.
                if (overlayType == 100) {
                    isBackgroundable = true;
                    progressBar.setVisibility(View.GONE);
                    fullscreenContainer = new RelativeLayout(context);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);

                    fullscreenContainer.setLayoutParams(params);
                    fullscreenContainer.setGravity(Gravity.CENTER);
                    fullscreenContainer.setBackgroundColor(Color.BLACK);

                    videoView = new VideoView(context);
                    fullscreenContainer.addView(videoView);
                    videoView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    videoView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // Taps toggle playback only while the controls are active, so a
                                // tap on a dimmed window does not pause the video.
                                if (controlsVisible) {
                                    if (videoView.isPlaying()) {
                                        videoView.pause();
                                        stopProgressTimer();
                                    } else {
                                        videoView.start();
                                        startProgressTimer();
                                    }
                                    updateNotification(false);
                                }
                            }
                            return false;
                        }
                    });
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // With autoClose on (the default), the whole overlay closes when the
                            // video ends.
                            if (prefs.getBoolean("autoClose", true))
                                closeOverlay();
                        }
                    });

                    favouriteButton.setVisibility(View.GONE);
                    overlayLayout.findViewById(R.id.onlineControls).setVisibility(View.GONE);
                    offlineSeekBar.setVisibility(View.VISIBLE);
                    offlineSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Converts the bar's percent into milliseconds; this also happens when
                            // the progress timer moves the bar. Progress 40 of a 90000 ms video
                            // gives 36000 ms.
                            elapsedMs = (long) (((double) progress) / 100.0 * durationMs);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Seeks to the chosen position and restarts the countdown from there,
                            // so 36000 ms into 90000 leaves a 54000 ms timer.
                            videoView.seekTo((int) elapsedMs);
                            startProgressTimer();
                        }
                    });

                    // Notification actions for local video go to OfflineOverlay with action extras
                    // 2 for content, 3 for recenter, 0 for close and 5 for media.
                    contentIntent = new Intent(context, OfflineOverlay.class)
                            .putExtra(context.getString(R.string.action), 2);
                    recenterIntent = new Intent(context, OfflineOverlay.class)
                            .putExtra(context.getString(R.string.action), 3);
                    closeIntent = new Intent(context, OfflineOverlay.class)
                            .putExtra(context.getString(R.string.action), 0);
                    mediaIntent = new Intent(context, OfflineOverlay.class)
                            .putExtra(context.getString(R.string.action), 5);
                    webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    webView.setWebChromeClient(new WebChromeClient());

                    webView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (toolbar.getVisibility() != View.GONE)
                                showControls();
                            return false;
                        }
                    });

                } else if (overlayType == 101) {
                    isBackgroundable = false;
                    contentIntent = new Intent(context, OnlineOverlay.class)
                            .putExtra(context.getString(R.string.action), 2);
                    recenterIntent = new Intent(context, OnlineOverlay.class)
                            .putExtra(context.getString(R.string.action), 3);
                    closeIntent = new Intent(context, OnlineOverlay.class)
                            .putExtra(context.getString(R.string.action), 0);
                    mediaIntent = new Intent(context, OnlineOverlay.class)
                            .putExtra(context.getString(R.string.action), 5);

                    // The favicon database has to be open for onReceivedIcon to deliver page
                    // icons.
                    WebIconDatabase iconDB = WebIconDatabase.getInstance();
                    iconDB.open(context.getDir("icons", Context.MODE_PRIVATE).getPath());

                    WebSettings settings = webView.getSettings();
                    settings.setJavaScriptEnabled(true);
                    settings.setDomStorageEnabled(true);
                    settings.setMediaPlaybackRequiresUserGesture(false);

                    // On each page start: the favourite star is updated for the new URL, the URL
                    // stands in as title and a default icon stands in as icon until the real ones
                    // arrive, a background check of type 1 starts for the URL, and the
                    // notification is refreshed.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                            currentUrl = url;
                            if (favourites.isFavourite(currentUrl))
                                favouriteButton.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_favourite_filled));
                            else
                                favouriteButton.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_favourite_outline));
                            pageTitle = url;
                            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_online_video);
                            new BackgroundCheckTask().execute(1, url);
                            // false clears only the in-memory cache, not the files on disk.
                            webView.clearCache(false);
                            updateNotification(false);
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            context.sendBroadcast(new Intent("refreshNavigation"));
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            super.onReceivedError(view, errorCode, description, failingUrl);
                            // Shows the error description and failing URL as plain text in place
                            // of the page.
                            webView.loadData(description + " " + failingUrl, "text", "UTF-8");
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Returning false lets the WebView load http and https itself. Any
                            // other scheme is handed to an app that can view it.
                            if (url.startsWith("http:") || url.startsWith("https:")) {
                                return false;
                            }
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // A new-task flag is needed because the context starting the
                                // activity is not an activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                webView.loadUrl("about:blank");
                                webView.loadData(context.getString(R.string.failedToProcess) + " " + e.getMessage(), "text", "utf-8");
                            }
                            return true;
                        }
                    });


                    webView.setWebChromeClient(new WebChromeClient() {

                        @Override
                        public void onProgressChanged(WebView view, int newProgress) {
                            super.onProgressChanged(view, newProgress);
                            // The bar stays shown below 100 percent. At 100 the favourite star is
                            // checked against the original URL, which may differ from the one seen
                            // at page start after redirects, and the bar is hidden.
                            if (newProgress < 100) {
                                progressBar.setVisibility(View.VISIBLE);
                            } else {
                                currentUrl = webView.getOriginalUrl();
                                if (favourites.isFavourite(currentUrl))
                                    favouriteButton.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_favourite_filled));
                                else
                                    favouriteButton.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_favourite_outline));
                                context.sendBroadcast(new Intent("BGvideo online url loaded"));
                                progressBar.setVisibility(View.GONE);
                            }
                            progressBar.setProgress(newProgress);
                        }

                        @Override
                        public void onReceivedIcon(WebView view, Bitmap icon) {
                            BackgroundOverlay.this.icon = icon;
                            context.sendBroadcast(new Intent("BGvideo online icon received"));
                            super.onReceivedIcon(view, icon);
                        }

                        @Override
                        public void onReceivedTitle(WebView view, String title) {
                            super.onReceivedTitle(view, title);
                            pageTitle = title;
                            context.sendBroadcast(new Intent("BGvideo online title received"));
                            updateNotification(false);
                        }

                        // Fullscreen web video is shown by adding the supplied view inside the web
                        // view itself, rather than in a separate window.
                        @Override
                        public void onShowCustomView(View view, CustomViewCallback callback) {
                            super.onShowCustomView(view, callback);
                            webView.setBackgroundColor(Color.BLACK);
                            customView = view;
                            webView.addView(view);
                        }

                        @Override
                        public void onHideCustomView() {
                            super.onHideCustomView();
                            webView.setBackgroundColor(Color.BLACK);
                            webView.removeView(customView);
                        }
                    });

                    settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

                    // Cached pages are used even when expired, and the network is used only when
                    // nothing is cached.
                    settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

                    webView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (toolbar.getVisibility() != View.GONE)
                                showControls();
                            return false;
                        }
                    });
                }

                favourites = new FavouriteStore();

                // Runs last because it needs audioManager and creates the session
                // buildNotification relies on.
                initMediaSession();
            }
        });
        bootup.run();
    }

    @Override
    public void onClick(View v) {
        // Routes the player's buttons. The fullscreen button toggles on the toolbar's visibility,
        // and toResize toggles the handles by the bottom-right handle's alpha.
        switch (v.getId()) {
            case R.id.close:
                closeOverlay();
                break;
            case R.id.backgroundUrl:
                hideOverlay();
                break;
            case R.id.hide_controls:
                // Hides the controls at once, without the fade ControlsHideTimer uses:
                // touchOverlay is added over the video area and the main window stops taking
                // touches and keys.
                touchOverlayParams = new WindowManager.LayoutParams(webView.getWidth(), webView.getHeight(), windowType,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        , PixelFormat.RGBA_8888);
                touchOverlay.setBackgroundColor(Color.argb(0, 0, 0, 0));
                touchOverlayParams.x = overlayParams.x;
                touchOverlayParams.y = overlayParams.y;

                windowManager.addView(touchOverlay, touchOverlayParams);
                overlayParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                windowManager.updateViewLayout(rootLayout, overlayParams);

                toolbar.setAlpha(0f);
                controlsLayout.setAlpha(0f);
                hideResizeHandles();
                cancelFadeTimer();
                toolbar.setVisibility(View.INVISIBLE);
                controlsLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.fullscreen:
                if (toolbar.getVisibility() == View.VISIBLE)
                    enterFullscreen();
                else
                    exitFullscreen();
                break;
            case R.id.toResize:
                showControls();
                if (resizeBottomRightButton.getAlpha() < 0.5) {
                    showResizeHandles();
                    startFadeTimer();
                } else {
                    cancelFadeTimer();
                    hideResizeHandles();
                }
                break;
        }
    }

    /**
     * Asks a class loaded from BGvideoLib.jar in the app's files directory whether a URL may play
     * in the background. params are {type, url}, and the result {1, Boolean} goes to the overlay's
     * onResult on the UI thread.
     */
    public final class BackgroundCheckTask extends AsyncTask<Object, Void, Object[]> {
        ResultCallback stateListener;
        final BackgroundOverlay overlay;

        public BackgroundCheckTask() {
            super();
            overlay = BackgroundOverlay.this;
            stateListener = overlay;
        }

        private Object[] checkBackgroundable(Object... params) {
            int type = (int) params[0];
            String jarPath = context.getFilesDir().getAbsolutePath() + "/BGvideoLib.jar";
            File dexOptDir = context.getDir("dex", Context.MODE_PRIVATE);
            Object[] outputs = new Object[2];
            // Optimized code goes into the private "dex" directory, and the app's own class loader
            // is the parent.
            DexClassLoader loader = new DexClassLoader(jarPath, dexOptDir.getAbsolutePath(), null, context.getClass().getClassLoader());
            switch (type) {
                case 1:
                    outputs[0] = 1;
                    try {
                        // The class is built with the URL and asked through isValidBackgroundSite.
                        // Any failure, such as a missing jar or class, counts as not
                        // backgroundable.
                        Class<?> clazz = loader.loadClass("lanbenor.bgvideolib.CheckBackgroundable");
                        Constructor<?> constructor = clazz.getDeclaredConstructor(String.class);
                        Object instance = constructor.newInstance(params[1]);
                        Method checkBackgroundable = clazz.getMethod("isValidBackgroundSite");
                        outputs[1] = checkBackgroundable.invoke(instance);
                    } catch (Exception e) {
                        e.printStackTrace();
                        outputs[1] = false;
                    }
                    break;
            }
            return outputs;
        }

        @Override
        protected Object[] doInBackground(Object[] params) {
            return checkBackgroundable(params);
        }

        @Override
        protected void onPostExecute(Object[] outputs) {
            super.onPostExecute(outputs);
            stateListener.onResult(outputs);
        }
    }
}

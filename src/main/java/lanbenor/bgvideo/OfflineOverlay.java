/*
 * Foreground service that plays a local file in a BackgroundOverlay created with type 100.
 * onCreate starts the overlay task and the foreground notification. onStartCommand dispatches on
 * the action extra: code 1 loads the file path and display name and marks the service started.
 * Codes 2 to 5 and 0 act only after that, reattaching, resetting position, hiding, toggling
 * playback or closing the overlay.
 */
package lanbenor.bgvideo;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;

public class OfflineOverlay extends Service implements View.OnClickListener {

    BackgroundOverlay playerTask;
    boolean started = false;

    String filePath;

    View overlayView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        playerTask = new BackgroundOverlay(this, 100);
        playerTask.execute();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        overlayView = inflater.inflate(R.layout.player_overlay_layout, null);

        Notification notification = playerTask.buildNotification(true);
        // The overlay's overlayType field doubles as the foreground notification id.
        startForeground(playerTask.overlayType, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        playerTask.closeOverlay();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent makes getIntExtra throw, and the catch leaves action at 0, the close code;
        // an intent without the extra defaults to 2, which reattaches.
        int action = 0;
        try{
            action = intent.getIntExtra(getString(R.string.action), 2);
        } catch (Exception ignored) {}

        if (action == 1){
            filePath = intent.getStringExtra("filePath");
            playerTask.pageTitle = intent.getStringExtra("name");
            // A missing isUri extra is read as true, the same value ExternalReceiver sends.
            final boolean isUri = intent.getBooleanExtra("isUri", true);
            playerTask.playFileThroughWebView(filePath, isUri);
            started = true;
        } else if (action == 2 && started){
            playerTask.reattach();
        } else if (action == 3 && started){
            playerTask.resetPosition();
        } else if (action == 4 && started){
            playerTask.hideOverlay();
        } else if (action == 5 && started){
            playerTask.togglePlayPause();
        } else if (action == 0 && started){
            playerTask.closeOverlay();
        }

        // Returns the base Service result, leaving restart behaviour at the platform default.
        return super.onStartCommand(intent, flags, startId);

    }
}

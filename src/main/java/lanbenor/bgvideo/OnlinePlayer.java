/*
 * Takes a typed URL or search text, turns it into a web address and asks the OnlineOverlay service
 * to play it, then shows either an input bar or a control bar depending on whether that service is
 * running. Favourites come from FavouriteStore into a FavouriteAdapter list. Three receivers
 * registered in onCreate and removed in onDestroy link it to the adapter and the overlay: a tapped
 * favourite starts playback, and a removal or a closed overlay calls onResume to refresh. A
 * background LoadHostsTask loads host names from an external jar and shows them via onResult.
 */
package lanbenor.bgvideo;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class OnlinePlayer extends android.support.v7.app.e implements View.OnClickListener, ResultCallback {

    /**
     * Address last sent to the overlay; set by the play button and the favourite-tap receiver
     * before startOverlay reads it.
     */
    String currentUrl;

    EditText urlInput;
    Button playButton, showOverlayButton, recenterOverlayButton, closeOverlayButton, backgroundOverlayButton;
    AdView adView;
    ListView invalidHostsList, favouriteListView;
    LinearLayout invalidHostsLayout, newUrlBar, alreadyPlayingBar;

    BroadcastReceiver closeReceiver, favouriteListenerReceiver, favouriteReceiver;
    IntentFilter closeFilter, favouriteListenerFilter, favouriteBroadcastFilter;
    FavouriteStore favourites;
    AdRequest adRequest;

    /**
     * Runs the jar loading off the main thread and hands its two-element result back to this
     * activity through ResultCallback on the main thread.
     */
    public final class LoadHostsTask extends AsyncTask<Object, Void, Object[]> {

        ResultCallback callback = OnlinePlayer.this;

        private Object[] loadInvalidHosts(Object... params) {
            int mode = (int) params[0];

            File libraryFile = new File(getFilesDir().getAbsolutePath() + "/BGvideoLib.jar");
            File dexOptDir = OnlinePlayer.this.getDir("dex", MODE_PRIVATE);
            // Loads classes from BGvideoLib.jar in the app's files directory, with the private
            // "dex" directory for optimised output and this class's loader as parent.
            DexClassLoader loader = new DexClassLoader(libraryFile.getAbsolutePath(), dexOptDir.getAbsolutePath(), null, this.getClass().getClassLoader());
            Object[] retObj = new Object[2];

            // Only mode 2 is handled: slot 0 holds the mode and slot 1 the String[] from
            // getInvalidHosts on a checker built with "about:blank", or null if any step fails,
            // for example when the jar is missing.
            switch (mode) {
                case 2: {
                    retObj[0] = 2;

                    try {
                        Class<?> checkerClass = loader.loadClass("lanbenor.bgvideolib.CheckBackgroundable");
                        Constructor<?> checkerConstructor = checkerClass.getDeclaredConstructor(String.class);
                        Object checker = checkerConstructor.newInstance("about:blank");

                        Method invalidHostMethod = checkerClass.getMethod("getInvalidHosts");
                        retObj[1] = invalidHostMethod.invoke(checker);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        retObj[1] = null;
                    }

                }
            }

            return retObj;
        }

        @Override
        protected Object[] doInBackground(Object[] params) {
            return loadInvalidHosts(params);
        }

        @Override
        protected void onPostExecute(Object[] result) {
            super.onPostExecute(result);
            callback.onResult(result);
        }

    }


    //Function to convert String URL to proper and usable format.
    static String toUrl(String name) {
        if (!Patterns.WEB_URL.matcher(name).matches()) {
            String newName = Uri.encode(name.trim().replaceAll("\\s", "+"), "+");
            name = "https://www.google.com/search?as_q=" + newName;
        }
        else {
            if (!(name.startsWith("https://") | name.startsWith("http://")))
                name = "https://" + name;
        }

        return name;
    }

    @Override
    public void onResult(Object[] result) {
        // Shows the host list only for a mode-2 result that loaded; otherwise the visibility is
        // left unchanged.
        if (((int) result[0] == 2) && (result[1] != null)) {
            ArrayAdapter adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,((String[]) result[1]));
            invalidHostsList.setAdapter(adapter);
            invalidHostsLayout.setVisibility(View.VISIBLE);
        }
    }


    boolean hasOverlayPermission() {
        boolean permitted = true;
        // On Android 6.0 and later without overlay permission this opens the system settings page
        // for the app and returns false, so the caller skips playback and play must be pressed
        // again after granting; older versions always return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (!Settings.canDrawOverlays(this)) {
                permitted = false;
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            }

        return permitted;
    }

    void startOverlay() {
        Intent overlayIntent = new Intent(this, OnlineOverlay.class);
        // Sends action 1 with the URL, while the buttons in onClick send 0, 2, 3 and 4. onResume
        // is then called directly to refresh the favourites card and the bars.
        overlayIntent.putExtra(getString(R.string.action), 1);
        overlayIntent.putExtra("url", currentUrl);
        startService(overlayIntent);
        onResume();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeOnlineOverlay:
            case R.id.showOnlineOverlay:
            case R.id.recenterOnlineOverlay:
            case R.id.backgroundOnlineOverlay: {
                Intent overlayIntent = new Intent(this, OnlineOverlay.class);

                // The outer cases already limit ids to the four overlay buttons, so the default
                // branch is reached only by the background button.
                switch (v.getId()) {
                    case R.id.closeOnlineOverlay: overlayIntent.putExtra(getString(R.string.action), 0); break;
                    case R.id.showOnlineOverlay: overlayIntent.putExtra(getString(R.string.action), 2); break;
                    case R.id.recenterOnlineOverlay: overlayIntent.putExtra(getString(R.string.action), 3); break;
                    default: overlayIntent.putExtra(getString(R.string.action), 4); break;
                }

                startService(overlayIntent);

            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_player);

        currentUrl = "";
        favourites = new FavouriteStore();

        urlInput = findViewById(R.id.urlEditText);
        playButton = findViewById(R.id.playFromUrlButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = urlInput.getText().toString();
                if (!url.trim().equals("")) {
                    currentUrl = toUrl(url);
                    if (hasOverlayPermission()) {
                        startOverlay();
                    }
                }
            }
        });
        invalidHostsList = findViewById(R.id.invalidHostsListview);
        invalidHostsLayout = findViewById(R.id.invalidHostsLinearLayout);
        newUrlBar = findViewById(R.id.newUrlBar);
        alreadyPlayingBar = findViewById(R.id.alreadyPlayingOnlineControlsBar);
        showOverlayButton = findViewById(R.id.showOnlineOverlay);
        showOverlayButton.setOnClickListener(this);
        recenterOverlayButton = findViewById(R.id.recenterOnlineOverlay);
        recenterOverlayButton.setOnClickListener(this);
        backgroundOverlayButton = findViewById(R.id.backgroundOnlineOverlay);
        backgroundOverlayButton.setOnClickListener(this);
        closeOverlayButton = findViewById(R.id.closeOnlineOverlay);
        closeOverlayButton.setOnClickListener(this);
        favouriteListView = findViewById(R.id.favouriteList);

        // Refreshes the bars when the "BGvideo online player closed" broadcast arrives.
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onResume();
            }
        };
        closeFilter = new IntentFilter("BGvideo online player closed");
        registerReceiver(closeReceiver, closeFilter);


        favouriteListenerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Comes from a tapped favourite in FavouriteAdapter; the stored URL passes through
                // toUrl again before playback.
                currentUrl = toUrl(intent.getStringExtra("url"));
                if (hasOverlayPermission()) startOverlay();
            }
        };
        favouriteListenerFilter = new IntentFilter("BGvideo favourite listener");
        registerReceiver(favouriteListenerReceiver, favouriteListenerFilter);

        favouriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Sent after a favourite removal, so the list is rebuilt from disk.
                onResume();
            }
        };
        favouriteBroadcastFilter = new IntentFilter("BGvideo favourite broadcast");
        registerReceiver(favouriteReceiver, favouriteBroadcastFilter);


        adView = findViewById(R.id.online_ad);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The banner is set to GONE if the ad fails to load, so it takes no space.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adView.setVisibility(View.GONE);
            }
        });

        // Mode 2 asks the task for the host list; see loadInvalidHosts.
        new LoadHostsTask().execute(2);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver registered in onCreate is removed here, matching the activity's lifetime.
        unregisterReceiver(closeReceiver);
        unregisterReceiver(favouriteListenerReceiver);
        unregisterReceiver(favouriteReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads every favourite file on each resume; the card is shown and the adapter attached
        // only when there is at least one, so the adapter's view type count, equal to its size, is
        // never zero.
        FavouriteAdapter favAdapter = new FavouriteAdapter(this, favourites.getFavourites());
        if (favAdapter.getCount() > 0) {
            findViewById(R.id.favouritesCardView).setVisibility(View.VISIBLE);
            favouriteListView.setAdapter(favAdapter);
        }
        else findViewById(R.id.favouritesCardView).setVisibility(View.GONE);

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        boolean alreadyPlaying = false;

        // Detects playback by finding a running service whose class name is OnlineOverlay; the
        // result picks which of the two bars is visible.
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(OnlineOverlay.class.getName())) {
                alreadyPlaying = true;
                break;
            }
        }

        if (alreadyPlaying) {
            alreadyPlayingBar.setVisibility(View.VISIBLE);
            newUrlBar.setVisibility(View.GONE);
        }
        else {
            alreadyPlayingBar.setVisibility(View.GONE);
            newUrlBar.setVisibility(View.VISIBLE);
        }

    }
}

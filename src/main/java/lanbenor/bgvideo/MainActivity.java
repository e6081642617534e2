/*
 * Scans external storage for video files and shows them in two views that can be swapped: a list
 * and a grid of cards, both fed from one vector of paths. listVideos rebuilds that vector through
 * the recursive findVideos and gives it to new adapters. It runs at creation, after any permission
 * answer, and whenever the "BGvideo file deleted" broadcast arrives. The options menu toggles
 * which view is visible and opens the other screens. The receiver registered in onCreate is
 * unregistered in onDestroy.
 */
package lanbenor.bgvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

public class MainActivity extends android.support.v7.app.e {

    /**
     * Each ending is compared against the lowercased file name, so "CLIP.MP4" also counts as a
     * video.
     */
    static final String[] VIDEO_ENDINGS = {".mp4", ".3gp", ".mkv", ".webm", ".avi", ".mov", ".m4v"};

    ListView videoList;
    View videoCardsScroll;
    RecyclerView videoCards;
    /**
     * Holds absolute paths in scan order. It is replaced by a new vector on each rescan, never
     * cleared, so adapters built from an earlier scan keep their own vector.
     */
    Vector<String> videos;

    BroadcastReceiver deleteReceiver;
    IntentFilter deleteFilter;

    private void findVideos(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when the directory can't be listed, and that branch then adds
        // nothing.
        if (files == null) return;
        // Sorting by File order makes the walk depth-first in path order. For example, "Movies"
        // (with holiday.mp4 inside) comes before "clip.3gp", because uppercase letters sort before
        // lowercase ones.
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                // A directory whose name starts with a dot is skipped along with everything below
                // it. A file whose name starts with a dot is still checked.
                if (!f.getName().startsWith(".")) findVideos(f);
            } else {
                for (String ending : VIDEO_ENDINGS) {
                    if (f.getName().toLowerCase().endsWith(ending)) {
                        videos.addElement(f.getAbsolutePath());
                        // Stops at the first matching ending, so each file is added at most once.
                        break;
                    }
                }
            }
        }
    }

    void listVideos() {
        videos = new Vector<String>(1);
        findVideos(Environment.getExternalStorageDirectory());
        // With no videos found, both adapters are set to null rather than given an empty vector.
        if (videos.size() > 0) {
            videoList.setAdapter(new VideoListAdapter(this, videos));
            videoCards.setAdapter(new StaggeredVideoAdapter(this, videos));
        } else {
            videoList.setAdapter(null);
            videoCards.setAdapter(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        videoList = findViewById(R.id.videoList);
        videoCardsScroll = findViewById(R.id.videoCardsScroll);
        videoCards = findViewById(R.id.videoCards);

        // Any matching broadcast triggers a full rescan, so both views drop a deleted file.
        deleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listVideos();
            }
        };
        deleteFilter = new IntentFilter("BGvideo file deleted");
        registerReceiver(deleteReceiver, deleteFilter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1 is not checked when the answer comes back; onRequestPermissionsResult
            // rescans for any result.
            requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
            // Opens the system screen for drawing over other apps only while that permission is
            // missing.
            if (!Settings.canDrawOverlays(this))
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }

        // This first scan can run before the user has answered the permission request; the rescan
        // in onRequestPermissionsResult covers that case.
        listVideos();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        listVideos();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(deleteReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.switchView:
                // A visible list means the cards are hidden, so every selection flips both views
                // to the opposite state.
                boolean showCards = videoList.getVisibility() == View.VISIBLE;
                videoList.setVisibility(showCards ? View.GONE : View.VISIBLE);
                videoCardsScroll.setVisibility(showCards ? View.VISIBLE : View.GONE);
                return true;
            case R.id.openOnline:
                startActivity(new Intent(this, OnlinePlayer.class));
                return true;
            case R.id.openSettings:
                startActivity(new Intent(this, PreferenceScreen.class));
                return true;
            case R.id.openHelp:
                startActivity(new Intent(this, HelpPage.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

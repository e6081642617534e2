/*
 * Entry activity for incoming links, shared text and opened files. It first requires both the
 * storage and overlay permissions and sends the user to MainActivity if either is missing.
 * Browsable links and shared text go through openUrl, which normalises the text and starts the
 * OnlineOverlay service; any other intent is passed to the OfflineOverlay service as a URI-backed
 * file. After dispatching, or after a failure reported by a toast, the activity finishes itself
 * and its task affinity.
 */
package lanbenor.bgvideo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.b.a_2;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import java.io.File;

public class ExternalReceiver extends Activity {

    /**
     * Holds the normalised URL last computed by openUrl; it is written before the overlay
     * permission check and read when the service is started.
     */
    String url;

    private void openUrl(String url){
        // Blank or whitespace-only input starts no service.
        if (url.trim().equals("")) return;

        // Text that is not a web URL becomes a search query: each whitespace character becomes
        // '+', and encoding keeps '+' literal, so 'cat video' is appended to as_q as 'cat+video'.
        if (!Patterns.WEB_URL.matcher(url).matches()){
            url = Uri.encode(url.trim().replaceAll("\\s", "+"), "+");
            url = "https://www.google.com/search?as_q=" + url;
        } else {
            if (!url.startsWith("https://") && !url.startsWith("http://")) url = "https://" + url;
        }

        this.url = url;

        // From API 23 the overlay permission can be revoked at runtime, so without it the user is
        // sent to this package's overlay settings page and no service is started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1);
            return;
        } else {
            Intent i = new Intent(this, OnlineOverlay.class);
            // Action code 1 tells OnlineOverlay.onStartCommand to load the url extra.
            i.putExtra(getString(R.string.action), 1);
            i.putExtra("url", this.url);
            startService(i);

            onResume();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Index 0 is true only if both storage checks equal PERMISSION_GRANTED; index 1 is treated
        // as granted below API 23, where there is no overlay permission to check.
        boolean[] permissionChecks = new boolean[2]; //Storage perm, overlay perm

        permissionChecks[0] = (a_2.a(this, "android.permission.READ_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED)
                && (a_2.a(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            permissionChecks[1] = Settings.canDrawOverlays(this);
        else
            permissionChecks[1] = true;

        boolean permissionCheck = permissionChecks[0] && permissionChecks[1];

        // Missing either permission redirects to MainActivity and closes this activity without
        // handling the incoming intent.
        if (!permissionCheck) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        try{
            // Browsable links carry the address in the data URI, while ACTION_SEND carries it as
            // EXTRA_TEXT; any other intent is treated as a file to play offline.
            if (getIntent().hasCategory(Intent.CATEGORY_BROWSABLE)){
                String receivedUrl = getIntent().getData().toString();
                openUrl(receivedUrl);
            } else if (getIntent().getAction().equals(Intent.ACTION_SEND)) {
                String receivedUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                openUrl(receivedUrl);
            } else {
                String filePath = getIntent().getData().toString();
                final Intent intent = new Intent(this, OfflineOverlay.class);
                intent.putExtra(getString(R.string.action), 1);
                intent.putExtra("filePath", filePath);
                intent.putExtra("name", new File(filePath).getName().replace("%20", " "));
                // isUri is true because filePath here is the intent's data URI string, not a file
                // system path.
                intent.putExtra("isUri", true);
                startService(intent);

                // Announces the offline start with a plain action broadcast for any receiver
                // registered for it.
                sendBroadcast(new Intent("BGvideo offline service started"));
            }
        } catch (Exception e) {
            Log.d("BGvideo", e.getMessage());
            Toast.makeText(this, getString(R.string.somethingWentWrong), Toast.LENGTH_SHORT).show();
        }

        // Every path that reaches here closes this activity along with the activities below it in
        // the task that share its affinity.
        finishAffinity();

    }
}

/*
 * Handles integration broadcasts from one hard-coded host package, identified by the
 * hostPackageName extra. Request code 1 checks the storage and overlay permissions and replies
 * with an acknowledge broadcast addressed explicitly to the host's
 * IntegrationsAcknowledgeReceiver. The reply carries resultCode 1 when both permissions are
 * granted and 0 otherwise. Request code 2 is passed on as a playPause broadcast, and requests from
 * other packages or with other codes are ignored.
 */
package lanbenor.bgvideo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.b.a_2;

public class IntegrationRequestReceiver extends BroadcastReceiver {

    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing requestCode defaults to 0, which matches no case below.
        int requestCode = intent.getIntExtra("requestCode", 0);

        preferences = context.getSharedPreferences("main", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        String target = "";

        try{
            target = intent.getStringExtra("hostPackageName");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing extra yields null, which is normalised to empty so the equality check below
        // rejects it instead of throwing.
        if (target == null) target = "";

        if (!target.equals("com.example.wavehost")) return;

        switch (requestCode){
            case 1:
                Intent ready = new Intent();

                boolean[] permissionChecks = new boolean[2]; //Storage perm, overlay perm

                permissionChecks[0] = (a_2.a(context, "android.permission.READ_EXTERNAL_STORAGE")
                        == PackageManager.PERMISSION_GRANTED)
                        && (a_2.a(context, "android.permission.WRITE_EXTERNAL_STORAGE")
                        == PackageManager.PERMISSION_GRANTED);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    permissionChecks[1] = Settings.canDrawOverlays(context);
                else
                    permissionChecks[1] = true;

                boolean permissionCheck = permissionChecks[0] && permissionChecks[1];

                if (permissionCheck) {
                    ready.putExtra("resultCode", 1);
                } else {
                    ready.putExtra("resultCode", 0);
                }
                ready.setAction("BGvideo_integration_acknowledge");
                // Lets the reply reach the host even while that package is in the stopped state.
                ready.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                // The request code is echoed back so the host can match the reply to its request.
                ready.putExtra("requestCode", requestCode);
                // The receiver class name is the target package plus
                // .IntegrationsAcknowledgeReceiver, for example
                // com.example.wavehost.IntegrationsAcknowledgeReceiver.
                ready.setComponent(new ComponentName(target, target + ".IntegrationsAcknowledgeReceiver"));
                context.sendBroadcast(ready);

                break;

            case 2:
                // Request 2 becomes a plain playPause broadcast for whichever component registers
                // that action.
                context.sendBroadcast(new Intent("playPause"));
                break;

        }

    }
}

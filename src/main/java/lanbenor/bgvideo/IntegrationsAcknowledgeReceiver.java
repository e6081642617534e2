/*
 * Re-sends a received acknowledge intent once as an implicit broadcast, clearing its component and
 * setting block to true so that the second delivery is not re-sent.
 */
package lanbenor.bgvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IntegrationsAcknowledgeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean calledBefore = intent.getBooleanExtra("block", false);
        if (!calledBefore)
            context.sendBroadcast(intent.setComponent(null).putExtra("block", true));
    }
}

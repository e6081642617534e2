/*
 * Robolectric tests for input coming from other apps. ExternalReceiver is checked on files, links
 * and shared text; IntegrationRequestReceiver is checked on requests from a host package;
 * IntegrationsAcknowledgeReceiver is checked on rebroadcasting replies. The helpers create the
 * receiving activity or call onReceive directly, then read the service start or broadcasts that
 * Robolectric recorded. Permissions matter: some tests call allowAll and others deliberately leave
 * it out.
 */
package lanbenor.bgvideo;

import static lanbenor.bgvideo.TestHost.allowAll;
import static lanbenor.bgvideo.TestHost.app;
import static lanbenor.bgvideo.TestHost.idle;
import static lanbenor.bgvideo.TestHost.playOffline;
import static lanbenor.bgvideo.TestHost.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

/** Jobs 16 and 17: links, shares and files from other apps, and the integration receivers. */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {

    private Intent receive(Intent intent) {
        // create() alone is enough, because the receiver is expected to act in onCreate; the next
        // recorded service start is returned, or null if none was made.
        Robolectric.buildActivity(ExternalReceiver.class, intent).create();
        return shadowOf(app()).getNextStartedService();
    }

    private Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void filesLinksAndSharesOpenInTheirOverlay() {
        allowAll();
        Intent file = receive(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("file:///sdcard/Movies/My%20Clip.mp4"), "video/mp4"));
        assertEquals(OfflineOverlay.class.getName(), file.getComponent().getClassName());
        assertEquals(1, file.getIntExtra("action", -1));
        // The raw URI string is passed on still percent-encoded, while the name shown is decoded,
        // with "%20" becoming a space, and isUri is true.
        assertEquals("file:///sdcard/Movies/My%20Clip.mp4", file.getStringExtra("filePath"));
        assertEquals("My Clip.mp4", file.getStringExtra("name"));
        assertTrue(file.getBooleanExtra("isUri", false));

        Intent link = receive(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/page"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(OnlineOverlay.class.getName(), link.getComponent().getClassName());
        assertEquals("https://example.com/page", link.getStringExtra("url"));

        assertEquals("https://example.org", receive(share("example.org")).getStringExtra("url"));
        // Other shared text is trimmed, its spaces become "+", and it is sent as a web search
        // query.
        assertEquals("https://www.google.com/search?as_q=funny+cat+videos",
                receive(share(" funny cat videos ")).getStringExtra("url"));
    }

    @Test
    public void withoutPermissionsMainActivityOpensInstead() {
        // Only the overlay setting is allowed here, without allowAll, so the receiver must start
        // no service and fall back to opening MainActivity.
        ShadowSettings.setCanDrawOverlays(true);
        ExternalReceiver receiver = Robolectric.buildActivity(ExternalReceiver.class, share("example.org")).create().get();
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(MainActivity.class.getName(), shadowOf(receiver).getNextStartedActivity().getComponent().getClassName());
    }

    private Intent request(String host, int requestCode) {
        Intent intent = new Intent().putExtra("requestCode", requestCode);
        // Leaving hostPackageName out when host is null lets a test send a request with no host at
        // all.
        if (host != null) intent.putExtra("hostPackageName", host);
        return intent;
    }

    private Intent acknowledgement(int requestCode) {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Clearing the recorded broadcasts first makes the size check count only what this one
        // request sent.
        sent.clear();
        new IntegrationRequestReceiver().onReceive(app(), request("com.example.wavehost", requestCode));
        assertEquals(1, sent.size());
        return sent.get(0);
    }

    @Test
    public void theHostIsAcknowledgedByThePermissions() {
        new IntegrationRequestReceiver().onReceive(app(), request(null, 1));
        new IntegrationRequestReceiver().onReceive(app(), request("com.example.other", 1));
        // A request without a host and a request from any other package must both be ignored, with
        // no reply sent.
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());

        Intent refused = acknowledgement(1);
        assertEquals("BGvideo_integration_acknowledge", refused.getAction());
        assertEquals("com.example.wavehost", refused.getComponent().getPackageName());
        assertEquals("com.example.wavehost.IntegrationsAcknowledgeReceiver", refused.getComponent().getClassName());
        assertEquals(1, refused.getIntExtra("requestCode", -1));
        // resultCode 0 is the reply before allowAll; the same request afterwards gets resultCode
        // 1.
        assertEquals(0, refused.getIntExtra("resultCode", -1));

        allowAll();
        // The reply is an explicit broadcast to the host's own acknowledge receiver class,
        // carrying back the request code.
        assertEquals(1, acknowledgement(1).getIntExtra("resultCode", -1));
    }

    @Test
    public void theHostTogglesARunningOverlay() throws Exception {
        allowAll();
        OfflineOverlay service = playOffline(video("film.mp4", 10, 1920, 1080, 100000, true));

        // Request code 2 acts on the overlay that is already running and pauses its video.
        new IntegrationRequestReceiver().onReceive(app(), request("com.example.wavehost", 2));
        idle();
        assertFalse(service.playerTask.videoView.isPlaying());
    }

    @Test
    public void theAcknowledgementIsBroadcastOnceMore() {
        Intent received = new Intent("BGvideo_integration_acknowledge").putExtra("resultCode", 1)
                .setClassName("com.example.wavehost", "com.example.wavehost.IntegrationsAcknowledgeReceiver");
        new IntegrationsAcknowledgeReceiver().onReceive(app(), received);
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals(1, sent.size());
        // The rebroadcast has no component, so it is implicit, and it is marked "block" while
        // keeping the host's resultCode.
        assertNull(sent.get(0).getComponent());
        assertTrue(sent.get(0).getBooleanExtra("block", false));
        assertEquals(1, sent.get(0).getIntExtra("resultCode", -1));

        sent.clear();
        // An intent that already carries "block" is not sent again, which ends the chain after one
        // rebroadcast.
        new IntegrationsAcknowledgeReceiver().onReceive(app(), new Intent("BGvideo_integration_acknowledge").putExtra("block", true));
        assertTrue(sent.isEmpty());
    }
}

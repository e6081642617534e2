/*
 * Tests the online overlay service and the OnlinePlayer activity under Robolectric by driving them
 * through their views and intents. Each test begins from TestHost's grants. Helpers type into the
 * URL bar, resend numeric actions to a running overlay, and replay a page load through the WebView
 * clients the overlay registered. Button states are checked by comparing their bitmaps with
 * drawable resources, and favourites by the files they leave under .BGvideo on external storage.
 * After each step that posts work to the main looper, idle() runs that work before anything is
 * asserted.
 */
package lanbenor.bgvideo;

import static lanbenor.bgvideo.TestHost.allowAll;
import static lanbenor.bgvideo.TestHost.app;
import static lanbenor.bgvideo.TestHost.idle;
import static lanbenor.bgvideo.TestHost.playOnline;
import static lanbenor.bgvideo.TestHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Collections;

/** Jobs 8 to 13: web pages in the online overlay, favourites, backgroundable sites, the ad. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class WebPageTest {

    @Before
    public void setUp() {
        // Every test starts with storage and overlay rights granted. typedTextPlaysAsAUrlOrASearch
        // withdraws the overlay right itself to reach the refusal path.
        allowAll();
    }

    private OnlinePlayer player() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and its listeners are attached before the test touches them.
        return Robolectric.buildActivity(OnlinePlayer.class).setup().get();
    }

    private Intent typeAndPlay(OnlinePlayer player, String text) {
        ((EditText) player.findViewById(R.id.urlEditText)).setText(text);
        player.findViewById(R.id.playFromUrlButton).performClick();
        // getNextStartedService consumes the intent it returns, so each call sees only starts
        // newer than the last one. It gives null when the click started nothing, which the
        // blank-text and no-permission cases rely on.
        return shadowOf(app()).getNextStartedService();
    }

    private void send(OnlineOverlay service, int action) {
        // Calls onStartCommand directly on the already running overlay instead of building a new
        // service. In these tests, action 4 asks to hide the overlay and action 5 toggles pause
        // and play.
        service.onStartCommand(new Intent(app(), OnlineOverlay.class).putExtra("action", action), 0, 2);
        idle();
    }

    /** What the device does when the WebView loads a page: the clients that the overlay set hear it. */
    private void pageLoads(WebView webView, String url, String title) {
        // The history entry is pushed before any callback fires, so whatever the overlay reads
        // from the WebView's history while handling them already includes this page.
        ShadowWebView shadow = shadowOf(webView);
        shadow.pushEntryToHistory(url);
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        shadow.getWebChromeClient().onReceivedTitle(webView, title);
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        shadow.getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    private boolean shows(ImageButton button, int drawable) {
        // Pixels are compared with sameAs because a freshly decoded resource is a different
        // object. The cast assumes the button holds a BitmapDrawable; any other drawable would
        // throw ClassCastException.
        Bitmap shown = ((BitmapDrawable) button.getDrawable()).getBitmap();
        return shown.sameAs(BitmapFactory.decodeResource(app().getResources(), drawable));
    }

    private File[] favouriteFiles() {
        // listFiles gives null while the folder does not exist yet, for example before the first
        // favourite is saved, so that case counts as no files.
        File[] files = new File(Environment.getExternalStorageDirectory(), ".BGvideo").listFiles();
        return files == null ? new File[0] : files;
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private AlertDialog favouriteDialog(OnlineOverlay service, String title, String url) {
        // A null argument leaves the prefilled field as it is, and an empty string clears it. On a
        // page that is already a favourite, the same click opens the removal question instead, as
        // the later steps show.
        service.favouriteButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (title != null) ((EditText) dialog.findViewById(R.id.pageTitle)).setText(title);
        if (url != null) ((EditText) dialog.findViewById(R.id.pageUrl)).setText(url);
        return dialog;
    }

    @Test
    public void typedTextPlaysAsAUrlOrASearch() {
        OnlinePlayer player = player();
        Intent intent = typeAndPlay(player, "example.com");
        assertEquals(OnlineOverlay.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("action", -1));
        assertEquals("https://example.com", intent.getStringExtra("url"));
        OnlineOverlay service = start(OnlineOverlay.class, intent);
        assertEquals("https://example.com", shadowOf(service.playerTask.webView).getLastLoadedUrl());

        assertEquals("https://www.google.com/search?as_q=cats+and+dogs",
                typeAndPlay(player, "cats and dogs").getStringExtra("url"));
        // Text that is only whitespace starts no service at all.
        assertNull(typeAndPlay(player, "   "));

        // With the overlay right gone, the click is expected to open the overlay-permission
        // settings screen instead of starting the service.
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(typeAndPlay(player, "example.com"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(player).getNextStartedActivity().getAction());
    }

    @Test
    public void navigationButtonsFollowTheHistory() {
        OnlineOverlay service = playOnline("https://example.com/");
        WebView webView = service.playerTask.webView;
        // After a single page there is no history to move through, so both buttons are INVISIBLE,
        // which keeps their layout space, rather than GONE.
        pageLoads(webView, "https://example.com/", "Example");
        assertEquals(View.INVISIBLE, service.backButton.getVisibility());
        assertEquals(View.INVISIBLE, service.forwardButton.getVisibility());

        pageLoads(webView, "https://example.com/next", "Next");
        assertEquals(View.VISIBLE, service.backButton.getVisibility());
        assertEquals(View.INVISIBLE, service.forwardButton.getVisibility());

        // Going back from /next leaves a page ahead and none behind, so the two buttons swap
        // visibility.
        service.backButton.performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(View.INVISIBLE, service.backButton.getVisibility());
        assertEquals(View.VISIBLE, service.forwardButton.getVisibility());
        service.forwardButton.performClick();
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        service.refreshButton.performClick();
        // After back and then forward, /next is the current page again, so refresh is expected to
        // load it.
        assertEquals("https://example.com/next", shadowOf(webView).getLastLoadedUrl());
        service.stopButton.performClick();

        // one press of the back key, down and up, goes back one page
        pageLoads(webView, "https://example.com/last", "Last");
        // Only the down and up events together make one press, so the goBack count rises from 1 to
        // 2 and not by two.
        service.playerTask.rootLayout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        service.playerTask.rootLayout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void favouritesAreSavedListedPlayedAndRemoved() throws Exception {
        OnlineOverlay service = playOnline("https://example.com/");
        pageLoads(service.playerTask.webView, "https://example.com/", "Example");
        assertTrue(shows(service.favouriteButton, R.drawable.ic_favourite_outline));
        // Also checking against the filled icon guards against both resources decoding to the same
        // bitmap, which would make the first check prove nothing.
        assertFalse(shows(service.favouriteButton, R.drawable.ic_favourite_filled));

        AlertDialog dialog = favouriteDialog(service, null, null);
        // The dialog is expected to be prefilled from the title and URL of the page that pageLoads
        // reported.
        assertEquals("Example", ((EditText) dialog.findViewById(R.id.pageTitle)).getText().toString());
        assertEquals("https://example.com/", ((EditText) dialog.findViewById(R.id.pageUrl)).getText().toString());
        assertTrue(((ImageView) dialog.findViewById(R.id.pageIcon)).getDrawable() != null);

        // An empty title and then an empty URL are each refused with their own toast, and neither
        // attempt writes any file.
        favouriteDialog(service, "", null);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.enterTitleFirst), ShadowToast.getTextOfLatestToast());
        favouriteDialog(service, null, "");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.urlCantBeEmpty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, favouriteFiles().length);

        favouriteDialog(service, null, null);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.favouriteAdded), ShadowToast.getTextOfLatestToast());
        // One saved favourite shows up as two files in the folder, both here and in the later save
        // made without an icon.
        assertEquals(2, favouriteFiles().length);
        assertTrue(shows(service.favouriteButton, R.drawable.ic_favourite_filled));

        OnlinePlayer player = player();
        ListView list = player.findViewById(R.id.favouriteList);
        assertEquals(View.VISIBLE, player.findViewById(R.id.favouritesCardView).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        // Tapping a listed favourite starts the overlay with that favourite's URL.
        list.getChildAt(0).performClick();
        idle();
        assertEquals("https://example.com/", shadowOf(app()).getNextStartedService().getStringExtra("url"));

        // Removing the only favourite from the list hides the favourites card, and the running
        // overlay's button returns to the outline icon.
        list.getChildAt(0).findViewById(R.id.remove_favourite).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.favouriteRemoved), ShadowToast.getTextOfLatestToast());
        assertEquals(0, favouriteFiles().length);
        assertEquals(View.GONE, player.findViewById(R.id.favouritesCardView).getVisibility());
        assertTrue(shows(service.favouriteButton, R.drawable.ic_favourite_outline));

        favouriteDialog(service, null, null);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The page is a favourite again, so this click asks for removal. The dialog uses the
        // overlay window type, which a dialog opened from a service needs in order to be shown.
        service.favouriteButton.performClick();
        assertEquals(app().getString(R.string.sureToRemoveFavourite),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().type);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, favouriteFiles().length);
        assertTrue(shows(service.favouriteButton, R.drawable.ic_favourite_outline));

        // saved before its page has started, so without an icon
        favouriteDialog(playOnline("https://example.com/"), "Example", "https://example.com/");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.favouriteAdded), ShadowToast.getTextOfLatestToast());
        assertEquals(2, favouriteFiles().length);

        // an empty file, as a failed save leaves, beside it; the favourite is removed from the
        // overlay while the list's dialog for it is still open
        new File(favouriteFiles()[0].getParentFile(), "0.bgvb").createNewFile();
        idle();
        list.getChildAt(0).findViewById(R.id.remove_favourite).performClick();
        AlertDialog fromList = ShadowAlertDialog.getLatestAlertDialog();
        // The overlay removes the favourite first, so confirming the list's stale dialog
        // afterwards finds nothing to delete and reports failure.
        service.favouriteButton.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.favouriteRemoved), ShadowToast.getTextOfLatestToast());
        fromList.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app().getString(R.string.favouriteCouldNotBeRemoved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyBackgroundableSitesGoToTheBackground() {
        // Hiding is refused on a youtube.com page: a toast appears and the overlay stays visible.
        OnlineOverlay service = playOnline("https://www.youtube.com/watch?v=1");
        pageLoads(service.playerTask.webView, "https://www.youtube.com/watch?v=1", "Video");
        assertFalse(service.playerTask.isBackgroundable);
        send(service, 4);
        assertEquals(app().getString(R.string.hidingNotAllowed), ShadowToast.getTextOfLatestToast());
        assertFalse(service.playerTask.hidden);

        // Moving to another host makes the same page state backgroundable, so the next hide
        // request succeeds.
        pageLoads(service.playerTask.webView, "https://example.org/", "Elsewhere");
        assertTrue(service.playerTask.isBackgroundable);
        send(service, 4);
        assertTrue(service.playerTask.hidden);

        OnlinePlayer player = player();
        idle();
        assertEquals(View.VISIBLE, player.findViewById(R.id.invalidHostsLinearLayout).getVisibility());
        ListView hosts = player.findViewById(R.id.invalidHostsListview);
        assertEquals("youtube.com", hosts.getAdapter().getItem(0));
    }

    @Test
    public void theAlreadyPlayingBarControlsTheRunningOverlay() {
        // A faked running OnlineOverlay makes the activity show the control bar for it instead of
        // the new-URL bar.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), OnlineOverlay.class);
        ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(Collections.singletonList(running));

        OnlinePlayer player = player();
        assertEquals(View.VISIBLE, player.findViewById(R.id.alreadyPlayingOnlineControlsBar).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.newUrlBar).getVisibility());
        int[] buttons = {R.id.showOnlineOverlay, R.id.recenterOnlineOverlay, R.id.backgroundOnlineOverlay,
                R.id.closeOnlineOverlay};
        int[] actions = {2, 3, 4, 0};
        // Each button is expected to start the overlay with its own action, and the intents are
        // read back in click order.
        for (int i = 0; i < buttons.length; i++) {
            player.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(app()).getNextStartedService();
            assertEquals(OnlineOverlay.class.getName(), intent.getComponent().getClassName());
            assertEquals(actions[i], intent.getIntExtra("action", -1));
        }

        OnlineOverlay service = playOnline("https://example.com/");
        // Action 5 alternates between two commands: the first call is expected to load a URL
        // carrying player.pause() and the second a URL carrying player.play().
        send(service, 5);
        assertTrue(shadowOf(service.playerTask.webView).getLastLoadedUrl().contains("player.pause()"));
        send(service, 5);
        assertTrue(shadowOf(service.playerTask.webView).getLastLoadedUrl().contains("player.play()"));
    }

    @Test
    public void theAdViewIsHiddenWhenNoAdComes() {
        // The stub AdView posts its no-fill failure to the main looper, so the view can only be
        // hidden once idle has run that post.
        OnlinePlayer player = player();
        idle();
        assertEquals(View.GONE, player.findViewById(R.id.online_ad).getVisibility());
    }
}

/*
 * Robolectric tests for the settings screen and the overlay behaviour that depends on it, plus the
 * help page. Each setting is toggled through its list row, and the test checks the stored value
 * and any broadcast that announces the change. Other tests write the "preferences" file directly
 * before driving the overlay with touches or system broadcasts. ShadowWebIconDatabase stands in
 * for the icon database that the online player's WebView needs under Robolectric.
 */
package lanbenor.bgvideo;

import static lanbenor.bgvideo.TestHost.allowAll;
import static lanbenor.bgvideo.TestHost.app;
import static lanbenor.bgvideo.TestHost.idle;
import static lanbenor.bgvideo.TestHost.playOffline;
import static lanbenor.bgvideo.TestHost.playOnline;
import static lanbenor.bgvideo.TestHost.sent;
import static lanbenor.bgvideo.TestHost.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 14, 15 and 18: settings and how the overlay obeys them, help, screen and home key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class SettingsTest {

    @Before
    public void setUp() {
        allowAll();
    }

    private SharedPreferences prefs() {
        // The same preferences file that the overlay reads, so a commit here takes effect at the
        // overlay's next check.
        return app().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    private BackgroundOverlay offlineOverlay() throws Exception {
        return playOffline(video("film.mp4", 10, 1920, 1080, 100000, true)).playerTask;
    }

    private void click(PreferenceScreen screen, String key) {
        ListView list = screen.getListView();
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == screen.findPreference(key)) position = i;
        // A row click through the list is how a CheckBoxPreference toggles, so this goes through
        // the same path as a user's tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    private void checkToggles(PreferenceScreen screen, String key, String storedAs, boolean before,
                              int summaryBefore, int summaryAfter) {
        CheckBoxPreference preference = (CheckBoxPreference) screen.findPreference(key);
        assertEquals(before, preference.isChecked());
        // A summary id of 0 skips that check, for preferences whose summary does not change.
        if (summaryBefore != 0) assertEquals(app().getString(summaryBefore), preference.getSummary());
        click(screen, key);
        assertEquals(!before, preference.isChecked());
        // The stored key can differ from the preference key: for example, "playerInsideScreen" is
        // saved as "alwaysInScreen". The default passed to getBoolean is the old value, so a value
        // that was never written fails the check.
        assertEquals(!before, prefs().getBoolean(storedAs, before));
        if (summaryAfter != 0) assertEquals(app().getString(summaryAfter), preference.getSummary());
    }

    @Test
    public void settingsShowTheirDefaultsAndStoreChanges() {
        PreferenceScreen screen = Robolectric.buildActivity(PreferenceScreen.class).setup().get();

        checkToggles(screen, "playerInsideScreen", "alwaysInScreen", false,
                R.string.playerNotAlwaysInsideScreenDescription, R.string.playerAlwaysInsideScreenDescription);
        // Toggling "always inside the screen" must also send the "BGvideo bring in screen"
        // broadcast; the auto-hide toggle below sends "BGvideo hide controls".
        assertTrue(sent("BGvideo bring in screen"));
        checkToggles(screen, "autoHideControls", "autoHideControls", true,
                R.string.autoHideOnDescription, R.string.autoHideOffDescription);
        assertTrue(sent("BGvideo hide controls"));
        checkToggles(screen, "autoClose", "autoClose", true, 0, 0);
        checkToggles(screen, "homeButtonHide", "homeButtonHide", false,
                R.string.homeButtonHideOffDesc, R.string.homeButtonHideOnDesc);

        // A second screen is built to show that the changed values were stored, not just kept on
        // the first screen's widgets.
        PreferenceScreen again = Robolectric.buildActivity(PreferenceScreen.class).setup().get();
        assertTrue(((CheckBoxPreference) again.findPreference("playerInsideScreen")).isChecked());
        assertFalse(((CheckBoxPreference) again.findPreference("autoHideControls")).isChecked());

        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void helpShowsItsTextWithAnUpButton() {
        HelpPage help = Robolectric.buildActivity(HelpPage.class).setup().get();
        // The help text is the first child of the first view inside the content frame.
        View content = ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app().getString(R.string.helpText),
                ((TextView) ((android.view.ViewGroup) content).getChildAt(0)).getText().toString());
        assertTrue((help.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(shadowOf(help).clickMenuItem(android.R.id.home));
        // The up button is expected to lead back to MainActivity as the parent activity.
        assertEquals(MainActivity.class.getName(), help.getParentActivityIntent().getComponent().getClassName());
    }

    private void drag(View handle, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // The down event at 0,0 followed by a move to x,y gives the toolbar a drag offset of
        // exactly x,y.
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
    }

    @Test
    public void aDragPastTheEdgeIsClampedOnlyWhenAlwaysInScreen() throws Exception {
        BackgroundOverlay overlay = offlineOverlay();
        int extraWidth = overlay.screenWidth - overlay.webView.getWidth();
        int extraHeight = overlay.screenHeight - overlay.webView.getHeight() - overlay.controlsLayout.getHeight();

        drag(overlay.toolbar, 5000, 5000);
        // Without alwaysInScreen, the position follows the drag unbounded, even to 5000.
        assertEquals(5000, overlay.overlayParams.x);

        prefs().edit().putBoolean("alwaysInScreen", true).commit();
        drag(overlay.toolbar, 5000, 5000);
        // With alwaysInScreen, the offset is held to half the spare room in each direction. The
        // spare height also takes away the controls bar.
        assertEquals(extraWidth / 2, overlay.overlayParams.x);
        assertEquals(extraHeight / 2, overlay.overlayParams.y);
        drag(overlay.toolbar, -5000, -5000);
        // Dragging the other way gives the mirrored limits.
        assertEquals(-(extraWidth / 2), overlay.overlayParams.x);
        assertEquals(-(extraHeight / 2), overlay.overlayParams.y);
    }

    private void touchOutside(BackgroundOverlay overlay) {
        long now = SystemClock.uptimeMillis();
        // ACTION_OUTSIDE is the event a window receives for a touch outside it, and it is what
        // hides the controls here.
        overlay.rootLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
    }

    @Test
    public void hidingControlsStartsTheHideTimerOnlyWithAutoHide() throws Exception {
        BackgroundOverlay overlay = offlineOverlay();
        prefs().edit().putBoolean("autoHideControls", false).commit();
        touchOutside(overlay);
        // With autoHideControls off, the controls still hide, but no timer is created.
        assertNull(overlay.hideTimer);
        assertFalse(overlay.controlsVisible);

        // The controls are shown again first, so the second outside touch starts from visible
        // controls.
        overlay.showControls();
        prefs().edit().putBoolean("autoHideControls", true).commit();
        touchOutside(overlay);
        assertNotNull(overlay.hideTimer);
    }

    @Test
    public void theScreenPausesAPageThatCantPlayInTheBackground() {
        OnlineOverlay service = playOnline("https://example.com/");
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Turning the screen off pauses the online page's WebView, and turning it back on resumes
        // it.
        assertTrue(shadowOf(service.playerTask.webView).wasOnPauseCalled());
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(shadowOf(service.playerTask.webView).wasOnResumeCalled());
    }

    @Test
    public void theHomeKeyHidesTheOverlayOnlyWithHomeButtonHide() throws Exception {
        BackgroundOverlay overlay = offlineOverlay();
        // ACTION_CLOSE_SYSTEM_DIALOGS is the broadcast sent when the home key is pressed; the
        // overlay hides on it only when homeButtonHide is true.
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        assertFalse(overlay.hidden);

        prefs().edit().putBoolean("homeButtonHide", true).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        assertTrue(overlay.hidden);
    }
}

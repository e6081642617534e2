/*
 * Puts two empty video files on external storage, grants storage permission, launches
 * MainActivity, and checks that both files are listed in scan order. The names are also printed
 * for someone reading the test output.
 */
package lanbenor.bgvideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The start: two videos on external storage, MainActivity launched, both listed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityListsTheVideosOnExternalStorage() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // Empty files are enough here, because listing depends only on the file name ending.
        new File(storage, "Movies").mkdirs();
        new File(storage, "Movies/holiday.mp4").createNewFile();
        new File(storage, "clip.3gp").createNewFile();
        Application app = RuntimeEnvironment.getApplication();
        // Only storage permission is granted, since listing needs no overlay permission.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView list = activity.findViewById(R.id.videoList);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.videoName);
            System.out.println("Listed: " + name.getText());
        }
        // Uppercase "M" sorts before lowercase "c" in a case-sensitive path comparison, so the
        // video inside Movies is listed first even though it sits one level deeper.
        assertEquals("holiday.mp4", ((File) list.getAdapter().getItem(0)).getName());
        assertEquals("clip.3gp", ((File) list.getAdapter().getItem(1)).getName());
    }
}

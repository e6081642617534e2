package android.support.v4.media.a.a;

import android.media.session.MediaSession;

/** Stand-in for the support library's media NotificationCompat.MediaStyle under its short name. */
public class a_2 {
    /** The session token. */
    public MediaSession.Token d;
    /** The actions shown in the compact view. */
    public int[] c_3;
}

/*
 * Wraps a framework MediaSession. Its callback hears only media-button events, unlike the support
 * library's callback, which also gets play, pause and the other transport calls.
 */
package android.support.v4.media.session;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;

/** Stand-in for the support library's MediaSessionCompat, over the framework's MediaSession. */
public class MediaSessionCompat {

    /** The session itself. */
    public final c a_4;

    public MediaSessionCompat(Context context, String tag) {
        a_4 = new c(new MediaSession(context, tag));
    }

    /** Routes media-button intents to the callback. */
    public void a(final a callback) {
        a_4.session.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                return callback.a(mediaButtonIntent);
            }
        });
    }

    public MediaSession.Token a() {
        return a_4.session.getSessionToken();
    }

    /** The session's callback. */
    public abstract static class a {
        public boolean a(Intent mediaButtonIntent) {
            return false;
        }
    }

    public static final class c {
        final MediaSession session;

        c(MediaSession session) {
            this.session = session;
        }

        /** Makes the session take media buttons. */
        @SuppressWarnings("deprecation")
        public void a() {
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        }

        public void b() {
            session.setActive(true);
        }

        public void c() {
            session.release();
        }
    }
}

/*
 * Builds a framework notification from the title, text, content intent, actions, media style and
 * M's icon. Of M, only the icon is used, whereas the support library's builder also carries M's
 * other fields, such as when and flags.
 */
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's NotificationCompat under its short name: the builder hands on
 * to the framework's Notification.Builder and MediaStyle.
 */
public class y {

    /** An action: icon, title and the intent it sends. */
    public static class a {
        final int icon;
        final CharSequence title;
        final PendingIntent intent;

        public a(int icon, CharSequence title, PendingIntent intent) {
            this.icon = icon;
            this.title = title;
            this.intent = intent;
        }
    }

    public static class b {
        /** The notification being built; its icon is the small icon. */
        public Notification M = new Notification();
        /** The content intent. */
        public PendingIntent d;

        private final Context context;
        private final String channel;
        private android.support.v4.media.a.a.a_2 style;
        private CharSequence title, text;
        private final List<a> actions = new ArrayList<>();

        public b(Context context, String channel) {
            this.context = context;
            this.channel = channel;
        }

        public b a(android.support.v4.media.a.a.a_2 style) {
            this.style = style;
            return this;
        }

        public b a(CharSequence title) {
            this.title = title;
            return this;
        }

        public b b(CharSequence text) {
            this.text = text;
            return this;
        }

        public b a(a action) {
            actions.add(action);
            return this;
        }

        public Notification a() {
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, channel) : new Notification.Builder(context);
            builder.setSmallIcon(M.icon).setContentTitle(title).setContentText(text).setContentIntent(d);
            for (a action : actions) {
                builder.addAction(new Notification.Action.Builder(action.icon, action.title, action.intent).build());
            }
            if (style != null) {
                Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
                if (style.d != null) mediaStyle.setMediaSession(style.d);
                if (style.c_3 != null) mediaStyle.setShowActionsInCompactView(style.c_3);
                builder.setStyle(mediaStyle);
            }
            return builder.build();
        }
    }
}

/*
 * Holds a single Context, passed in at construction, in a package-visible field.
 */
package lanbenor.bgvideo;

import android.content.Context;

public final class ContextHolder {
    Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}

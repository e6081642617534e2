package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's AppCompatActivity under its short name: a framework Activity
 * whose delegate hands on to the framework.
 */
public class e extends Activity {

    private g delegate;

    public g d() {
        if (delegate == null) {
            delegate = g.a(this, null);
        }
        return delegate;
    }
}

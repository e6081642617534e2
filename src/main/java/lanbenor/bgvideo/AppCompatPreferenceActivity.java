/*
 * Routes this PreferenceActivity's content-view, menu-inflater, options-menu, title and lifecycle
 * calls to one android.support.v7.app.g object, so subclasses get that object's handling through
 * the normal activity methods. The object is made on the first getDelegate call and kept in a
 * single field for the activity's life.
 */
package lanbenor.bgvideo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public class AppCompatPreferenceActivity extends PreferenceActivity {

    private android.support.v7.app.g delegate;

    /**
     * None of the content-view or menu overrides call super, so content and menus go only through
     * the delegate.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }
    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }
    @Override
    public void invalidateOptionsMenu() {
        getDelegate().g();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both delegate calls come before super.onCreate, while onPostCreate, onPostResume,
        // onStop, onDestroy, onTitleChanged and onConfigurationChanged forward only after the
        // superclass has run.
        getDelegate().j();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().h();
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().c();
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().f();
    }
    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().e();
    }
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().b(layoutResID);
    }
    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    /**
     * Creates the object on first use from this activity and a null second argument, then returns
     * that same instance on every later call.
     */
    final android.support.v7.app.g getDelegate() {
        if (delegate == null) {
            delegate = android.support.v7.app.g.a(this, null);
        }
        return delegate;
    }
}

package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Stand-in for the support library's AppCompatDelegate under its short name. It works on the
 * activity's Window, never through the activity, whose overrides call back into this delegate.
 */
public class g {

    private final Activity activity;

    private g(Activity activity) {
        this.activity = activity;
    }

    public static g a(Activity activity, Object callback) {
        return new g(activity);
    }

    public a a() {
        return new a(activity.getActionBar());
    }

    public void b(int layoutResID) {
        activity.getWindow().setContentView(layoutResID);
    }

    public void a(View view) {
        activity.getWindow().setContentView(view);
    }

    public void a(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().setContentView(view, params);
    }

    public void b(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().addContentView(view, params);
    }

    public MenuInflater b() {
        return new MenuInflater(activity);
    }

    public void g() {
        activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    // The lifecycle calls have nothing to add over the framework.
    public void j() {
    }

    public void a(Bundle savedInstanceState) {
    }

    public void c() {
    }

    public void f() {
    }

    public void e() {
    }

    public void h() {
    }

    public void a(Configuration newConfig) {
    }

    public void a(CharSequence title) {
    }
}

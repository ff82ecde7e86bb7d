/*
 * Stand-in for the support library's ActionBar under the short method names the app's code calls:
 * each wraps the framework ActionBar.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** setTitle */
    public void a(CharSequence title) {
        bar.setTitle(title);
    }

    /** setDisplayHomeAsUpEnabled */
    public void a(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** setHomeButtonEnabled */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** setDisplayUseLogoEnabled */
    public void c(boolean enabled) {
        bar.setDisplayUseLogoEnabled(enabled);
    }

    /** setDisplayShowHomeEnabled(true) */
    public void a() {
        bar.setDisplayShowHomeEnabled(true);
    }

    /** setDisplayShowTitleEnabled(true) */
    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }
}

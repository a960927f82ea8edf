/*
 * Stand-in for the support library's SupportActivity, which no registry serves: a framework
 * Activity whose support action bar is the framework's own action bar.
 */
package android.support.custom.app;

import android.app.ActionBar;
import android.app.Activity;

public class SupportActivity extends Activity {

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}

// Stand-in for the Android Support Library's android.support.v7.app.AppCompatActivity:
// a plain android.app.Activity whose setSupportActionBar makes the toolbar the action bar
// (the app theme is a framework NoActionBar theme).
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity
{
    // La toolbar diventa la action bar della activity
    public void setSupportActionBar(Toolbar pToolbar)
    {
        // This uses the framework action bar, unlike the library's own support action bar.
        setActionBar(pToolbar);
    }
}

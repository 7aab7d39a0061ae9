package base;

import android.app.ActionBar;
import android.app.Activity;
import android.view.MenuItem;

/**
 * The app's base screen: gives its action bar and sends the bar's Up to onNavigateBack.
 */
public abstract class ThemedActivity extends Activity {

    public ActionBar actionBar() {
        return getActionBar();
    }

    /**
     * Called for the action bar's Up; the screens that have one override it.
     */
    public boolean onNavigateBack() {
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return onNavigateBack();
        }
        return super.onOptionsItemSelected(item);
    }
}

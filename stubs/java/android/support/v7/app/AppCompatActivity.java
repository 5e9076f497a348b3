package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for appcompat-v7's AppCompatActivity (not on Maven Central): a support-v4
 * FragmentActivity whose support action bar wraps the framework action bar of the Holo themes.
 */
public class AppCompatActivity extends FragmentActivity {
	private ActionBar mActionBar;

	public ActionBar getSupportActionBar() {
		if (mActionBar == null && getActionBar() != null)
			mActionBar = new ActionBar(getActionBar());
		return mActionBar;
	}
}

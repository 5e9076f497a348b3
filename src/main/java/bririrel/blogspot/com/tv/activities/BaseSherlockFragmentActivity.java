package bririrel.blogspot.com.tv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import bririrel.blogspot.com.tv.util;

/**
 * Base of the main screens: applies the shared theme before the window is built, then hands
 * creation and activity results to the subclass. getP() is the purchase check.
 */
public abstract class BaseSherlockFragmentActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		util.applySharedTheme(this);
		super.onCreate(savedInstanceState);
		onCreating(savedInstanceState);
	}

	public abstract void onCreating(Bundle savedInstanceState);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		onActivityResulted(requestCode, resultCode, data);
	}

	protected void onActivityResulted(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * The app has no purchase flow here, so this reads the stored paid flag, false unless set.
	 */
	public boolean getP() {
		return getSharedPreferences(util.SHARED_PREFERENCES_NAME, MODE_PRIVATE).getBoolean(
				util.CLOSE_BANNERS, false);
	}
}

/*
 * Forwards each call to a wrapped framework ActionBar, unlike appcompat, whose ActionBar is
 * abstract and is implemented by its own subclasses.
 */
package android.support.v7.app;

import android.view.View;

/**
 * Stand-in for appcompat-v7's ActionBar: forwards the members the app calls to the framework
 * android.app.ActionBar.
 */
public class ActionBar {
	private final android.app.ActionBar mBar;

	ActionBar(android.app.ActionBar bar) {
		mBar = bar;
	}

	public static class LayoutParams extends android.app.ActionBar.LayoutParams {
		public LayoutParams(int width, int height, int gravity) {
			super(width, height, gravity);
		}
	}

	public void hide() {
		mBar.hide();
	}

	public void show() {
		mBar.show();
	}

	public boolean isShowing() {
		return mBar.isShowing();
	}

	public void setTitle(CharSequence title) {
		mBar.setTitle(title);
	}

	public void setCustomView(View view, LayoutParams params) {
		mBar.setCustomView(view, params);
	}

	public void setIcon(int resId) {
		mBar.setIcon(resId);
	}

	public void setDisplayShowCustomEnabled(boolean enabled) {
		mBar.setDisplayShowCustomEnabled(enabled);
	}

	public void setDisplayShowTitleEnabled(boolean enabled) {
		mBar.setDisplayShowTitleEnabled(enabled);
	}
}

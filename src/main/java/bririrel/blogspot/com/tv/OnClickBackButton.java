/*
 * Single-method callback that takes an int; NowAdapter passes the row position.
 */
package bririrel.blogspot.com.tv;

public interface OnClickBackButton
{
	public void onClickBackButton(int id);
}

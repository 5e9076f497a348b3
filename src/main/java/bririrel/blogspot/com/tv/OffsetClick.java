/*
 * Single-method callback that takes the int position of an offset action.
 */
package bririrel.blogspot.com.tv;

public interface OffsetClick
{
	public void onOffsetButton(int position);
}

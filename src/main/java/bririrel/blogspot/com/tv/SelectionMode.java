/*
 * Two integer codes, one for a create mode and one for an open mode.
 */
package bririrel.blogspot.com.tv;

public class SelectionMode {
	public static final int MODE_CREATE = 0;
	public static final int MODE_OPEN = 1;
}

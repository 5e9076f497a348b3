/*
 * Reports whether the device has a permanent hardware menu key, returning false if the lookup
 * throws.
 */
package bririrel.blogspot.com.tv;

import android.content.Context;
import android.view.ViewConfiguration;

public class DetectHardwareMenuButton {
	public  static boolean Detect(Context context){
        try {
            return ViewConfiguration.get(context).hasPermanentMenuKey();
        } catch (Exception ex) {
            return false;
        }
    }

}

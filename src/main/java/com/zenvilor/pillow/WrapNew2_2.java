/*
 * Returns the rotation reported by a given Display.
 */
package com.zenvilor.pillow;

import android.view.Display;

public class WrapNew2_2 {
    static int getRotation(Display disp){
    	return disp.getRotation();
    }
}

/*
 * Declares an empty BitmapDrawable subclass with no added behavior.
 */
package com.dranenor.xech.widgets;

import android.graphics.drawable.BitmapDrawable;

public class DranenorDrawable extends BitmapDrawable {

}

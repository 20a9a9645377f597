// Stand-in for androidx.core's createBitmap (core-ktx, an AAR that is not on this build's class
// path): a Bitmap of the given size and config.
@file:JvmName("BitmapKt")

package androidx.core.graphics

import android.graphics.Bitmap

fun createBitmap(width: Int, height: Int, config: Bitmap.Config = Bitmap.Config.ARGB_8888): Bitmap =
  Bitmap.createBitmap(width, height, config)

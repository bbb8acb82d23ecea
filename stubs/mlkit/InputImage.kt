// Stand-in for ML Kit's InputImage: a frame's luminance. QR codes read at any rotation.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import com.google.zxing.RGBLuminanceSource

class InputImage(val luminance: RGBLuminanceSource) {
    companion object {
        fun fromMediaImage(image: Bitmap, rotationDegrees: Int) = with(image) {
            InputImage(RGBLuminanceSource(width, height, IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }))
        }
    }
}

// Stand-in for ML Kit barcode scanning: ZXing decodes; listeners run on the main thread.
package com.google.mlkit.vision.barcode

import android.os.Handler
import android.os.Looper
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.*
import com.google.zxing.common.HybridBinarizer

object BarcodeScanning {
    fun getClient() = this

    /**
     * Decodes at most one code, synchronously, unlike ML Kit, which can return several per image.
     */
    fun process(image: InputImage) = Task(try {
        listOf(Barcode(MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(image.luminance))).text))
    } catch (e: ReaderException) {
        emptyList()
    })
}

class Task<T>(private val result: T) {
    private val main = Handler(Looper.getMainLooper())

    fun addOnSuccessListener(listener: (T) -> Unit) = apply { main.post { listener(result) } }

    fun addOnCompleteListener(listener: (Task<T>) -> Unit) = apply { main.post { listener(this) } }
}

// Stand-in for CameraX's ProcessCameraProvider: bound analyses get showPicture's picture as a frame.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.*
import com.google.common.util.concurrent.Futures

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<Any>()

    /**
     * Ignores owner and selector; nothing unbinds on lifecycle destruction, unlike CameraX.
     */
    fun bindToLifecycle(lifecycleOwner: Any, selector: CameraSelector, vararg useCases: Any) = bound.addAll(useCases)

    fun unbindAll() = bound.clear()

    fun showPicture(picture: Bitmap) = bound.filterIsInstance<ImageAnalysis>().forEach { it.analyze(ImageProxy(picture)) }

    companion object {
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context) = Futures.immediateFuture(instance)
    }
}

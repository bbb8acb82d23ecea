// Stand-in for CameraX core: the use cases that MainActivity binds.
package androidx.camera.core

import android.graphics.Bitmap
import java.util.concurrent.Executor

object CameraSelector { val DEFAULT_BACK_CAMERA = this }

class Preview {
    /**
     * Ignores the provider, so nothing is drawn, unlike CameraX, which renders frames to it.
     */
    fun setSurfaceProvider(provider: Any) {}

    class Builder { fun build() = Preview() }
}

class ImageAnalysis {
    internal var analyze: (ImageProxy) -> Unit = {}

    fun setAnalyzer(executor: Executor, analyzer: (ImageProxy) -> Unit) {
        analyze = { frame -> executor.execute { analyzer(frame) } }
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object { const val STRATEGY_KEEP_ONLY_LATEST = 0 }
}

class ImageProxy(val image: Bitmap?) {
    val imageInfo = ImageInfo(0)

    fun close() {}
}

class ImageInfo(val rotationDegrees: Int)

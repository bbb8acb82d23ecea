// Stand-in for CameraX's PreviewView: the stand-in camera shows no preview.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

class PreviewView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val surfaceProvider = Unit
}

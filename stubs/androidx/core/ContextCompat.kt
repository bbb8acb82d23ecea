// Stand-in for androidx.core's ContextCompat.
package androidx.core.content

import android.content.Context

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String) = context.checkSelfPermission(permission)

    /**
     * Unlike ContextCompat, this stub has no fallback below API 28.
     */
    fun getMainExecutor(context: Context) = context.mainExecutor
}

// Stand-in for androidx.activity's permission contract and its launcher.
package androidx.activity.result.contract

object ActivityResultContracts {
    class RequestPermission

    fun interface Launcher { fun launch(permission: String) }
}

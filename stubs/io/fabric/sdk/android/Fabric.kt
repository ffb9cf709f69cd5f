/*
 * Stand-in for the Fabric crash-reporting SDK, which no registry here serves. with() keeps the
 * kits it is handed and sends nothing anywhere.
 */
package io.fabric.sdk.android

import android.content.Context

class Fabric private constructor(val kits: List<Any>) {
    companion object {
        fun with(context: Context, vararg kits: Any): Fabric = Fabric(kits.toList())
    }
}

/*
 * Callback that ProgressView invokes when an uncancelled progress sweep finishes.
 */
package com.jalvarel.deuverben.progress

interface ProgressListener {
    fun onFinishProgress()
}

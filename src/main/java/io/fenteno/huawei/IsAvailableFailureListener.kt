/*
 * Resumes the availability check with true even when the sandbox query fails, so a failed query
 * still reports the store as available.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class IsAvailableFailureListener(private val continuation: CancellableContinuation<Boolean>): OnFailureListener {
    override fun onFailure(e: Exception) {
        continuation.resume(true)
    }
}

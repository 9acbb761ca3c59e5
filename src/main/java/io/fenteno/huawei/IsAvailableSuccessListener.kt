/*
 * Handles a successful availability check. It records on the store whether the user is a sandbox
 * user, then resumes with true.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.entity.IsSandboxActivatedResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class IsAvailableSuccessListener(
    private val store: HuaweiStore,
    private val continuation: CancellableContinuation<Boolean>
) : OnSuccessListener<IsSandboxActivatedResult> {
    override fun onSuccess(result: IsSandboxActivatedResult) {
        // This is set before resuming, so code after the await sees the new value.
        store.sandbox = result.isSandboxUser
        continuation.resume(true)
    }
}

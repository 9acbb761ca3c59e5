/*
 * Declares a class that only holds an Android Context and defines no members.
 */
package io.fenteno.huawei

import android.content.Context

class HuaweiRepository(private val context: Context)

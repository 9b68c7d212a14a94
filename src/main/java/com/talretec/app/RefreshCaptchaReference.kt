/*
 * A bound, zero-argument callable reference to refreshCaptcha. Invoking it casts the stored
 * receiver to AppViewModel and delegates to it.
 */
package com.talretec.app

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RefreshCaptchaReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "refreshCaptcha", "refreshCaptcha()V", 0),
    Function0<Any?> {
    override fun invoke() = (receiver as AppViewModel).refreshCaptcha()
}

/*
 * A bound, one-argument callable reference to setAuthMode. Invoking it passes the given AuthMode
 * to the receiver, cast as AppViewModel.
 */
package com.talretec.app

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetAuthModeReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "setAuthMode", "setAuthMode(Lcom/talretec/app/AuthMode;)V", 0),
    Function1<AuthMode, Any?> {
    override fun invoke(mode: AuthMode) = (receiver as AppViewModel).setAuthMode(mode)
}

/*
 * A bound, zero-argument reference to closeItem. Invoking it casts the stored receiver to
 * AppViewModel and calls closeItem.
 */
package com.talretec.app

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CloseItemReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "closeItem", "closeItem()V", 0),
    Function0<Any?> {
    override fun invoke() = (receiver as AppViewModel).closeItem()
}

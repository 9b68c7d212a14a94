package com.talretec.app.ui.profile

import androidx.compose.runtime.internal.ComposableLambda

/**
 * The runtime's composableLambdaInstance, typed by the property it fills. Kotlin checks an `as`
 * cast to a function type by arity, and a ComposableLambda reports arity 2 whatever its receiver,
 * so casting one to `@Composable RowScope.() -> Unit` fails. The Compose compiler already makes a
 * block literal a ComposableLambda; wrapping it again would cast it the same way when invoked.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> composableLambdaInstance(key: Int, tracked: Boolean, block: Any): T =
    (block as? ComposableLambda ?: androidx.compose.runtime.internal.composableLambdaInstance(key, tracked, block)) as T

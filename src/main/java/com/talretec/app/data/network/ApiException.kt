/*
 * An IOException subtype that carries a numeric status code beside its message.
 */
package com.talretec.app.data.network

import java.io.IOException

class ApiException(
    val statusCode: Int,
    override val message: String,
) : IOException(message)

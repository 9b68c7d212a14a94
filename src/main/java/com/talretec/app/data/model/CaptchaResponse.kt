/*
 * Carries a captcha challenge: its id, a Base64 image with its MIME type, and its lifetime in
 * seconds.
 */
package com.talretec.app.data.model

data class CaptchaResponse(
    val captchaId: String,
    val imageBase64: String,
    val mimeType: String,
    val expiresInSeconds: Long
)

/*
 * Adapts viewModel.submitAuth to a three-String function; username, password and captcha code are
 * forwarded in that order.
 */
package com.talretec.app

internal class SubmitAuthFunction(
    private val viewModel: AppViewModel,
) : (String, String, String) -> Unit {
    override fun invoke(username: String, password: String, captchaCode: String) {
        viewModel.submitAuth(
            username,
            password,
            captchaCode,
        )
    }
}

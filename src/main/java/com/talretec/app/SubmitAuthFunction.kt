package com.talretec.app

/**
 * Passes the three strings to submitAuth in the same order they arrive.
 */
internal class SubmitAuthFunction(
    private val viewModel: AppViewModel,
) : (String, String, String) -> Unit {
    override fun invoke(p1: String, p2: String, p3: String) {
        viewModel.submitAuth(
            p1,
            p2,
            p3,
        )
    }
}

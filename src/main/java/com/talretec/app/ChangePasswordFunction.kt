package com.talretec.app

/**
 * Passes both strings to changePassword in the order they arrive.
 */
internal class ChangePasswordFunction(
    private val viewModel: AppViewModel,
) : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) {
        viewModel.changePassword(
            p1,
            p2,
        )
    }
}

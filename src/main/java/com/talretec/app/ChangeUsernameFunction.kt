package com.talretec.app

/**
 * Passes both strings to changeUsername in the order they arrive.
 */
internal class ChangeUsernameFunction(
    private val viewModel: AppViewModel,
) : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) {
        viewModel.changeUsername(
            p1,
            p2,
        )
    }
}

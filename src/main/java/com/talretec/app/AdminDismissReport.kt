/*
 * Adapts adminDismissReport into an (AdminReport) -> Unit callback, passing each report straight
 * through.
 */
package com.talretec.app

import com.talretec.app.data.model.AdminReport

private class AdminDismissReport(private val viewModel: AppViewModel) : (AdminReport) -> Unit {
    override fun invoke(report: AdminReport) = viewModel.adminDismissReport(report)
}

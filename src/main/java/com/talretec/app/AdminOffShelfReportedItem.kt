/*
 * Wraps adminOffShelfReportedItem as an (AdminReport) -> Unit value; the report passes through
 * untouched.
 */
package com.talretec.app

import com.talretec.app.data.model.AdminReport

private class AdminOffShelfReportedItem(private val viewModel: AppViewModel) : (AdminReport) -> Unit {
    override fun invoke(report: AdminReport) = viewModel.adminOffShelfReportedItem(report)
}

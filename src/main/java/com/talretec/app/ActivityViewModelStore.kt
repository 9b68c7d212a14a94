/*
 * Lazily yields the activity's ViewModelStore, so ViewModels kept there share the activity's
 * store.
 */
package com.talretec.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStore(
    private val activity: ComponentActivity
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}

/*
 * Carries events between screens through UnPeekLiveData, which does not replay an earlier value to
 * an observer that attaches later.
 */
package com.renvivo.app.app.viewmodel

import com.kunminx.architecture.ui.callback.UnPeekLiveData
import com.renvivo.app.app.react.RnH5EventData
import com.renvivo.base.viewmodel.BaseViewModel

/** App-wide events between screens. */
class EventViewModel : BaseViewModel() {
    val cloudExpiredEvent = UnPeekLiveData<String>()
    val cloudTaskChangeEvent = UnPeekLiveData<Any>()
    val cloudTaskUploadEvent = UnPeekLiveData<Any>()
    val activityOnResume = UnPeekLiveData<RnH5EventData>()
}

package com.renvivo.base.viewmodel

import androidx.lifecycle.ViewModel

/** Base of every view model; requests run in its viewModelScope (see com.renvivo.app.app.ext.http). */
open class BaseViewModel : ViewModel()

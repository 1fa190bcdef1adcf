package com.renvivo.app.app.viewmodel

import com.renvivo.base.viewmodel.BaseViewModel

/** App-wide state shared by the screens; its members come with the issues that call them. */
class AppViewModel : BaseViewModel()

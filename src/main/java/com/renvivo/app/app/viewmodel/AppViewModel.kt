package com.renvivo.app.app.viewmodel

import androidx.lifecycle.MutableLiveData
import com.renvivo.app.app.ext.http
import com.renvivo.app.app.network.apiService
import com.renvivo.app.data.model.bean.cloud.Authorizer
import com.renvivo.app.data.model.bean.cloud.CapacityInfoResponse
import com.renvivo.base.viewmodel.BaseViewModel

/** App-wide state shared by the screens: the cloud disk's capacity, alliances and school kind. */
class AppViewModel : BaseViewModel() {

    /** The schools of the user's alliances, once loaded. */
    val mAlliances = MutableLiveData<List<Authorizer>>()

    /** Whether the user's school is a directly run or head school. */
    val mIsTopSchool = MutableLiveData<Boolean>()

    fun getCloudCapacity(showDialog: Boolean = false, onSuccess: (CapacityInfoResponse) -> Unit) {
        http(request = { apiService.getCloudCapacity() }, onSuccess = onSuccess, showDialog = showDialog)
    }

    fun getMyAlliancesList(showDialog: Boolean = false, callback: ((List<Authorizer>) -> Unit)? = null) {
        http(
            request = { apiService.getMyAlliancesList() },
            onSuccess = {
                mAlliances.value = it
                callback?.invoke(it)
            },
            showDialog = showDialog,
        )
    }
}

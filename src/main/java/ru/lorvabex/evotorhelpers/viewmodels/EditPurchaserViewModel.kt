/*
 * Keeps the purchaser being edited and a loading flag; start stores the given purchaser, possibly
 * null, and posts true to isLoading.
 */
package ru.lorvabex.evotorhelpers.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ru.evotor.framework.receipt.Purchaser

class EditPurchaserViewModel : ViewModel() {

    var purchaser: Purchaser? = null
    val isLoading = MutableLiveData<Boolean>()

    fun start(purchaser: Purchaser?) {
        this.purchaser = purchaser
        isLoading.postValue(true)
    }

}

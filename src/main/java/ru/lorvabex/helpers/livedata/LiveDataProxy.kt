/*
 * Copies each value set on this LiveData to destination through postValue until sniffer returns
 * true. That matching value is still forwarded, and forwarding stops after it.
 */
package ru.lorvabex.helpers.livedata

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class LiveDataProxy<T>(private val destination: MutableLiveData<T>,
                       private val sniffer: (data: T) -> Boolean) : MutableLiveData<T>() {

    init {
        observeForever(object : Observer<T> {
            override fun onChanged(t: T) {
                destination.postValue(t)
                if (sniffer(t)) removeObserver(this)
            }
        })
    }
}

/*
 * Passes each Resource to the given observer while the lifecycle allows it. It detaches after the
 * first result that is not LOADING, so only one success or error reaches the observer.
 */
package ru.lorvabex.helpers.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class SingleLiveData<T>(lifecycle: LifecycleOwner, observer: Observer<Resource<T>>) :
    MutableLiveData<Resource<T>>() {

    init {
        observe(lifecycle, object : Observer<Resource<T>> {
            override fun onChanged(t: Resource<T>) {
                observer.onChanged(t)
                if (t.status != Resource.Status.LOADING) removeObserver(this)
            }
        })
    }
}

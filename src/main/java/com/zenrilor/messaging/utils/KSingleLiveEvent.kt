package com.zenrilor.messaging.utils

import androidx.annotation.MainThread
import androidx.annotation.Nullable
import androidx.collection.ArraySet
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 *
 *
 * This avoids a common problem with events: on configuration change (like rotation) an update
 * can be emitted if the observer is active. This LiveData only calls the observable if there's an
 * explicit call to setValue() or postValue().
 *
 *
 * Each observer is notified at most once per new value.
 */
class KSingleLiveEvent<T> : MediatorLiveData<T>() {
    /**
     * Holds a wrapper per registration so each observer keeps its own pending flag.
     */
    private val observers: ArraySet<ObserverWrapper<T>> = ArraySet<ObserverWrapper<T>>()

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Registering the same observer twice creates two wrappers, so it may be called twice per
        // value.
        val wrapper: ObserverWrapper<T> = ObserverWrapper<T>(observer)
        observers.add(wrapper)
        super.observe(owner, wrapper)
    }

    @MainThread
    override fun observeForever(observer: Observer<in T>) {
        val wrapper: ObserverWrapper<T> = ObserverWrapper<T>(observer)
        observers.add(wrapper)
        super.observeForever(wrapper)
    }

    @MainThread
    override fun removeObserver(observer: Observer<in T>) {
        val iterator = observers.iterator()
        while (iterator.hasNext()){
            val wrapper = iterator.next()
            // LiveData itself removes lifecycle-bound observers by passing the wrapper
            if(wrapper.observer == observer || wrapper == observer){
                iterator.remove()
                super.removeObserver(wrapper)
                return
            }
        }
    }



    @MainThread
    override fun setValue(@Nullable t: T?) {
        // Flags are set before the value is dispatched so every current wrapper forwards this
        // value once.
        for (observer in observers) {
            observer.newValue()
        }
        super.setValue(t)
    }

    @MainThread
    override fun postValue(value: T) {
        // Flags are set at once on the calling thread, while the value is delivered later on the
        // main thread.
        for (observer in observers) {
            observer.newValue()
        }
        super.postValue(value)
    }

    private class ObserverWrapper<T>(val observer: Observer<in T>) : Observer<T> {
        var pending = false
        /**
         * Redelivery of an unchanged value, such as after rotation, finds pending false and is
         * dropped.
         */
        override fun onChanged(value: T) {
            if (pending) {
                pending = false
                observer.onChanged(value)
            }
        }

        fun newValue() {
            pending = true
        }

    }
}

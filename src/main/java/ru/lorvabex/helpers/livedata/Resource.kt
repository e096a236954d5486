/*
 * Pairs a status with its content: data on success, a throwable on error, or an optional progress
 * and message while loading. Instances are made only through the companion factories. Each
 * instance also keeps a set of observer ids that have finished with it, so a repeated delivery of
 * the same instance can be skipped.
 */
package ru.lorvabex.helpers.livedata

class Resource<T> private constructor(val status: Status, val data: T?,
                                      val throwable: Throwable?,
                                      val progress: Int? = null,
                                      val message: String? = null) {

    companion object {

        fun <T> success(data: T?): Resource<T> {
            return Resource(Status.SUCCESS, data, null)
        }

        fun <T> error(throwable: Throwable): Resource<T> {
            return Resource(
                Status.ERROR,
                null,
                throwable
            )
        }

        fun <T> loading(progress: Int? = null, message: String? = null): Resource<T> {
            return Resource(Status.LOADING, null, null, progress, message)
        }
    }

    private val processed: MutableSet<String> = mutableSetOf()

    fun isProcessed(id: String): Boolean = processed.contains(id)

    fun processed(id: String) {
        processed.add(id)
    }

    enum class Status {
        SUCCESS,
        ERROR,
        LOADING
    }
}

/*
 * Creates a QR payment on the server or polls its status, and publishes each outcome in
 * statusPayment as a Result. start decides which request to send. Both paths post success with the
 * parsed body, or failure with the caught exception. Callers keep polling by calling
 * checkStatusPayment again with a delay.
 */
package ru.lorvabex.evotor.restaurant.qrpayment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.apis.PaymentAPI
import ru.lorvabex.helpers.retrofit.CommonHandler

class PaymentViewModel : ViewModel() {
    val statusPayment = MutableLiveData<Result<PaymentStatusResponse>>()

    val message = MutableLiveData<String>().apply { }

    /**
     * postRequest must be JSON for a PaymentRequest. If a successful response is already stored,
     * the payment exists and only its status is fetched. Otherwise the payment is created, and
     * uuidPayment goes unused.
     */
    fun start(uuidPayment: String, postRequest: String) {
        val paymentRequest: PaymentRequest = ServerAPI.GSON.fromJson(
            postRequest, object : TypeToken<PaymentRequest>() {}.type
        )

        val pmtResult = statusPayment.value?.getOrNull()
        if (pmtResult == null) postPaymentRequest(paymentRequest)
        else checkStatusPayment(uuidPayment, 0)
    }

    /**
     * Waits timeMillis before asking; 0 checks at once, while 3000 gives a three-second polling
     * step.
     */
    fun checkStatusPayment(uuidPayment: String, timeMillis: Long) {
        viewModelScope.launch {
            delay(timeMillis)
            try {
                val response = PaymentAPI.API.getStatus(uuidPayment).apply {
                    CommonHandler.throwIfError(this)
                }
                // A missing body counts as an error and reaches observers as a failure.
                val statusPayment = response.body()
                    ?: throw RuntimeException("Пустой ответ сервера")
                this@PaymentViewModel.statusPayment.postValue(Result.success(statusPayment))
            } catch (e: Exception) {
                statusPayment.postValue(Result.failure(e))
            }
        }
    }

    private fun postPaymentRequest(paymentRequest: PaymentRequest) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = PaymentAPI.API.create(paymentRequest).apply {
                    CommonHandler.throwIfError(this)
                }
                val statusPayment = response.body()
                    ?: throw RuntimeException("Пустой ответ сервера")
                this@PaymentViewModel.statusPayment.postValue(Result.success(statusPayment))
            } catch (e: Exception) {
                statusPayment.postValue(Result.failure(e))
            }
        }
    }
}

/*
 * Supplies the retry logic for RxJava retryWhen by mapping each upstream error either to a timer,
 * whose emission resubscribes the source, or to an error that ends the chain. The four listed
 * APIManager exceptions are passed on at once, and any other error is retried after the delay
 * until the count runs out.
 */
package com.dradavex.miraplace.libraries

import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.extensions.logDebug
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

class RetryWithDelay(private val maxRetries: Int,
                     private val retryDelayMillis: Int): Function<Observable<out Throwable>, Observable<Long>> {
    /**
     * The counter is never reset, so it accumulates across every stream this instance is applied
     * to.
     */
    private var retryCount: Int = 0
    override fun apply(attempts: Observable<out Throwable>): Observable<Long> {

        return  attempts.flatMap {
            it.logDebug()
            when (it) {
                is APIManager.CRSTokenException -> return@flatMap Observable.error<Long>(it)
                is APIManager.APIException -> return@flatMap Observable.error<Long>(it)
                is APIManager.LoggedInInAnotherDeviceException -> return@flatMap Observable.error<Long>(it)
                is APIManager.ForceUpdateException  -> return@flatMap Observable.error<Long>(it)
                else -> {
                    // Because of the pre-increment, maxRetries 3 allows two retries: counts 1 and
                    // 2 pass, and on count 3 the error is passed on.
                    return@flatMap (if (++retryCount < maxRetries) {

                        // When this Observable calls onNext, the original
                        // Observable will be retried (i.e. re-subscribed).
                        Observable.timer(retryDelayMillis.toLong(), TimeUnit.MILLISECONDS)

                    } else
                    // Max retries hit. Just pass the error along.
                        Observable.error<Long>(it))
                }
            }

        }

    }
}

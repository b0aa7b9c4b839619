package com.dradavex.miraplace.libraries

import android.os.Handler

/**
 * A countdown timer that displays and calls back the remaining time in a desired interval
 * @property isCountDown set if the timer is counting up or counting down
 * @property interval set the timing interval
 * @property onTick a parameter function that will be calling back in each interval as long as the countDown.
 * @property onTimesUp A parameter function that will be calling back when the count down has finished.
 */
class CountingTimer(
	val isCountDown: Boolean = true,
	var interval: Long = 1000
) {
	var initialTime: Long = 0
	var currentTime: Long = 0
	private var isCallbackStopped = false

	/**
	 * A Handler built with no arguments uses the Looper of the constructing thread, and that
	 * thread must have a Looper.
	 */
	private var handler = Handler()

	private var onTick: (Long) -> Unit = {}
	var onTimesUp: () -> Unit = {}
	private var runnable: Runnable = getRunnable()

	/**
	 * Public setup function to set variable for the class
	 * @param initialTime (millisecond) set initial time for the count down
	 * @param interval  (millisecond) set the timing interval
	 * @param onTick this function will callback on current time and will repeat in timing interval as long as the count down
	 */
	fun setup(
		initialTime: Long,
		interval: Long? = null,
		onTick: (Long) -> Unit
	): CountingTimer {
		this.initialTime = initialTime
		currentTime = initialTime
		this.onTick = onTick
		interval?.let {
			this.interval = it
		}
		return this
	}

	/**
	 * Start the timing (in interval) from initialTime to 0 (millisecond)
	 * onTick callback will be called in every (interval) millisecond.
	 * When the remaining time drops below the interval,
	 * onTimesUp callback will be called once.
	 * If the timing is not yet reached 0 and the timing is still running,
	 * all the remaining callback will be terminated.
	 * If method called again when the counting is still running,
	 * timing will restart again.
	 */
	fun start() {
		// Removes the pending run from the old handler before replacing it, so two chains never
		// tick at once. currentTime is not reset, so start after pause resumes and start after
		// stop begins from initialTime.
		handler.removeCallbacks(runnable)
		handler = Handler()
		runnable = getRunnable()
		handler.postDelayed(runnable, interval)
	}

	/**
	 * Stop the ongoing timer and reset the timer to the initial time
	 */
	fun stop() {
		handler.removeCallbacks(runnable)
		currentTime = initialTime
	}

	/**
	 * Pause the ongoing timer but will not reset the timer to the initial time
	 */
	fun pause() {
		handler.removeCallbacks(runnable)
	}

	/**
	 * Pause onTick callback in case needed
	 */
	fun pauseCallback() {
		isCallbackStopped = true
	}

	/**
	 * Resume onTick callback in case needed
	 */
	fun resumeCallback() {
		isCallbackStopped = false
	}

	private fun getRunnable(): Runnable {
		return object : Runnable {
			override fun run() {
				if (isCountDown) {
					// With initialTime 2500 and interval 1000, ticks are 1500 then 500, and
					// onTimesUp fires after the 500 tick. If initialTime is below interval,
					// nothing ever fires.
					if (currentTime >= interval) {
						currentTime -= interval
						// Only onTick is muted. Counting and onTimesUp continue.
						if (!isCallbackStopped) onTick(currentTime)
						// Posted before onTimesUp so that calling stop or start inside onTimesUp
						// cancels this pending run. Otherwise the next run sees currentTime below
						// interval and ends the chain.
						handler.postDelayed(this, interval)
						if (currentTime < interval) onTimesUp()
					}
				} else {
					// Counting up never ends on its own. Only stop or pause halts it.
					currentTime += interval
					if (!isCallbackStopped) onTick(currentTime)
					handler.postDelayed(this, interval)
				}
			}
		}
	}

	companion object {
		/**
		 * Initialize and start a counting timer
		 * @param isCountDown pass true for count down timer, false for count up timer
		 * @param initialTime initial time of the timer
		 * @param interval interval of call back of the timer
		 * @param function : trailing closure handling return parameterised value
		 * @return instance of CountingTimer
		 */
		fun initAndStart(isCountDown: Boolean, initialTime: Long, interval: Long = 1000, function: (Long) -> Unit)
			= CountingTimer(isCountDown, interval).apply {
					setup(initialTime, interval, function)
					runnable = getRunnable()
					start()
				}
	}
}

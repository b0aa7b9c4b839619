/*
 * Drives the gate-in sequence that starts when an entrance beacon is detected. It pauses beacon
 * scanning, fetches the octopus number and the member's touch-free setting, and polls the
 * touch-free and gate-entry checks until the car is seen inside. It then records the entry and
 * starts the parking SDK's indoor navigation. One shared instance lives in the companion object,
 * and each step starts the next from its success callback, so the calls always run in that order.
 * The flag hasAlreadyDetectedInGateBeacon prevents overlapping runs, and each error handler resets
 * it, which cancels every request held in compositeDisposable and resumes scanning.
 */
package com.dradavex.miraplace.fragment.member.smartparking

import com.valbevel.pcore.Valbevel
import com.valbevel.utils.enums.NSEnum
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.Preferences
import com.dradavex.miraplace.SmartParkNotification
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.extensions.DLog
import com.dradavex.miraplace.extensions.disposedBy
import com.dradavex.miraplace.extensions.isAppInForeground
import com.dradavex.miraplace.libraries.RetryWithDelay
import com.dradavex.miraplace.model.GateInResult
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

class SmartParkGIManager {

    private val context = MiraApplication.instance

    /**
     * Becomes true when a gate-in run starts. Within this class it returns to false only on
     * failure paths, so after a successful entry any later call to getOctopusNumber returns at
     * once.
     */
    private var hasAlreadyDetectedInGateBeacon = false
        set(value) {
            field = value
            // Turning the flag off cancels every pending request of the run and lets the scanner
            // look for beacons again. The property initialiser assigns the backing field without
            // calling this setter, so compositeDisposable, declared below, is not touched during
            // construction.
            if (!value) {
                compositeDisposable.clear()
                SmartParkBeaconScanner.getInstance().resumeScanning()
            }
        }

    /**
     * Holds every subscription of the current run, so that resetting the flag cancels them all
     * together.
     */
    private var compositeDisposable = CompositeDisposable()

    fun startEnteringProcess(isInnerParking: Boolean) {
        SmartParkNotification.remove()

        // In the background no API work starts here; the scanner shows a gate-in notification
        // instead.
        if (context.isAppInForeground()) {
            getOctopusNumber(isInnerParking)
        } else {
            SmartParkBeaconScanner.getInstance().let {
                it.showGateInNotification(isInnerParking)
            }
        }
    }

    /**
     * Starts the chain directly, skipping the foreground check and the notification removal; the
     * in-progress flag still applies.
     */
    fun debugStartCheckEnterActions(isInnerParking: Boolean) {
        getOctopusNumber(isInnerParking)
    }

    private fun getOctopusNumber(isInnerParking: Boolean) {
        // A second beacon detection while a run is in progress is ignored.
        if(hasAlreadyDetectedInGateBeacon) {
            return
        }
        // Scanning stays paused for the whole run; only the flag setter resumes it.
        SmartParkBeaconScanner.getInstance().pauseScanning()
        hasAlreadyDetectedInGateBeacon = true
        DLog.i("=== AfterGI", "getOctopusNumber - start")
        APIManager.getOctopusNumber(MiraApplication.instance)?.subscribe(
                onSuccess@ {
                    if (it == null) {
                        return@onSuccess
                    }
                    getTouchFreeStatus(it, isInnerParking)
                },
                onError@ {
                    DLog.w("=== AfterGI", "getOctopusNumberFailed!")
                    hasAlreadyDetectedInGateBeacon = false
                }
        )?.disposedBy(compositeDisposable)
    }

    private fun getTouchFreeStatus(octopusNumber: String, isInnerParking: Boolean) {
        DLog.i("=== AfterGI", "getTouchFreeStatus - start")
        // The member's touch-free setting is passed on and decides, in touchFreeCheckEnter,
        // whether the touch-free API is called at all.
        APIManager.getUserInfo(context)?.subscribe(
                onSuccess@ {
                    waitUntilGateEntered(octopusNumber, isInnerParking, it.isTouchFreeEnabled)
                },
                onError@ {
                    DLog.w("=== AfterGI", "getTouchFreeStatus failed!")
                    hasAlreadyDetectedInGateBeacon = false
                }
        )?.disposedBy(compositeDisposable)

    }

    private fun waitUntilGateEntered(octopusNumber: String, isInnerParking: Boolean, isTouchFreeEnabled: Boolean) {
        DLog.i("=== AfterGI", "waitUntilGateEntered - start")
        // This preference is written by handleCarEnteredTheGateResult on the previous entry, and
        // it selects how many touch-free polls come before the octopus check.
        val isParkUsingTouchFree = Preferences.getIsParkUsingTouchFree(MiraApplication.getInstance())

        if (isParkUsingTouchFree) {
            touchFreeCheckEnter(isInnerParking, isTouchFreeEnabled)
                    .flatMap {
                        // Always Check Touch Free and Octopus
                        if (it.checkEnterResponse?.hasArrived != true) {
                            // Blocks whichever thread emits the touch-free result for
                            // callingInterval (500 ms) before the gate-entry check is made.
                            Thread.sleep(callingInterval)
                            octopusCheckEnter(octopusNumber)
                        } else
                            Observable.just(it)
                    }
                    .map {
                            // Throws CarHasNotArrivedException while the car is not in yet.
                            // retryWhen then resubscribes the chain from the first touch-free
                            // check; RetryWithDelay gets 3 here and 20 in the other branch.
                            handleCarEnterTheGateChecking(it)
                    }
                    .retryWhen(RetryWithDelay(3, callingInterval.toInt()))
                    .subscribe(
                            onSuccess@ {
                                //Handle Car Arrvied Result, Save Boolean in sharedPref
                                handleCarEnteredTheGateResult(it,isInnerParking)
                            },
                            onError@ {
                                DLog.w("=== AfterGI", "getPGSParkingRecord failed...after 150 trials!")
                                hasAlreadyDetectedInGateBeacon = false
                            })
                    .disposedBy(compositeDisposable)
        } else {
            // Makes up to four touch-free checks, each after a 500 ms sleep except the first, then
            // the octopus check. With touch-free disabled every check returns an empty result, so
            // one attempt only sleeps 4 × 500 = 2000 ms before reaching getGateEntered.
            touchFreeCheckEnter(isInnerParking, isTouchFreeEnabled)
                    .flatMap {
                        if (it.checkEnterResponse?.hasArrived != true) {
                            Thread.sleep(callingInterval)
                            touchFreeCheckEnter(isInnerParking, isTouchFreeEnabled)
                        } else
                            Observable.just(it)

                    }
                    .flatMap {
                        if (it.checkEnterResponse?.hasArrived != true) {
                            Thread.sleep(callingInterval)
                            touchFreeCheckEnter(isInnerParking, isTouchFreeEnabled)
                        } else
                            Observable.just(it)

                    }
                    .flatMap {
                        if (it.checkEnterResponse?.hasArrived != true) {
                            Thread.sleep(callingInterval)
                            touchFreeCheckEnter(isInnerParking, isTouchFreeEnabled)
                        } else
                            Observable.just(it)

                    }
                    .flatMap {
                        if (it.checkEnterResponse?.hasArrived != true) {
                            Thread.sleep(callingInterval)
                            octopusCheckEnter(octopusNumber)
                        } else
                            Observable.just(it)
                    }
                    .map {
                        handleCarEnterTheGateChecking(it)
                    }
                    .retryWhen(RetryWithDelay(20, callingInterval.toInt()))
                    .subscribe(
                            onSuccess@ {
                                //Handle Car Arrvied Result, Save Boolean in sharedPref

                                handleCarEnteredTheGateResult(it,isInnerParking)
                            },
                            onError@ {
                                DLog.w("=== AfterGI", "getPGSParkingRecord failed...after 150 trials!")
                                hasAlreadyDetectedInGateBeacon = false
                            })
                    .disposedBy(compositeDisposable)
        }


    }


    private fun handleCarEnterTheGateChecking(
            result: GateInResult): GateInResult {
        result.isTouchFree

        // A touch-free result fails only when no response came back; a non-null response passes
        // even when hasArrived is false.
        if (result.isTouchFree && result.checkEnterResponse == null) {
            //Touch Free
                throw APIManager.CarHasNotArrivedException()
        }else if(!result.isTouchFree){
            // A gate-entry record counts as arrived only with an entry time and no exit time, so a
            // record that already has an exit time is rejected.
            if (result.parkingRecord == null || result.parkingRecord?.entryTime == null || result.parkingRecord?.exitTime != null) {
                // Has park record but does not entry
                //PGS
                throw APIManager.CarHasNotArrivedException()
            } else {
                //PGS
                return result
            }

        }else{
            return result
        }
    }

    private fun handleCarEnteredTheGateResult(it: GateInResult, isInnerParking: Boolean) {
        // Touch-free entry: the plate and reserve ID are stored and navigation starts at once with
        // the car size. Sizes arrive as strings, and missing or non-numeric values become 0. For
        // example, carLength "480" gives 480 and "abc" gives 0, and withCar is still called with
        // these values.
        if (it.isTouchFree && it.checkEnterResponse != null) {
            Preferences.setIsParkUsingTouchFree(context, true)
            val resp = it.checkEnterResponse
            Preferences.setLastEnteredCarPlateNumber(context, resp?.carPlate)
            Preferences.setLastEnteredReserveID(context, resp?.reserveId)
            startIndoorNavigation(
                            length =  resp?.carSize?.carLength?.toIntOrNull() ?: 0,
                            width = resp?.carSize?.carWidth?.toIntOrNull() ?: 0,
                            height = resp?.carSize?.carHeight?.toIntOrNull() ?: 0)

        } else if (!it.isTouchFree && it.parkingRecord != null) {
            // Gate-entry path: the record's id and entry time go on to doEnter. A missing id
            // throws NullResponseException from inside the success callback of
            // waitUntilGateEntered's subscription.
            Preferences.setIsParkUsingTouchFree(context, false)
            it.parkingRecord?.id?.let { id ->
                doEnter(id, isInnerParking,  it.parkingRecord?.entryTime ?: "")
            } ?: throw APIManager.NullResponseException()
        } else {
            // Neither kind of result is usable, so the run is abandoned and scanning resumes.
            hasAlreadyDetectedInGateBeacon = false
        }

    }

    private fun doEnter(epanNo: String, isInnerParking: Boolean, enterTime: String) {
        DLog.i("=== AfterGI", "enterCar - start")

        // The plate comes from the current parking reservation. A false reply from enterCar is
        // turned into an error, so only true reaches onSuccess.
        Observable.just(MiraApplication.getParkingReservation().carPlate)
        .flatMap { carPlate ->
        APIManager.enterCar(carPlate).map {
        if (!it) {
        throw (APIManager.APIException("LPR_enter Failed!"))
        }
        it
        }
        }
                .subscribe(
                        onSuccess@ {
                            MiraApplication.instance.refreshParkingReservationRecord()
                            waitUntilCheckEnterReturnsTrue(isInnerParking, epanNo,enterTime)
                        },
                        onError@ {
                            DLog.w("=== AfterGI", "${it.message ?: "doEnter Failed with unexpected reason!"}")
                            hasAlreadyDetectedInGateBeacon = false
                        }
                )
                .disposedBy(compositeDisposable)
    }

    private fun touchFreeCheckEnter(isInnerParking: Boolean, isTouchFreeEnabled: Boolean): Observable<GateInResult> {

        // With touch-free disabled no request is made. A result with isTouchFree false and no
        // response is returned, which the pollers treat as not arrived and follow with the next
        // check.
        return if (isTouchFreeEnabled) {
            (if(isInnerParking) APIManager.tellMeWhenCarHasArrivedInnerPark(MiraApplication.instance) else APIManager.tellMeWhenCarHasArrived(MiraApplication.instance))
                    .flatMap {
                        // The response is wrapped with isTouchFree true and no parking record, so
                        // handleCarEnterTheGateChecking takes its touch-free branch.
                        val gateInResult = GateInResult()
                        gateInResult.parkingRecord = null
                        gateInResult.isTouchFree = true
                        gateInResult.checkEnterResponse = it
                        Observable.just(gateInResult)

                    }
        }else {
            Observable.just(GateInResult().apply {
               parkingRecord = null
                isTouchFree = false
                checkEnterResponse = null
            })

        }

    }



    private fun octopusCheckEnter(octopusNumber: String): Observable<GateInResult> {
        // Passes the gate-entry result through unchanged.
        return APIManager.getGateEntered(octopusNumber)
                .map {
                    val gateInResult = GateInResult()
                    return@map it
                }
    }

    private fun waitUntilCheckEnterReturnsTrue(isInnerParking: Boolean, epanNo: String, enterTime:String) {
        DLog.i("=== AfterGI", "check enter until true - start")
        // The car size is not known on this path, so nulls are passed and startIndoorNavigation
        // skips withCar.
        updateEpanNo(epanNo, enterTime, null, null, null)
    }

    private fun updateEpanNo(epanNo: String, enterTime: String, length: Int?, width : Int?, height : Int?) {
        DLog.i("=== AfterGI", "update epan no - start")
        APIManager.updateEpanNo(MiraApplication.getParkingReservation().reserveId, epanNo, enterTime)
                .map {
                    // A false reply becomes an APIException, so onSuccess only ever receives true.
                    if (it) {
                    } else {
                        throw (APIManager.APIException("LPR_update_epan_No Failed!"))
                    }
                    true
                }
                .subscribe(
                        onSuccess@ {
                            if(it)
                                startIndoorNavigation(length,width,height)
                        },
                        onError@ {
                            DLog.w("=== AfterGI", "updateEpanNo fail.")
                            hasAlreadyDetectedInGateBeacon = false
                        }
                ).disposedBy(compositeDisposable)
    }






    private fun startIndoorNavigation(length: Int?, width: Int?, height: Int?){
        // The parking SDK (started for the logged-in member) guides the car inside; the car is in
        // the lot now, and a known car size goes to it first.
        if (!Valbevel.isInstance()) return
        if (length != null && width != null && height != null) Valbevel.getInstance().withCar(length, width, height)
        Valbevel.getInstance().setCarPositionState(NSEnum.InLot.getVal())
        Valbevel.getInstance().startIndoorNavigation()
    }

    companion object {
        val instance = SmartParkGIManager()
        /**
         * Milliseconds. Used for the blocking sleeps between polls and as the second argument to
         * RetryWithDelay.
         */
        val callingInterval: Long = 500
    }
}

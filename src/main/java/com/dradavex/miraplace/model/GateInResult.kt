/*
 * Groups what a gate entry produced: the touch-free flag, the parking record and the check-enter
 * reply.
 */
package com.dradavex.miraplace.model

data class GateInResult (
    var isTouchFree : Boolean = false,
    var parkingRecord : PGSParkingRecord? = null,
    var checkEnterResponse : CheckEnterResponse? = null
) {}

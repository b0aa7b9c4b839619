/*
 * Counts pending tasks through enter and leave. It runs the runnable given to notify whenever the
 * count is zero or below, checked on each leave and on the notify call itself.
 */
package com.dradavex.miraplace.fragment.member.smartparking.bill

class DispatchGroup {
    private var count = 0
    private var runnable: Runnable? = null


    @Synchronized
    fun enter() {
        count++
    }

    @Synchronized
    fun leave() {
        count--
        notifyGroup()
    }

    fun notify(r: Runnable) {
        runnable = r
        notifyGroup()
    }

    private fun notifyGroup() {
        if (count <= 0) {
            runnable?.run()
        }
    }
}

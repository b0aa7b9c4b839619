/*
 * Comparator that places the default car ahead of the other cars.
 */
package com.dradavex.miraplace.fragment.member.smartparking

import com.dradavex.miraplace.model.Car

// Orders the default car first
class SmartParkingMainFragmentSpecialSortedBy : Comparator<Car> {

    override fun compare(car1: Car?, car2: Car?): Int {
        // Negating puts false (default) before true; a null car throws.
        return compareValues(!car1!!.isDefaultCar, !car2!!.isDefaultCar)
    }

}

/*
 * Pager adapter that shows each saved car as a card with its plate, name and a default badge, and
 * highlights one car as the chosen one. The chosen plate is held in the adapter. Tapping a page
 * sets it, passes the car and its page to carClickListener, and asks for a refresh, while
 * selectCar sets it from outside. Because getItemPosition answers POSITION_NONE for every page,
 * each refresh makes the pager rebind all pages, so the highlight moves.
 */
package com.dradavex.miraplace.fragment.member.smartparking.reservation

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.dradavex.miraplace.R
import com.dradavex.miraplace.base.BasePagerAdapter
import com.dradavex.miraplace.extensions.dp
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.inflate
import com.dradavex.miraplace.extensions.setGone
import com.dradavex.miraplace.model.Car

/**
 * 所有已儲存車輛清單
 * */
class CarAdapter(context: Context, cars: List<Car>) : BasePagerAdapter<Car>(context, cars) {

    /**
     * Returned by getInitialCount. Nothing in this class assigns it, so it stays 0.
     */
    private var initialCount: Int = 0

    /** Called with the car and its page when a page is tapped. */
    var carClickListener: ((Car, Int) -> Unit)? = null

    /** The plate of the car shown as chosen; before any choice the default car is. */
    private var selectedCarPlate: String? = null

    fun selectCar(carPlate: String) {
        selectedCarPlate = carPlate
        notifyDataSetChanged()
    }

    override fun getInitialCount():Int{
        return initialCount
    }

    override fun inflateView(viewType: Int, container: ViewGroup, listPosition: Int): View {
        val inflatedView: View = context.inflate(R.layout.item_saved_car, container, false)
        // The padding is applied to every inflated page, insetting the card 20dp on the sides and
        // 6dp top and bottom.
        inflatedView.setPadding(20.dp(),6.dp(),20.dp(),6.dp())
        return inflatedView
    }

    override fun bindView(convertView: View, listPosition: Int, viewType: Int) {

        val sortedList = itemList

        val car = sortedList!![listPosition]
        val cvCar = convertView.findViewById<CardView>(R.id.cv_saved_car)
        val tvCarDefault = convertView.findViewById<TextView>(R.id.tv_saved_car_default)
        val tvCarPlate = convertView.findViewById<TextView>(R.id.tv_saved_car_number)
        val tvCarName  = convertView.findViewById<TextView>(R.id.tv_saved_car_name)
        tvCarDefault.text = context.getLanguageString("my_car_vault_default_car")

        // Example: with no choice made, the car whose isDefaultCar is true is drawn active. After
        // plate "A1" is chosen, only the car with plate "A1" is active, even if another car is the
        // default.
        cvCar.setBackgroundResource(when(selectedCarPlate?.let { it == car.carPlate } ?: car.isDefaultCar){
            true -> R.drawable.car_plate_background_active
            false -> R.drawable.car_plate_background_inactive   })

        // The default badge follows isDefaultCar alone, not the current choice.
        when(car.isDefaultCar){
            true -> tvCarDefault.setGone(false)
            false -> tvCarDefault.setGone(true)
        }
        tvCarPlate.text = car.carPlate
        tvCarName.text = car.carName
        convertView.setOnClickListener {
            // The choice is stored before the listener runs, so the listener already sees the new
            // selection. The refresh afterwards redraws the highlight on every page.
            selectedCarPlate = car.carPlate
            carClickListener?.invoke(car, listPosition)
            notifyDataSetChanged()
        }
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}

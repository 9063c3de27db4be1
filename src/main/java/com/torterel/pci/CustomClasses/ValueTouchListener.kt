/*
 * Shows a short toast with the risk label and whole-number value of a tapped pie slice. The label
 * depends only on the slice index and on whether highVl is above zero.
 */
package com.torterel.pci.CustomClasses

import android.content.Context
import android.widget.Toast

import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener
import lecho.lib.hellocharts.model.SliceValue

class ValueTouchListener(private var act: Context, private val highVl: Float, private val mediumVl: Float, private val lowVl: Float) : PieChartOnValueSelectListener {
    override fun onValueSelected(arcIndex: Int, slice: SliceValue) {
        // With highVl above zero, slice 0 is labelled High Risk. For example, tapping slice 0 with
        // value 7.9 shows "High Risk: 7", because toInt truncates.
        if(highVl > 0){
            when(arcIndex){
                0 -> { Toast.makeText(act, "High Risk: ${slice.value.toInt()}", Toast.LENGTH_SHORT).show() }
                else -> {Toast.makeText(act, "Medium Risk: ${slice.value.toInt()}", Toast.LENGTH_SHORT).show()}
            }
        }else{
            Toast.makeText(act, "Medium Risk: ${slice.value.toInt()}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onValueDeselected() {

    }
}

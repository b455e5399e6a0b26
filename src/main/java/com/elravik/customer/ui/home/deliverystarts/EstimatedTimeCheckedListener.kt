/*
 * Makes four checkboxes act as a single choice for a cancel reason. When the estimated-time box
 * toggles, the other three are cleared, and a check also writes the long-estimate text into the
 * shared reason holder.
 */
package com.elravik.customer.ui.home.deliverystarts

import android.widget.CheckBox
import android.widget.CompoundButton
import kotlin.jvm.internal.Ref

class EstimatedTimeCheckedListener(
    private val checkboxDriverLate: CheckBox,
    private val checkboxE_TimeLong: CheckBox,
    private val checkboxOther: CheckBox,
    private val checkboxChangePlan: CheckBox,
    private val cancelReason: Ref.ObjectRef<String?>
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(
        compoundButton: CompoundButton,
        isChecked: Boolean
    ) {
        checkboxDriverLate.isChecked = false
        checkboxOther.isChecked = false
        checkboxChangePlan.isChecked = false
        // On uncheck the previous reason stays in the holder. On check this box is set again after
        // the three clears.
        if (isChecked) {
            checkboxE_TimeLong.isChecked = true
            cancelReason.element = "Estimated Time is long"
        }
    }
}

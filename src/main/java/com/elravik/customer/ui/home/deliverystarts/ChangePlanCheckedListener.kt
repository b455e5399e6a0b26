/*
 * Makes four checkboxes act as a single choice for a cancel reason. When the change-plan box
 * toggles, the other three are cleared, and a check also stores the change-plan text in the shared
 * reason holder.
 */
package com.elravik.customer.ui.home.deliverystarts

import android.widget.CheckBox
import android.widget.CompoundButton
import kotlin.jvm.internal.Ref

class ChangePlanCheckedListener(
    private val checkboxChangePlan: CheckBox,
    private val checkboxDriverLate: CheckBox,
    private val checkboxOther: CheckBox,
    private val checkboxE_TimeLong: CheckBox,
    private val cancelReason: Ref.ObjectRef<String?>
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(
        compoundButton: CompoundButton,
        isChecked: Boolean
    ) {
        checkboxDriverLate.isChecked = false
        checkboxOther.isChecked = false
        checkboxE_TimeLong.isChecked = false
        // When the box is unchecked, the holder keeps whatever reason it held before. The box is
        // checked again after the clears above, so it stays selected.
        if (isChecked) {
            checkboxChangePlan.isChecked = true
            cancelReason.element = "I change the plan"
        }
    }
}

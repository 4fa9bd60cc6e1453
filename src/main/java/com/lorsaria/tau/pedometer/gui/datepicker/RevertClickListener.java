/*
 * Puts the editor's fields back to the dialog's stepValues, which still hold the loaded day until
 * OK saves, and closes the popup.
 */
package com.lorsaria.tau.pedometer.gui.datepicker;

import android.view.View;
import android.widget.PopupWindow;

class RevertClickListener implements View.OnClickListener{
    final EditDayDialog dialog;
    final PopupWindow popup;

    RevertClickListener(EditDayDialog dialog, PopupWindow popup) {
        this.dialog = dialog;
        this.popup = popup;
    }

    @Override
    public void onClick(View view) {
        dialog.fillStepValues(dialog.stepValues);
        popup.dismiss();
    }
}

/*
 * Reads the edited fields into the dialog's stepValues, saves them for the chosen date with
 * saveDayData, and then closes the picker dialog.
 */
package com.lorsaria.tau.pedometer.gui.datepicker;

import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener {
    final EditDayDialog dialog;

    OkClickListener(EditDayDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.stepValues = dialog.readStepValues(dialog.scrollView);
        dialog.saveDayData(dialog.selectedDate);
        dialog.dismiss();
    }
}

/*
 * Negative button handler of the day editor. It dismisses the EditDayDialog it holds and ignores
 * the DialogInterface and button index it is given.
 */
package com.lorsaria.tau.pedometer.gui.datepicker;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
    final EditDayDialog dialog;

    NegativeClickListener(EditDayDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Cancel: the edits are dropped and nothing is saved.
        dialog.dismiss();
    }
}

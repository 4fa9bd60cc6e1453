/*
 * Clear item of the day editor's popup. It fills the editor's fields with zeros through
 * fillStepValues and closes the popup it was given.
 */
package com.lorsaria.tau.pedometer.gui.datepicker;

import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;

class ClearClickListener implements View.OnClickListener{
    final EditDayDialog dialog;
    final PopupWindow popup;

    ClearClickListener(EditDayDialog dialog, PopupWindow popup) {
        this.dialog = dialog;
        this.popup = popup;
    }

    @Override
    public void onClick(View view) {
        // Only the fields are cleared; stepValues keeps the loaded values for Revert.
        ArrayList zeros = new ArrayList();
        // One zero for each of the 24 hours.
        for (int i = 0; i < 24; i++) {
            zeros.add(Integer.valueOf(0));
        }
        dialog.fillStepValues(zeros);
        popup.dismiss();
    }
}

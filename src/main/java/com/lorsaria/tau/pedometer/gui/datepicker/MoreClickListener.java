/*
 * Click handler of the day editor's more button; it passes the clicked view to
 * EditDayDialog.showPopupMenu and keeps no other state.
 */
package com.lorsaria.tau.pedometer.gui.datepicker;

import android.view.View;

class MoreClickListener implements View.OnClickListener{
    final EditDayDialog dialog;

    MoreClickListener(EditDayDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The popup with Revert and Clear drops down from the title's more button.
        dialog.showPopupMenu(view);
    }
}

package quarivik.jeeoplus.services.shopping;

import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;

/**
 * Called when the details description dialog box is shown
 */
public interface OnDetailsDescriptionDialogShown {
    /**
     * Called when the details description dialog box is shown
     */
    void onDetailsDescriptionDialogShown(JeeOPlusAlertDialog dialog);
}

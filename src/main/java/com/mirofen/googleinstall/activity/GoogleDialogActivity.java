package com.mirofen.googleinstall.activity;

/**
 * Base of the screens shown as a dialog (UpdateActivity, FeedBackActivity); the dialog look comes
 * from DialogActivityTheme in the manifest.
 */
public class GoogleDialogActivity extends BaseActivity {

    /**
     * Whether a tap outside the dialog closes the screen.
     */
    public void setCanFinishOnTouchOutside(boolean canFinish) {
        // With false, taps outside the dialog window are ignored instead of finishing the
        // activity.
        setFinishOnTouchOutside(canFinish);
    }
}

/*
 * Finishes the wrapped activity from either dialog callback, so confirming a dialog and backing
 * out of it both close the activity; which button was pressed is not checked.
 */
package com.priravel.truedroid.qrcode.decoding;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the activity when its dialog is confirmed or cancelled.
 */
public final class FinishListener implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {

    private final Activity mActivityToFinish;

    public FinishListener(Activity activityToFinish) {
        mActivityToFinish = activityToFinish;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mActivityToFinish.finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mActivityToFinish.finish();
    }
}

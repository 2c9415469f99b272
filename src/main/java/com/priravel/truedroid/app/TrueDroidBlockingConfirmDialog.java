/*
 * Lets a background thread ask the user to confirm a request from an IP address and wait for the
 * answer. confirm brings the main activity forward when the app is not in the foreground, then
 * starts a dialog activity on the UI thread with the address in the "ip" extra. It then blocks
 * until setResult supplies a boolean through a one-slot queue. Initialize must run first; until
 * then getInstance returns null.
 */
package com.priravel.truedroid.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class TrueDroidBlockingConfirmDialog {
    private static TrueDroidBlockingConfirmDialog instance = null;
    private Activity context;
    /**
     * Capacity one: a second setResult before confirm takes the first answer makes add throw
     * IllegalStateException.
     */
    BlockingQueue<Boolean> blockingQueue;

    public static TrueDroidBlockingConfirmDialog getInstance() {
        return instance;
    }

    public static void Initialize(Activity context) {
        instance = new TrueDroidBlockingConfirmDialog(context);
    }

    private TrueDroidBlockingConfirmDialog(Activity context) {
        this.context = context;
        blockingQueue = new ArrayBlockingQueue<Boolean>(1);
    }

    public void setResult(boolean ret) {
        blockingQueue.add(ret);
    }

    public boolean confirm(final String ip) {
        // An answer left from an interrupted confirm is not this request's answer.
        blockingQueue.clear();

        if (!isForeground(context)) {
            Intent intent = new Intent(context, TrueDroidMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent dialog_intent = new Intent();
                dialog_intent.putExtra("ip", ip);
                dialog_intent.setClass(context, DialogActivity.class);
                dialog_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dialog_intent);
            }
        });

        try {
            // Blocks the calling thread with no timeout until setResult is called.
            return blockingQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag and falls through, so an interrupted wait counts as a
            // refusal.
            Thread.currentThread().interrupt();
        }

        return false;
    }

    /**
     * Scans the running processes for the one named after this package; the result is true only if
     * that process has foreground importance, and false when no process matches.
     */
    public static boolean isForeground(Context context) {
        boolean isForeground = false;

        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if(appProcess.processName.equals(context.getPackageName())) {

                if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    isForeground = true;

                break;
            }

        }
        return isForeground;
    }
}

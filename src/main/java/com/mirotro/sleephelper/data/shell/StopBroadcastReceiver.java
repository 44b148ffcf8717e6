/*
 * Handles the STOP_BROADCAST action by telling ShellProcessRegistry to stop all its processes and
 * then release, the same effect as pressing stop. Other actions are ignored.
 */
package com.mirotro.sleephelper.data.shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.compose.runtime.internal.StabilityInferred;

import common.ShellProcessRegistry;
import kotlin.jvm.internal.Intrinsics;

/** 收到停止广播后停止并清理当前任务，相当于按"停止"。 */
@StabilityInferred(parameters = 0)
public final class StopBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The getClass calls reject a null context or intent with NullPointerException.
        context.getClass();
        intent.getClass();
        if (!Intrinsics.areEqual(intent.getAction(), "com.mirotro.sleephelper.action.STOP_BROADCAST")) {
            return;
        }

        ShellProcessRegistry.stopAll();
        ShellProcessRegistry.release();
    }
}

/*
 * Gives the current wall-clock time and passes TIME_SET broadcasts to a single listener. Setting a
 * listener registers the receiver if needed, and setting null unregisters it, so the receiver is
 * registered only while a listener exists.
 */
package com.alvatia.alvatia.alarm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alvatia.alvatia.BroadcastReceiverProxy;

import java.util.Date;

public class SystemTimeSource implements TimeSource {

    private Context context;

    private static final IntentFilter timeSetFilter = new IntentFilter();

    static {
        timeSetFilter.addAction("android.intent.action.TIME_SET");
    }

    private TimeChangeListener listener;

    public SystemTimeSource(Context context) {
        this.context = context;
    }

    @Override
    public Date now() {
        return new Date();
    }

    @Override
    public void setTimeChangeListener(final TimeChangeListener listener) {
        this.listener = listener;

        if (this.listener != null) {
            if (!timeSetReceiver.isRegistered()) {
                timeSetReceiver.register(context, timeSetFilter);
            }
        } else {
            if (timeSetReceiver.isRegistered()) {
                timeSetReceiver.unregister(context);
            }
        }
    }

    private BroadcastReceiverProxy timeSetReceiver = new BroadcastReceiverProxy() {

        @Override
        public void handleReceive(Context context, Intent intent) {
            // Sends the time read when the broadcast is handled, not a time carried by the intent.
            listener.onTimeChanged(now());
        }
    };
}

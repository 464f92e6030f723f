/*
 * Listens to one sensor session to learn whether a connection can be made, and reports the result
 * to a ProbeListener on the UI thread. The session counts as a success only if onReady arrives and
 * onFinished then brings no exception. If the result arrives while the owner is paused, it is kept
 * in state and delivered by the next resume(). After cancel(), results are dropped until reset(),
 * so reset() must run before each new session starts.
 */
package com.alvatia.alvatia.ui.wizard;

import android.app.Activity;

import com.alvatia.framework.codec.Logger;
import com.alvatia.sensor.Range;
import com.alvatia.sensor.Sensor;
import com.alvatia.sensor.SensorException;

class ConnectionProbe implements Sensor.Listener {

    private enum ProbeState {
        UNDEFINED,
        CONNECTION_SUCCESS,
        CONNECTION_ERROR
    }

    private ProbeListener listener;
    private boolean cancelled;
    private boolean resumed;
    /**
     * Volatile because reset() and resume() write it from the owner's thread while posted results
     * also write it. UNDEFINED means there is no result waiting to be delivered.
     */
    private volatile ProbeState state;
    /**
     * Set only by onReady, so a session that finishes without becoming ready counts as a failure.
     */
    private boolean connected;
    /**
     * Used only to post the outcome onto the UI thread.
     */
    private Activity activity;

    public interface ProbeListener {
        void onProbeSucceeded();

        void onProbeFailed();
    }

    public ConnectionProbe(ProbeListener listener, Activity activity) {
        this.listener = listener;
        this.state = ProbeState.UNDEFINED;
        this.activity = activity;
    }

    public void resume() {
        resumed = true;
        if (state != ProbeState.UNDEFINED) {
            if (state == ProbeState.CONNECTION_SUCCESS) {
                listener.onProbeSucceeded();
            } else {
                listener.onProbeFailed();
            }
            // Delivered once; a later resume has nothing to deliver.
            state = ProbeState.UNDEFINED;
        }
    }

    public void pause() {
        resumed = false;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Clears the previous attempt, including a cancel, so that results of the next session are
     * delivered.
     */
    public void reset() {
        cancelled = false;
        connected = false;
        state = ProbeState.UNDEFINED;
    }

    @Override
    public void onReady(Sensor sensor) {
        connected = true;
        // Readiness is all the probe needs, so the session is stopped at once. Its end then
        // arrives through onFinished.
        sensor.stop();
    }

    @Override
    public void onData(Sensor sensor, byte[] data, String serialNumber, int durability) {
    }

    @Override
    public void onText(Sensor sensor, String text, int durability) {
    }

    @Override
    public void onFinished(Sensor sensor, Range range, final SensorException exception) {
        // Results after cancel() are dropped, before anything is posted and again when the posted
        // result runs.
        if (!cancelled) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (cancelled) {
                        return;
                    }
                    // Both checks are needed. For example, onFinished with a null exception but no
                    // earlier onReady still takes the error branch.
                    if (connected && exception == null) {
                        state = ProbeState.CONNECTION_SUCCESS;
                        if (resumed) {
                            listener.onProbeSucceeded();
                            state = ProbeState.UNDEFINED;
                        }
                    } else {
                        state = ProbeState.CONNECTION_ERROR;
                        if (resumed) {
                            listener.onProbeFailed();
                            state = ProbeState.UNDEFINED;
                            if (exception != null) {
                                // The error is logged only when the failure is delivered at once.
                                // A failure held for resume() is reported without this log.
                                Logger.error("Probing SensorSession ended with error", exception);
                            }
                        }
                    }
                }
            });
        }
    }
}

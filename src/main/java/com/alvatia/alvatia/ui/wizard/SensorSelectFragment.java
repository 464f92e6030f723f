/*
 * Runs the sensor selection page. While Bluetooth is on it scans, lists each sensor the sensor
 * manager announces, and lets the user pick one and try a connection. Sensor announcements come in
 * as local broadcasts and fill the adapter. System Bluetooth state broadcasts stop scanning or
 * restart it. A ConnectionProbe attached to the connected sensor reports the outcome. On success
 * the sensor is saved as last used and the activity finishes with result 2. On failure or cancel,
 * scanning resumes. The flags discovering and connecting keep a scan and a connect attempt from
 * overlapping across lifecycle calls.
 */
package com.alvatia.alvatia.ui.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragment;
import com.alvatia.framework.codec.Logger;
import com.alvatia.sensor.Sensor;
import com.alvatia.sensor.SensorException;
import com.alvatia.sensor.SensorIdentifier;
import com.alvatia.sensor.SensorManager;

public class SensorSelectFragment extends BaseFragment implements ConnectionProbe.ProbeListener,
        ConnectDialog.ConnectDialogListener {

    /**
     * Chooses which action the error dialog's retry button repeats. NONE offers only the quit
     * button.
     */
    private enum FailureType {
        RETRY_DISCOVERY,
        RETRY_CONNECT,
        NONE
    }

    private AlertDialog errorDialog;
    private Dialog connectDialog;
    private ConnectionProbe probe;
    private SensorListAdapter adapter;
    /**
     * True only after a scan started by this fragment succeeds. It keeps startDiscovery from
     * starting a second scan.
     */
    private boolean discovering = false;
    /**
     * True from connectSensor until the probe reports, the user cancels, connecting fails, or
     * onStop runs. While it is set, onResume does not start a scan.
     */
    private boolean connecting = false;
    private ListView deviceList;
    private Button connectButton;
    private SensorIdentifier selectedSensor;

    /**
     * Registered from onAttach to onDetach, so it also receives Bluetooth changes while the
     * fragment is paused.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    // When Bluetooth goes off during a scan, the scan is stopped and the user is
                    // asked to turn Bluetooth on again.
                    if (discovering) {
                        stopDiscovery();
                        enableBluetooth();
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    // Scanning restarts only on a resumed page; onResume starts it later
                    // otherwise. The toast is shown in either case.
                    if (isResumed()) {
                        startDiscovery();
                    }
                    Toast.makeText(getActivity(), R.string.bluetooth_anabled, Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
    };

    /**
     * Registered only between onResume and onPause. Each broadcast names one sensor as a string.
     */
    private final BroadcastReceiver sensorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SensorIdentifier sensor;
            String identifier = intent.getExtras().getString("com.alvatia.sensor.sensormanager.extra.SENSOR");

            // Broadcasts without an identifier, or with one that cannot be parsed, are ignored.
            if (identifier != null) {
                try {
                    sensor = SensorIdentifier.parse(identifier);
                    adapter.addSensor(sensor);

                } catch (SensorIdentifier.SensorIdentifierParseException e) {
                }
            }
        }
    };

    public static SensorSelectFragment newInstance() {
        return new SensorSelectFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One probe for the fragment's lifetime, reused for every connect attempt. connectSensor
        // resets it each time.
        probe = new ConnectionProbe(this, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_alvatia, container, false);
    }

    private void initDeviceList(View view) {
        deviceList = (ListView) view.findViewById(R.id.available_devices);
        // A new, empty adapter is built on every onStart, so the sensors found earlier disappear
        // after the page stops and starts again.
        adapter = new SensorListAdapter();
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The chosen sensor is stored here for connectSensor and for onProbeSucceeded. The
                // connect button appears only once something is selected.
                selectedSensor = (SensorIdentifier) adapter.getItem(position);
                connectButton.setVisibility(View.VISIBLE);
                adapter.setSelectedSensor(selectedSensor);

            }
        });
    }

    private void initConnectButton(View view) {
        connectButton = (Button) view.findViewById(R.id.connect);
        connectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With Bluetooth off, a tap only asks to enable it. The STATE_ON broadcast then
                // restarts scanning, and the user must tap again to connect.
                if (SensorManager.getInstance().isBluetoothEnabled()) {
                    connectSensor();
                } else {
                    SensorManager.getInstance().enableBluetooth();
                }
            }
        });
    }

    private void showDiscoveryProgress(View view) {
        view.findViewById(R.id.discovery_progress).setVisibility(View.VISIBLE);
    }

    private void hideDiscoveryProgress(View view) {
        view.findViewById(R.id.discovery_progress).setVisibility(View.GONE);
    }

    private void hideProcessInfo(View view) {
        view.findViewById(R.id.proccess_info).setVisibility(View.INVISIBLE);
    }

    private void showProcessInfo(View view) {
        view.findViewById(R.id.proccess_info).setVisibility(View.VISIBLE);
    }

    /**
     * The status text and button label are reset on every call. Only the scan itself is guarded by
     * discovering, so a call during a running scan just refreshes the display.
     */
    private void startDiscovery() {
        showLookingStatus();
        connectButton.setText(R.string.connect);
        if (!discovering) {
            SensorManager manager = SensorManager.getInstance();
            try {
                manager.startScan();
                discovering = true;

            } catch (SensorException e) {
                showFatalError(FailureType.RETRY_DISCOVERY);
                Logger.error("Fatal exception while discovering available sensors:" + e.getMessage());
            }
        }

    }

    private void stopDiscovery() {
        SensorManager.getInstance().stopScan();
        discovering = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getActivity().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt with the current activity on each start. getView() is available because onStart
        // follows onCreateView.
        connectDialog = new ConnectDialog(getActivity(), this);

        initConnectButton(getView());
        initDeviceList(getView());
        showDiscoveryProgress(getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Delivers any probe result that arrived while the page was paused.
        probe.resume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sensorReceiver,
                new IntentFilter("com.alvatia.sensor.sensormanager.action.ACTION_SENSOR_AVAILABLE"));
        // There are three outcomes. If Bluetooth is on, a scan starts unless a connection is in
        // progress. If it is off but supported, enabling is requested and the STATE_ON broadcast
        // starts the scan. Otherwise the error dialog offers only quit.
        if (SensorManager.getInstance().isBluetoothEnabled()) {
            if (!connecting) {
                startDiscovery();
            }
        } else {
            if (SensorManager.getInstance().isBluetoothSupported()) {
                enableBluetooth();
            } else {
                // Device does probably not support bluetooth
                showFatalError(FailureType.NONE);
            }
        }

    }

    private void showLookingStatus() {
        getView().findViewById(R.id.proccess_info).setVisibility(View.VISIBLE);
        showDiscoveryProgress(getView());
        ((TextView) getView().findViewById(R.id.proccess_info)).setText(R.string.measurement_status_looking);
    }

    @Override
    public void onPause() {
        super.onPause();
        probe.pause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sensorReceiver);
        // The error dialog is not shown again on resume. onResume decides afresh what to show.
        dismissFatalError();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopDiscovery();
        // Cancelling means a session result arriving after the stop is dropped. Clearing
        // connecting lets the next onResume scan again.
        probe.cancel();
        connecting = false;
        connectDialog.dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(bluetoothReceiver);
    }

    @Override
    public void onProbeSucceeded() {
        connecting = false;

        // The sensor is saved before finishing, and the caller receives result code 2.
        AppServices.getUserSettings().setLastUsedSensor(selectedSensor);
        connectDialog.dismiss();
        Toast.makeText(getActivity(), R.string.connection_succeced, Toast.LENGTH_LONG).show();
        getActivity().setResult(2);
        getActivity().finish();
    }

    @Override
    public void onProbeFailed() {
        connecting = false;
        Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_LONG).show();
        // connectSensor cleared discovering, so this starts a new scan and does not only refresh
        // the status.
        startDiscovery();
        connectButton.setText(R.string.connect);
        connectDialog.dismiss();

        showProcessInfo(getView());
        showDiscoveryProgress(getView());
    }

    /**
     * Closes any error dialog already open first, so at most one is shown. Retry repeats the
     * chosen action only if Bluetooth is on; otherwise it just closes. Quit finishes the activity
     * with result 1.
     */
    private void showFatalError(final FailureType type) {
        dismissFatalError();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fatal_error_dialog_title);
        if (type != FailureType.NONE) {
            builder.setMessage(R.string.fatal_error_dialog_message);
            builder.setPositiveButton(R.string.fatal_error_dialog_retry, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (type) {
                    case RETRY_DISCOVERY:
                        if (SensorManager.getInstance().isBluetoothEnabled()) {
                            startDiscovery();
                        }
                        break;
                    case RETRY_CONNECT:
                        if (SensorManager.getInstance().isBluetoothEnabled()) {
                            connectSensor();
                        }
                        break;
                    default:
                        break;
                    }
                    dialog.dismiss();
                }
            });
        } else {
            builder.setMessage(R.string.fatal_error_bluetooth_diabled);
        }

        builder.setNegativeButton(R.string.fatal_error_dialog_quit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissFatalError();
                getActivity().setResult(1);
                getActivity().finish();
            }
        });

        errorDialog = builder.show();
    }

    private void dismissFatalError() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    private void enableBluetooth() {
        // A false return is treated as if the device has no Bluetooth, and only quit is offered.
        if (!SensorManager.getInstance().enableBluetooth()) {
            // Device does probably not support bluetooth
            showFatalError(FailureType.NONE);
            Logger.error("Fatal error bluetooth cannot be turned on");
        }
    }

    /**
     * Shows the connect dialog, connects to the selected sensor and starts a probe session. The
     * listener is set and the probe reset before start(), so the first callbacks reach a probe no
     * longer holding an earlier cancel or result. discovering is cleared so that a later
     * startDiscovery issues a new scan.
     */
    private void connectSensor() {
        hideDiscoveryProgress(getView());
        hideProcessInfo(getView());
        connecting = true;
        connectDialog.show();
        connectButton.setText(R.string.connecting);

        try {
            Sensor sensor = SensorManager.getInstance().connect(selectedSensor);
            sensor.setListener(probe);
            probe.reset();
            sensor.start();
            discovering = false;

        } catch (SensorException e) {
            // The attempt is over: onResume may scan again, and the connect dialog closes.
            connecting = false;
            connectDialog.dismiss();
            showFatalError(FailureType.RETRY_CONNECT);
            connectButton.setText(R.string.connect);
            Logger.error("Fatal exception while probing the connection:" + e.getMessage());
        }

    }

    /**
     * Called when the user presses back in the connect dialog. Cancelling the probe drops the
     * result of the session still running, and scanning resumes.
     */
    @Override
    public void onCancelled() {
        probe.cancel();
        connecting = false;
        Logger.error("Connection probe was cancelled");
        startDiscovery();
    }

}

/*
 * Entry activity that gets an activity-scoped BleViewModel and passes it, with itself, to showApp
 * to build the interface.
 */
package com.pelnelio.bgxempty;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import co.uk.pellaren.smartconfig.ble.BleViewModel;
import co.uk.pellaren.smartconfig.ui.SmartConfigAppKt;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewModelProvider returns the same instance across configuration changes such as
        // rotation, so BLE state survives recreation.
        BleViewModel vm = new ViewModelProvider(this).get(BleViewModel.class);
        SmartConfigAppKt.showApp(this, vm);
    }
}

/*
 * Capacitor host activity that registers MBTilesPlugin and lets web content draw under the system
 * bars.
 */
package com.garvetor.geocrop;

import android.os.Bundle;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which creates the bridge with the plugins registered
        // so far.
        registerPlugin(MBTilesPlugin.class);
        super.onCreate(savedInstanceState);

        // Enable full-screen edge-to-edge — content draws behind system bars
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }
}

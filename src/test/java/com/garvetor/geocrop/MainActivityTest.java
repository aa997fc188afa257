/*
 * Starts MainActivity through AppRun and checks that the bridge registered MBTilesPlugin and hosts
 * its page in a Capacitor WebView.
 */
package com.garvetor.geocrop;

import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;
import com.getcapacitor.CapacitorWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithMBTilesPlugin() {
        Bridge bridge = new AppRun().start().getBridge();
        // getPlugin returns a handle; getInstance gives the plugin object itself.
        assertTrue(bridge.getPlugin("MBTilesPlugin").getInstance() instanceof MBTilesPlugin);
        assertTrue(bridge.getWebView() instanceof CapacitorWebView);
    }
}

/*
 * Boots the Capacitor bridge activity, then starts the local room server once the bridge exists.
 */
package com.jaldalin.iptv;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TypeServer.start(this);
    }
}

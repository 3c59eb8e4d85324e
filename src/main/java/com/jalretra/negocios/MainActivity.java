/*
 * Capacitor host activity and target of the notification links; CitunaPush is registered before
 * super.onCreate so the bridge includes it.
 */
package com.jalretra.negocios;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CitunaPushPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

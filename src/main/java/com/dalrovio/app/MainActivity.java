/*
 * Registers the SGF file and haptics plugins before super.onCreate, which sets up the Capacitor
 * bridge that uses them.
 */
package com.dalrovio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(SgfFilesPlugin.class);
    registerPlugin(NativeHapticsPlugin.class);
    super.onCreate(savedInstanceState);
  }
}

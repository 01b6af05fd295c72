/*
 * Gives the Capacitor web layer a short haptic tap: impact performs a haptic feedback on the
 * bridge's WebView and resolves the call.
 */
package com.dalrovio.app;

import android.view.HapticFeedbackConstants;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeHaptics")
public class NativeHapticsPlugin extends Plugin {
  @PluginMethod
  public void impact(PluginCall call) {
    getBridge().getWebView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    call.resolve();
  }
}

/*
 * Starts MainActivity with no intent and checks, through its Capacitor bridge, that both plugins
 * are registered, that the launch theme resolves by name, and that a NativeHaptics impact call
 * reaches the WebView as haptic feedback.
 */
package com.dalrovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.HapticFeedbackConstants;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeTestCase {
  @Test
  public void startRunsTheBridgeWithBothPlugins() {
    MainActivity activity = start(null);
    Bridge bridge = activity.getBridge();
    assertNotNull(bridge);
    assertNotNull(bridge.getPlugin("SgfFiles"));
    assertNotNull(bridge.getPlugin("NativeHaptics"));
    // Turning the id back into its full name checks that the style exists in the app package under
    // exactly this name.
    assertEquals("com.dalrovio.app:style/AppTheme.NoActionBarLaunch",
      activity.getResources().getResourceName(R.style.AppTheme_NoActionBarLaunch));
  }

  @Test
  public void impactPerformsHapticFeedbackOnTheWebView() throws Exception {
    MainActivity activity = start(null);
    // The answer is the parsed fromNative message, and success true means the plugin resolved the
    // call rather than rejecting it.
    JSONObject answer = call("NativeHaptics", "impact", "{}");
    assertEquals(true, answer.getBoolean("success"));
    // Robolectric's shadow records the constant passed to performHapticFeedback, so this checks
    // the exact feedback kind.
    assertEquals(HapticFeedbackConstants.VIRTUAL_KEY,
      shadowOf(activity.getBridge().getWebView()).lastHapticFeedbackPerformed());
  }
}

/*
 * Test helper: starts MainActivity under Robolectric and calls plugins the way Capacitor's
 * native-bridge.js does, with a JSON message to the WebView's "androidBridge" interface. Answers
 * are read back from the script that the bridge evaluates on the WebView.
 */
package com.dalrovio.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestCase {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  protected ActivityController<MainActivity> controller;
  /** The picker that the last call started, if any. */
  protected Intent picker;
  private int callbackId = 0;

  @Before
  public void setUpHost() {
    Robolectric.setupContentProvider(Documents.class, "documents");
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  protected MainActivity start(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    return controller.get();
  }

  protected File file(String name, String text) throws Exception {
    File file = new File(folder.newFolder(), name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /** Another app's document, as a picker or a sending app hands it on. */
  protected Uri document(String name, String text) throws Exception {
    return Documents.add(file(name, text));
  }

  protected JSONObject call(String pluginId, String methodName, String options) throws Exception {
    WebView webView = controller.get().getBridge().getWebView();
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage(new JSONObject().put("type", "message").put("callbackId", String.valueOf(++callbackId))
      .put("pluginId", pluginId).put("methodName", methodName).put("options", new JSONObject(options)).toString());
    return answer();
  }

  /** Answers the picker that the last call started. */
  protected JSONObject respond(int resultCode, Intent data) throws Exception {
    shadowOf(controller.get()).receiveResult(picker, resultCode, data);
    return answer();
  }

  /** Waits for Capacitor's plugin thread and the main looper, then reads the last answer. */
  protected JSONObject answer() throws Exception {
    Bridge bridge = controller.get().getBridge();
    CountDownLatch latch = new CountDownLatch(1);
    bridge.execute(latch::countDown);
    assertTrue(latch.await(10, SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
    if (started != null) picker = started.intent;
    String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    String prefix = "window.Capacitor.fromNative(";
    if (script == null || !script.startsWith(prefix)) return null;
    return new JSONObject(script.substring(prefix.length(), script.length() - 1));
  }
}

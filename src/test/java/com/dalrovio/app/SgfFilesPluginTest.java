/*
 * Drives the SgfFiles plugin through the bridge as the web layer would. Each test starts
 * MainActivity and sends a call, then inspects the picker intent that call started, answers it
 * with respond, and reads the resolved data or error. Documents come from the Documents provider,
 * so the names and types are the ones it serves. The tests cover single and multiple picks, size
 * and count caps, saving over a chosen file, the launch intent, URIs inside the app's own storage,
 * and files handed to an app that is already running.
 */
package com.dalrovio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class SgfFilesPluginTest extends BridgeTestCase {
  private static final String GAME = "(;GM[1]SZ[19];B[pd])";

  /**
   * Builds a picker result the way a multi-select picker returns it, as ClipData items in the
   * given order. At least one URI is needed, or uris[0] throws.
   */
  private static Intent picked(Uri... uris) {
    ClipData clip = ClipData.newRawUri(null, uris[0]);
    for (int index = 1; index < uris.length; index++) clip.addItem(new ClipData.Item(uris[index]));
    Intent data = new Intent();
    data.setClipData(clip);
    return data;
  }

  @Test
  public void pickTextFileReadsThePickedDocument() throws Exception {
    start(null);
    call("SgfFiles", "pickTextFile", "{}");
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertArrayEquals(new String[] {"application/x-go-sgf", "application/vnd.smartgame-format"},
      picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    // The document starts with a byte order mark, and the text check below expects GAME without
    // it, so the plugin must drop a leading U+FEFF.
    JSONObject file = respond(Activity.RESULT_OK, new Intent().setData(document("game.sgf", "\uFEFF" + GAME)))
      .getJSONObject("data");
    assertEquals(true, file.getBoolean("present"));
    assertEquals("game.sgf", file.getString("name"));
    // This type comes from Documents.getType, not from the file name.
    assertEquals("application/vnd.smartgame-format", file.getString("mimeType"));
    assertEquals(GAME, file.getString("text"));

    call("SgfFiles", "pickTextFile", "{}");
    // A cancelled pick still resolves, with present false as its only key.
    assertEquals("{\"present\":false}", respond(Activity.RESULT_CANCELED, null).getJSONObject("data").toString());
  }

  @Test
  public void pickTextFilesReadsEachPickedDocumentInOrder() throws Exception {
    start(null);
    call("SgfFiles", "pickTextFiles", "{}");
    assertEquals(true, picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    JSONArray files = respond(Activity.RESULT_OK, picked(document("a.sgf", "(;B[aa])"), document("b.sgf", GAME)))
      .getJSONObject("data").getJSONArray("files");
    assertEquals(2, files.length());
    assertEquals("a.sgf", files.getJSONObject(0).getString("name"));
    assertEquals(GAME, files.getJSONObject(1).getString("text"));

    call("SgfFiles", "pickTextFiles", "{}");
    // A cancelled multiple pick resolves with an empty files array instead of an error.
    assertEquals(0, respond(Activity.RESULT_CANCELED, null).getJSONObject("data").getJSONArray("files").length());
  }

  @Test
  public void readsOverTheCapsAreRejected() throws Exception {
    start(null);
    // Each C[x] is 4 bytes, so 6*1024*256 repeats make 6 MiB, plus two parentheses.
    String sixMegabytes = "(" + "C[x]".repeat(6 * 1024 * 256) + ")";
    call("SgfFiles", "pickTextFile", "{}");
    // Twice that is about 12 MiB in one file, over the 8 MB single-file cap seen in the last test,
    // and the call is rejected with SGF_READ_FAILED.
    JSONObject answer = respond(Activity.RESULT_OK, new Intent().setData(document("big.sgf", sixMegabytes + sixMegabytes)));
    assertEquals("SGF_READ_FAILED", answer.getJSONObject("error").getString("code"));

    Uri six = document("six.sgf", sixMegabytes);
    call("SgfFiles", "pickTextFiles", "{}");
    // The same 6 MiB document is picked twice. Each copy passes the single-file cap, but together
    // they exceed the 10 MB batch total.
    answer = respond(Activity.RESULT_OK, picked(six, six));
    assertEquals("The selected SGFs are larger than 10 MB in total", answer.getJSONObject("error").getString("message"));

    // Twenty-one copies of one small URI, one more than the limit, so the repeated URI counts once
    // per item.
    Uri[] many = new Uri[21];
    Arrays.fill(many, document("small.sgf", GAME));
    call("SgfFiles", "pickTextFiles", "{}");
    answer = respond(Activity.RESULT_OK, picked(many)).getJSONObject("error");
    assertEquals("SGF_BATCH_READ_FAILED", answer.getString("code"));
    assertEquals("Select at most 20 SGF files", answer.getString("message"));
  }

  @Test
  public void saveTextFileWritesTheChosenDocumentTruncatingIt() throws Exception {
    start(null);
    call("SgfFiles", "saveTextFile", "{\"filename\":\"review.sgf\",\"mimeType\":\"application/vnd.smartgame-format\",\"text\":\"(;B[aa])\"}");
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("application/vnd.smartgame-format", picker.getType());
    assertEquals("review.sgf", picker.getStringExtra(Intent.EXTRA_TITLE));
    // The target already holds more text than will be written, so the exact comparison below shows
    // the old tail is cut off rather than left after the new bytes.
    File target = file("review.sgf", GAME + GAME);
    JSONObject answer = respond(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    assertEquals(true, answer.getJSONObject("data").getBoolean("saved"));
    assertEquals("(;B[aa])", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

    // With no filename or mimeType given, cancelling still resolves, with saved false.
    call("SgfFiles", "saveTextFile", "{\"text\":\"(;W[bb])\"}");
    assertEquals(false, respond(Activity.RESULT_CANCELED, null).getJSONObject("data").getBoolean("saved"));
  }

  @Test
  public void getLaunchFileGivesTheLaunchDocumentOnce() throws Exception {
    start(new Intent(Intent.ACTION_VIEW, document("launch.sgf", GAME)));
    JSONObject file = call("SgfFiles", "getLaunchFile", "{}").getJSONObject("data");
    assertEquals("launch.sgf", file.getString("name"));
    assertEquals(GAME, file.getString("text"));
    // A second call after the launch file was read reports present false, so it is handed out
    // once.
    assertEquals(false, call("SgfFiles", "getLaunchFile", "{}").getJSONObject("data").getBoolean("present"));
  }

  @Test
  public void appPrivateUrisAreRefused() throws Exception {
    // A URI under the app's own file provider authority is refused with present false, even though
    // it names an .sgf file.
    start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.dalrovio.app.fileprovider/pictures/a.sgf")));
    assertEquals(false, call("SgfFiles", "getLaunchFile", "{}").getJSONObject("data").getBoolean("present"));

    // The path leaves files and comes back in through a .. segment, checking that a file inside
    // the data directory is refused even when written this way.
    File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "files/../files/own.sgf");
    start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(own)));
    assertEquals(false, call("SgfFiles", "getLaunchFile", "{}").getJSONObject("data").getBoolean("present"));
  }

  @Test
  public void fileHandedToTheRunningAppReachesLaterSgfFileOpenListeners() throws Exception {
    start(null);
    Intent send = new Intent(Intent.ACTION_SEND).setType("application/x-go-sgf")
      .putExtra(Intent.EXTRA_STREAM, document("shared.sgf", GAME));
    // newIntent hands the share to the already running activity before any listener exists.
    controller.newIntent(send);
    // Adding the listener makes the bridge send the file that arrived earlier, and that message is
    // the last answer read back.
    JSONObject file = call("SgfFiles", "addListener", "{\"eventName\":\"sgfFileOpen\"}").getJSONObject("data");
    assertEquals("shared.sgf", file.getString("name"));
    assertEquals(GAME, file.getString("text"));

    // 9*1024*256 repeats of 4 bytes make 9 MiB, over the 8 MB cap. It arrives as data with present
    // false and an error text, not as a rejected call.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, document("big.sgf", "(" + "C[x]".repeat(9 * 1024 * 256) + ")")));
    file = call("SgfFiles", "addListener", "{\"eventName\":\"sgfFileOpen\"}").getJSONObject("data");
    assertEquals(false, file.getBoolean("present"));
    assertEquals("The SGF is larger than 8 MB", file.getString("error"));
  }
}

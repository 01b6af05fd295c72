/*
 * Exposes SGF file access to the Capacitor web layer: it opens, multi-opens and saves documents
 * through the system picker, and picks up files handed to the app by other apps. Picker methods
 * start an activity and finish in the matching @ActivityCallback, whose name string must match the
 * callback method. All reads go through readFile, which caps size, decodes UTF-8 and builds the
 * {present, name, mimeType, text} object. Incoming VIEW/SEND intents are filtered by
 * getSupportedFileUri. A launch intent is served once through getLaunchFile, and later intents are
 * pushed as "sgfFileOpen" events, a failed read as {present:false, error}.
 */
package com.dalrovio.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "SgfFiles")
public class SgfFilesPlugin extends Plugin {
  private static final String SGF_MIME = "application/x-go-sgf";
  /**
   * Per-file cap of 8,388,608 bytes, enforced while streaming in readFile.
   */
  private static final int MAX_FILE_BYTES = 8 * 1024 * 1024;
  /**
   * Batch cap, counted over the UTF-8 re-encoding of each decoded text rather than the raw file
   * bytes.
   */
  private static final int MAX_BATCH_BYTES = 10 * 1024 * 1024;
  private static final int MAX_BATCH_FILES = 20;
  /**
   * Per plugin instance, so only the first getLaunchFile call can report the launching intent's
   * file; later calls get present:false.
   */
  private boolean launchFileConsumed = false;

  @PluginMethod
  public void pickTextFile(PluginCall call) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    // The broad type is set and then narrowed by EXTRA_MIME_TYPES, so the picker offers only these
    // two SGF types.
    intent.setType("*/*");
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {SGF_MIME, "application/vnd.smartgame-format"});
    startActivityForResult(call, intent, "pickTextFileResult");
  }

  @ActivityCallback
  private void pickTextFileResult(PluginCall call, ActivityResult result) {
    // A null call means the saved call could not be recovered, so there is nothing to answer.
    if (call == null) return;
    Intent data = result.getData();
    Uri uri = data == null ? null : data.getData();
    if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
      call.resolve(emptyResult());
      return;
    }
    resolveFile(call, uri);
  }

  @PluginMethod
  public void pickTextFiles(PluginCall call) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {SGF_MIME, "application/vnd.smartgame-format"});
    startActivityForResult(call, intent, "pickTextFilesResult");
  }

  @ActivityCallback
  private void pickTextFilesResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    Intent data = result.getData();
    if (result.getResultCode() != Activity.RESULT_OK || data == null) {
      JSObject value = new JSObject();
      value.put("files", new JSArray());
      call.resolve(value);
      return;
    }
    try {
      JSArray files = new JSArray();
      ClipData clipData = data.getClipData();
      // Multi-select results arrive in ClipData; a single pick may come only through getData. For
      // example, three chosen files give 3, and no ClipData with no data gives 0.
      int count = clipData == null ? (data.getData() == null ? 0 : 1) : clipData.getItemCount();
      // Checked before any file is opened, so an oversized selection reads nothing.
      if (count > MAX_BATCH_FILES) throw new IOException("Select at most 20 SGF files");
      int totalBytes = 0;
      for (int index = 0; index < count; index++) {
        Uri uri = clipData == null ? data.getData() : clipData.getItemAt(index).getUri();
        // Items without a URI are skipped but still count toward the 20-file limit.
        if (uri == null) continue;
        JSObject value = readFile(uri);
        totalBytes += value.getString("text", "").getBytes(StandardCharsets.UTF_8).length;
        // Two 6 MB files reach 12 MB after the second read and fail the whole batch; files read so
        // far are discarded.
        if (totalBytes > MAX_BATCH_BYTES) throw new IOException("The selected SGFs are larger than 10 MB in total");
        files.put(value);
      }
      JSObject response = new JSObject();
      response.put("files", files);
      call.resolve(response);
    } catch (IOException exception) {
      // Any single failure, including one file over 8 MB, rejects the entire batch.
      call.reject(exception.getMessage(), "SGF_BATCH_READ_FAILED", exception);
    }
  }

  @PluginMethod
  public void saveTextFile(PluginCall call) {
    String filename = call.getString("filename", "human-shape.sgf");
    String mimeType = call.getString("mimeType", SGF_MIME);
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    // The chosen MIME type becomes the type of the created document.
    intent.setType(mimeType);
    intent.putExtra(Intent.EXTRA_TITLE, filename);
    startActivityForResult(call, intent, "saveTextFileResult");
  }

  @ActivityCallback
  private void saveTextFileResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    Intent data = result.getData();
    Uri uri = data == null ? null : data.getData();
    if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
      JSObject response = new JSObject();
      response.put("saved", false);
      call.resolve(response);
      return;
    }
    // The text comes from the original call's options, which stay available after the picker
    // returns.
    String text = call.getString("text", "");
    // Mode "wt" truncates, so saving shorter text over an existing document leaves none of the old
    // tail.
    try (OutputStream stream = getContext().getContentResolver().openOutputStream(uri, "wt")) {
      if (stream == null) throw new IOException("Android could not open the selected document");
      stream.write(text.getBytes(StandardCharsets.UTF_8));
      stream.flush();
      JSObject response = new JSObject();
      response.put("saved", true);
      call.resolve(response);
    } catch (IOException exception) {
      call.reject("Could not save the SGF", "SGF_SAVE_FAILED", exception);
    }
  }

  @PluginMethod
  public void getLaunchFile(PluginCall call) {
    if (launchFileConsumed) {
      call.resolve(emptyResult());
      return;
    }
    launchFileConsumed = true;
    // This is the intent that originally started the activity.
    Uri uri = getSupportedFileUri(getActivity().getIntent());
    if (uri == null) {
      call.resolve(emptyResult());
      return;
    }
    resolveFile(call, uri);
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    // Handles files sent while the app is already running. Retaining the event lets listeners
    // registered later still receive it; a read failure arrives as present:false with its error.
    Uri uri = getSupportedFileUri(intent);
    if (uri == null) return;
    try {
      notifyListeners("sgfFileOpen", readFile(uri), true);
    } catch (IOException exception) {
      JSObject value = emptyResult();
      value.put("error", exception.getMessage());
      notifyListeners("sgfFileOpen", value, true);
    }
  }

  /**
   * VIEW carries the URI as data, while SEND carries it in EXTRA_STREAM; API 33 and later use the
   * typed getter.
   */
  private Uri getSupportedFileUri(Intent intent) {
    if (intent == null) return null;
    String action = intent.getAction();
    Uri uri = intent.getData();
    if (Intent.ACTION_SEND.equals(action)) {
      uri = Build.VERSION.SDK_INT >= 33
        ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
        : intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }
    if (
      (!Intent.ACTION_VIEW.equals(action) && !Intent.ACTION_SEND.equals(action))
      || uri == null
      || uri.getScheme() == null
    ) return null;
    String scheme = uri.getScheme();
    if (!"content".equals(scheme) && !"file".equals(scheme)) return null;
    // Rejects URIs pointing at this app's own storage, so other apps cannot get it to read its
    // private files.
    return isAppPrivateUri(uri) ? null : uri;
  }

  /**
   * A content URI counts as private when its authority resolves to a provider in this package, and
   * a missing authority counts as private. A file URI is canonicalized, which resolves ".." and
   * symlinks, and is then compared with the data directories. Any path that cannot be
   * canonicalized is treated as private.
   */
  private boolean isAppPrivateUri(Uri uri) {
    if ("content".equals(uri.getScheme())) {
      String authority = uri.getAuthority();
      if (authority == null) return true;
      ProviderInfo provider = getContext().getPackageManager().resolveContentProvider(authority, 0);
      return provider != null && getContext().getPackageName().equals(provider.packageName);
    }
    String path = uri.getPath();
    if (path == null) return true;
    try {
      String filePath = new File(path).getCanonicalPath();
      ApplicationInfo info = getContext().getApplicationInfo();
      if (isInsideDirectory(filePath, info.dataDir)) return true;
      return Build.VERSION.SDK_INT >= 24 && isInsideDirectory(filePath, info.deviceProtectedDataDir);
    } catch (IOException exception) {
      return true;
    }
  }

  private boolean isInsideDirectory(String path, String directory) throws IOException {
    if (directory == null || directory.isEmpty()) return false;
    String base = new File(directory).getCanonicalPath();
    // Adding the separator keeps base "/data/user/0/app" from matching "/data/user/0/app2/x".
    return path.equals(base) || path.startsWith(base + File.separator);
  }

  private void resolveFile(PluginCall call, Uri uri) {
    try {
      call.resolve(readFile(uri));
    } catch (IOException exception) {
      // The read error's own message is replaced by a fixed one; the exception is still attached.
      call.reject("Could not read the SGF", "SGF_READ_FAILED", exception);
    }
  }

  private JSObject readFile(Uri uri) throws IOException {
    ContentResolver resolver = getContext().getContentResolver();
    String mimeType = resolver.getType(uri);
    String name = queryDisplayName(resolver, uri);
    try (InputStream stream = resolver.openInputStream(uri)) {
      if (stream == null) throw new IOException("Android could not open the selected document");
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      // Reads in 16 KiB chunks and checks the running total before buffering, so the buffer never
      // grows past the cap.
      byte[] chunk = new byte[16384];
      int totalBytes = 0;
      for (int count; (count = stream.read(chunk)) != -1; ) {
        totalBytes += count;
        if (totalBytes > MAX_FILE_BYTES) throw new IOException("The SGF is larger than 8 MB");
        buffer.write(chunk, 0, count);
      }
      // Decodes as UTF-8, so files in other encodings may come out garbled.
      String text = buffer.toString(StandardCharsets.UTF_8.name());
      // Drops a leading byte-order mark so the text begins with the SGF content itself.
      if (!text.isEmpty() && text.charAt(0) == '\uFEFF') text = text.substring(1);
      JSObject value = new JSObject();
      value.put("present", true);
      // A null or empty display name falls back to "game.sgf".
      value.put("name", name == null || name.isEmpty() ? "game.sgf" : name);
      value.put("mimeType", mimeType == null || mimeType.isEmpty() ? SGF_MIME : mimeType);
      value.put("text", text);
      return value;
    }
  }

  private String queryDisplayName(ContentResolver resolver, Uri uri) {
    // File URIs have no provider to query, so the last path segment stands in as the name.
    if (!"content".equals(uri.getScheme())) return uri.getLastPathSegment();
    try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor == null || !cursor.moveToFirst()) return uri.getLastPathSegment();
      int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
      // Can return null when the provider stores no name; readFile then falls back to its default.
      return column >= 0 ? cursor.getString(column) : uri.getLastPathSegment();
    } catch (RuntimeException exception) {
      // A failed provider query falls back to the last path segment instead of failing the read.
      return uri.getLastPathSegment();
    }
  }

  /**
   * Means "no file" for a cancelled single pick or for no launch file.
   */
  private JSObject emptyResult() {
    JSObject value = new JSObject();
    value.put("present", false);
    return value;
  }
}

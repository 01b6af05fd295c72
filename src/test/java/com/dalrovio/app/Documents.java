/*
 * Test helper: another app's document provider, at content://documents/<id>. It serves files of
 * the test's own under a display name, the file's name, and an SGF type.
 */
package com.dalrovio.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class Documents extends ContentProvider {
  /**
   * One static list shared by every provider instance. Nothing shown removes entries, so each
   * URI's id stays the index of its file.
   */
  private static final List<File> files = new ArrayList<>();

  static Uri add(File file) {
    files.add(file);
    return Uri.parse("content://documents/" + (files.size() - 1));
  }

  /**
   * Parses the last path segment back into an index. A non-numeric segment throws
   * NumberFormatException, and an unknown index throws IndexOutOfBoundsException.
   */
  private static File file(Uri uri) {
    return files.get(Integer.parseInt(uri.getLastPathSegment()));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
    // Projection, selection and order are ignored. The cursor always has the single DISPLAY_NAME
    // column and one row.
    MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
    cursor.addRow(new Object[] {file(uri).getName()});
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    // Every URI gets the same type, and the picker test expects this value back as mimeType.
    return "application/vnd.smartgame-format";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The requested mode is ignored, and the descriptor is always opened read-only.
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /**
   * Insert returns no URI, and delete and update report zero rows.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] arguments) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    return 0;
  }
}

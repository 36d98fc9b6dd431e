/*
 * Serves one downloaded update package, files/updates/update.apk, read-only through a content URI.
 * Every access goes through file(uri), which accepts only the path /update.apk on the authority
 * formed from the package name plus ".updates". openFile hands out a read-only descriptor, query
 * reports the display name and size, and insert, delete and update all throw.
 */
package cn.dormenix.supermoke;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
  /**
   * Throws FileNotFoundException when there is no context, the path or authority differs, or the
   * file is not a regular file yet.
   */
  private File file(Uri uri) throws FileNotFoundException {
    // Only the downloaded update APK under this provider's own authority is served.
    if (getContext() == null || !"/update.apk".equals(uri.getPath())
        || !(getContext().getPackageName() + ".updates").equals(uri.getAuthority()))
      throw new FileNotFoundException("Unknown update file");
    File file = new File(getContext().getFilesDir(), "updates/update.apk");
    if (!file.isFile()) throw new FileNotFoundException("Update not downloaded");
    return file;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    // Only the exact mode "r" is accepted; "w", "rw" and others are refused.
    if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /**
   * Returns the APK MIME type for any URI without checking it.
   */
  @Override public String getType(Uri uri) {
    return "application/vnd.android.package-archive";
  }

  /**
   * A null projection defaults to display name and size; other requested columns stay null, and an
   * unresolvable URI yields an empty cursor instead of an exception.
   */
  @Override public Cursor query(Uri uri, String[] projection, String selection,
      String[] arguments, String order) {
    if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME,
      OpenableColumns.SIZE };
    MatrixCursor cursor = new MatrixCursor(projection);
    try {
      File file = file(uri);
      Object[] row = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
          row[i] = "super-moke-update.apk";
        if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
      }
      cursor.addRow(row);
    } catch (FileNotFoundException ignored) {}
    return cursor;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override public int delete(Uri uri, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }

  @Override public int update(Uri uri, ContentValues values, String selection,
      String[] arguments) {
    throw new UnsupportedOperationException();
  }

  /**
   * Nothing to set up; the file is looked up on each request.
   */
  @Override public boolean onCreate() { return true; }
}

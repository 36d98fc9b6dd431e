/*
 * Robolectric tests of the content provider that serves the update APK, exercised only through
 * ContentResolver. A helper writes a small byte array to files/updates/update.apk. The tests
 * expect reads, OpenableColumns metadata and the APK MIME type to match that file. They expect
 * writes, inserts, other paths and a missing file to be refused.
 */
package cn.dormenix.supermoke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update APK as an installer reads it through the manifest's provider. */
@RunWith(RobolectricTestRunner.class)
public class UpdateApkProviderTest {
  /**
   * Only this exact path is served; other.apk under the same authority is refused.
   */
  private static final Uri APK = Uri.parse("content://cn.dormenix.supermoke.updates/update.apk");
  private final Context context = RuntimeEnvironment.getApplication();
  private final ContentResolver resolver = context.getContentResolver();

  private byte[] download() throws Exception {
    File file = new File(context.getFilesDir(), "updates/update.apk");
    file.getParentFile().mkdirs();
    // The tests compare only these bytes and their length, 7, so SIZE must read 7.
    byte[] bytes = { 'P', 'K', 3, 4, 42, 0, 7 };
    Files.write(file.toPath(), bytes);
    return bytes;
  }

  @Test public void servesTheDownloadedApk() throws Exception {
    byte[] bytes = download();
    try (InputStream in = resolver.openInputStream(APK)) {
      assertArrayEquals(bytes, in.readAllBytes());
    }
    try (Cursor cursor = resolver.query(APK, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals("super-moke-update.apk",
          cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    }
    assertEquals("application/vnd.android.package-archive", resolver.getType(APK));
  }

  @Test public void refusesWritesOtherPathsAndMissingFiles() throws Exception {
    // Before the file exists, a query gives an empty cursor rather than an error.
    try (Cursor cursor = resolver.query(APK, null, null, null, null)) {
      assertEquals(0, cursor.getCount());
    }
    assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(APK));
    download();
    // The provider is read-only even when the file exists: opening for write throws
    // FileNotFoundException.
    assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(APK));
    assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(
        Uri.parse("content://cn.dormenix.supermoke.updates/other.apk")));
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.insert(APK, new ContentValues()));
  }
}

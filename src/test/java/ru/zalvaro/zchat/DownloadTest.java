/*
 * Feeds WebView downloads through the activity's DownloadListener and checks the DownloadManager
 * requests it makes. Names come from a "name" query parameter or a Content-Disposition filename*,
 * with "file.bin" when there is neither, and MIME types from the extension or the trimmed given
 * type. A completed apk download opens the installer through the app's file provider.
 */
package ru.zalvaro.zchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Test
    public void webViewDownloadsGoToDownloadManagerAndUpdateOpensInstaller() {
        // Host part: a device's public Downloads folder lies in its external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The external storage root is set first, so the activity's download requests can target
        // the public Downloads folder.
        MainActivity a = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        ShadowDownloadManager dm = shadowOf(a.getSystemService(DownloadManager.class));
        android.webkit.DownloadListener listener =
                shadowOf(a.getBridge().getWebView()).getDownloadListener();

        // The name comes from the query parameter, and the test expects the ".JPG" extension to
        // give image/jpeg despite its case and the generic octet-stream type.
        listener.onDownloadStart("https://chat.example/f/1?name=photo.JPG", "UA",
                null, "application/octet-stream", 10);
        // The percent-encoded UTF-8 filename* is decoded, so %20 becomes a space.
        listener.onDownloadStart("https://chat.example/f/2", "UA",
                "attachment; filename*=UTF-8''my%20file.pdf", null, 10);
        // With no name anywhere the title is "file.bin", and the spaces around the given MIME type
        // are trimmed.
        listener.onDownloadStart("https://chat.example/f/3", "UA", null, " text/csv ", 10);
        assertEquals("photo.JPG", shadowOf(dm.getRequest(0)).getTitle().toString());
        assertEquals("image/jpeg", shadowOf(dm.getRequest(0)).getMimeType().toString());
        assertEquals("my file.pdf", shadowOf(dm.getRequest(1)).getTitle().toString());
        assertEquals("file.bin", shadowOf(dm.getRequest(2)).getTitle().toString());
        assertEquals("text/csv", shadowOf(dm.getRequest(2)).getMimeType().toString());

        // An ".apk" URL gets the package-archive MIME type, here with an upper-case host.
        listener.onDownloadStart("https://APP-UPDATES.example/zchat.apk", "UA", null, null, 10);
        assertEquals("application/vnd.android.package-archive",
                shadowOf(dm.getRequest(3)).getMimeType().toString());
        // Drains earlier activity starts, so the checks below see only what the completion
        // broadcasts cause.
        while (shadowOf(a).getNextStartedActivity() != null) { }
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(a.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 2L));
        // Idling the main looper delivers the broadcast before the check.
        shadowOf(a.getMainLooper()).idle();
        // Completing download 2 starts nothing; completing 3, which the test expects to be the
        // apk, opens the installer.
        assertNull(shadowOf(a).getNextStartedActivity());
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(a.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 3L));
        shadowOf(a.getMainLooper()).idle();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer receives a content URI from the app's file provider, with the apk's path
        // and the package-archive type.
        assertEquals("ru.zalvaro.zchat.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/zchat.apk"));
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}

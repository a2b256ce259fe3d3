/*
 * Checks that content shared into the app reaches the page. A share intent triggers a
 * 'zchat-share' event to the page. The page then pulls the share as JSON with takePendingShare and
 * reads each file in base64 chunks by its id.
 */
package ru.zalvaro.zchat;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Polls every 10 ms while the bridge's reply contains "busy", then parses the first other
     * reply.
     */
    private static JSONObject take(MainActivity.NativeBridge b) throws Exception {
        String s;
        while ((s = b.takePendingShare()).contains("busy")) Thread.sleep(10);
        return new JSONObject(s);
    }

    @Test
    public void sharedTextAndFilesReachPageInChunks() throws Exception {
        MainActivity a = Host.launch(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  hello ")).get();
        MainActivity.NativeBridge b = Host.bridge(a);
        assertTrue(Host.lastJs(a).contains("'zchat-share'"));
        // The text extra "  hello " arrives trimmed to "hello".
        assertEquals("hello", take(b).getString("text"));

        File src = new File(a.getFilesDir(), "report.txt");
        Files.write(src.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        a.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(src)));
        // A 10-byte file shared through onNewIntent becomes one item with its name, the intent's
        // MIME type, size 10 and an id.
        JSONObject item = take(b).getJSONArray("items").getJSONObject(0);
        assertEquals("report.txt", item.getString("name"));
        assertEquals("text/plain", item.getString("mime"));
        assertEquals(10, item.getLong("size"));
        String id = item.getString("id");
        // The chunk at offset 3 with length 4 is the base64 of bytes 3 to 6, "3456".
        assertEquals("3456", new String(Base64.decode(b.readSharedChunk(id, 3, 4), 0), StandardCharsets.UTF_8));
        // An offset equal to the size (10) yields an empty string.
        assertEquals("", b.readSharedChunk(id, 10, 4));
        // An id that climbs out with ".." segments yields an empty string.
        assertEquals("", b.readSharedChunk("shared/../../files/report.txt", 0, 4));
        b.discardSharedFile(id);
        assertEquals("", b.readSharedChunk(id, 0, 4));
        // Discarding makes the id unreadable but leaves the source file in place.
        assertTrue(src.exists());
    }
}

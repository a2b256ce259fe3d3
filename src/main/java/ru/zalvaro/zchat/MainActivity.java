/*
 * Hosts the web app inside a Capacitor bridge activity and gives the page a JavaScript interface
 * for native features: the push token, incoming-call notifications and ringtones, call audio mode
 * and output route, share-to-app intake and file downloads. Native events go back to the page as
 * window CustomEvents injected with evaluateJavascript on the UI thread, and only while an
 * activity with a WebView exists. A static instance reference lets the call and messaging helpers
 * reach the current activity. Static pending-answer fields keep an Answer tap alive until the page
 * consumes it. Call audio works as a small state machine: enterCallAudioInternal sets
 * communication mode and starts a two-second route poll plus a noisy-output receiver, and
 * exitCallAudioInternal undoes all of it, including from onDestroy. Shared files are copied off
 * the UI thread into a cache subfolder, and the page reads them back in base64 chunks by relative
 * id.
 */
package ru.zalvaro.zchat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Главная активити: мост JS ↔ нативный слой (FCM-токен, уведомления о звонках, рингтон,
 * аудио-маршрут звонка, приём файлов через «Поделиться», загрузки).
 */
public class MainActivity extends BridgeActivity {
    /**
     * Intent action that handleCallIntent treats as an answer; together with ACTION_SHOW it also
     * puts the window into lock-screen call mode.
     */
    public static final String ACTION_ANSWER = "ru.zalvaro.zchat.ANSWER_CALL";
    /**
     * Intent action that only enables the lock-screen call window; it does not arm an answer.
     */
    public static final String ACTION_SHOW = "ru.zalvaro.zchat.SHOW_CALL";

    // При старте по fullscreen-интенту WebView может не успеть поймать zchat-answer-call,
    // поэтому держим pending-флаг здесь; фронт забирает его через consumePendingAnswer().
    private static volatile long pendingAnswerUntil = 0;
    /**
     * Zero means the caller is unknown, and consumePendingAnswerFor then accepts the answer for
     * any call.
     */
    private static volatile int pendingAnswerFrom = 0; // caller id из ACTION_ANSWER

    /**
     * Name of the preferences file that holds the push token, the ringtone choice and the one-time
     * hint flags.
     */
    private static final String PREFS = "zchat";
    /**
     * Last created activity; onDestroy clears it only while it still points to that activity.
     * Static helpers copy it into a local once, so a clear between their checks cannot null it.
     */
    private static MainActivity instance;
    private static final int REQ_PERMS = 4700;
    /**
     * Request code that routes the system ringtone picker result to onActivityResult.
     */
    private static final int REQ_RINGTONE = 4702;
    // id задачи DownloadManager со скачиванием APK — по DOWNLOAD_COMPLETE открываем установщик.
    private static long apkDownloadId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // bridge доступен только после super.onCreate() — здесь подключаем мост и загрузчик скачиваний
        if (bridge != null && bridge.getWebView() != null) {
            // The page sees the NativeBridge methods as window.ZChatNative; only methods annotated
            // with JavascriptInterface are callable from script.
            bridge.getWebView().addJavascriptInterface(new NativeBridge(this), "ZChatNative");
            setupDownloadListener(bridge.getWebView());
        }
        // «Назад» сначала идёт по истории WebView, а в корне только сворачивает задачу.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (bridge != null && bridge.getWebView() != null && bridge.getWebView().canGoBack()) {
                    bridge.getWebView().goBack();
                } else {
                    // moveTaskToBack keeps the activity alive instead of finishing it, so the
                    // static instance and any running call audio stay in place.
                    moveTaskToBack(true);
                }
            }
        });
        // Runs on every creation: a call action turns on show-when-locked and screen-on, and any
        // other intent turns them off.
        applyWindowFlagsFor(getIntent());
        CallMessagingService.ensureChannels(this);
        ZChatConnectionService.ensureRegistered(this);
        // Asks only when a listed permission is missing; the hint chain below starts without
        // waiting for the permission dialog's result.
        requestNeededPermissions();
        // цепочка онбординг-подсказок (батарея → автозапуск → полный экран), по очереди
        runOnboardingChain();
        // armNativeAnswer stops the ringing at once, but the page may not be loaded yet, so the
        // answer also waits in the pending fields for consumePendingAnswer.
        handleCallIntent(getIntent());
        // «Поделиться с ZChat» — чистим остатки прошлых раздач и забираем intent,
        // который запустил активность.
        cleanSharedCache();
        handleShareIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // onNewIntent does not clear the shared cache, so files from an earlier undelivered share
        // stay readable next to the new ones.
        super.onNewIntent(intent);
        // BridgeActivity's onCreate hands the launch intent here before instance is set; onCreate
        // handles that one itself, after cleaning the shared cache.
        if (instance != this) return;
        applyWindowFlagsFor(intent);
        handleCallIntent(intent);
        handleShareIntent(intent);
    }

    /** Переключает окно активити в режим звонка (поверх экрана блокировки) и обратно. */
    @android.annotation.SuppressLint({"NewApi", "MissingPermission"})
    private void applyWindowFlagsFor(Intent intent) {
        // A null intent counts as a non-call launch and turns the lock-screen behaviour off.
        String action = intent != null ? intent.getAction() : null;
        boolean isCall = ACTION_ANSWER.equals(action) || ACTION_SHOW.equals(action);
        // API 27 added the activity methods and older releases use the matching window flags. Both
        // branches switch the behaviour off for non-call intents, so a normal reopen does not stay
        // above the keyguard.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(isCall);
            setTurnScreenOn(isCall);
        } else if (isCall) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the ringtone picker result is handled; a cancel or missing data leaves the current
        // ringtone as it is.
        if (requestCode != REQ_RINGTONE) return;
        if (resultCode != android.app.Activity.RESULT_OK || data == null) return;
        Uri uri;
        // Any failure reading the picked URI is treated as no selection.
        try { uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI); }
        catch (Exception e) { uri = null; }
        if (uri == null) return;
        // Fallback display title, used when the Ringtone object gives no title.
        String title = "Из телефона";
        try {
            android.media.Ringtone r = RingtoneManager.getRingtone(this, uri);
            if (r != null) {
                String t = r.getTitle(this);
                if (t != null && !t.isEmpty()) title = t;
                r.stop();
            }
        } catch (Exception ignored) {}

        try {
            // Persisting the read grant keeps a content URI playable after the picker's temporary
            // grant ends. Non-content URIs skip this step, and a provider that refuses persistable
            // grants throws, which is ignored.
            if ("content".equals(uri.getScheme())) {
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (Exception ignored) {}

        // Mode "system" marks a picked URI, unlike "default" and "builtin:" values set by
        // setRingtoneMode; the title is stored so the page can show it.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("ring_mode", "system")
                .putString("ring_uri", uri.toString())
                .putString("ring_title", title)
                .apply();
        // Order: the channel takes the new sound, the page is told to reread the preference, then
        // a test ring plays the chosen tone.
        CallMessagingService.applyRingtoneToChannel(this);
        dispatchRingtoneChanged();
        CallMessagingService.startTestRingtone(this);
    }

    /** ACTION_ANSWER из уведомления: запоминаем ответ, JS заберёт pending при инициализации. */
    private void handleCallIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_ANSWER.equals(action)) {
            // Устаревший intent (старше 15 сек) — не ответ на актуальный входящий.
            long ts = intent.getLongExtra("ts", 0);
            long now = System.currentTimeMillis();
            // A missing ts extra reads as 0 and is rejected too. Example: a ts 10 000 ms before
            // now passes, while one 16 000 ms before is dropped.
            if (ts == 0 || now - ts > 15_000) return;
            // A missing from extra gives 0, which later means the answer is not tied to one
            // caller.
            int from = intent.getIntExtra("from", 0);
            armNativeAnswer(this, from);
        }
    }

    /**
     * Static lock for pendingShareText and pendingShareItems, which the UI thread and the copy
     * thread write and the JavaScript bridge thread reads and clears.
     */
    private static final Object shareLock = new Object();
    /** Пока идёт копирование, takePendingShare отвечает {"busy":true}. */
    private volatile boolean shareCopyBusy = false;
    /**
     * Text from one or more share intents, joined by a blank line; null or empty means there is no
     * text.
     */
    private String pendingShareText = null;
    /**
     * Metadata of copied files in arrival order; only takePendingShare clears it.
     */
    private final ArrayList<JSONObject> pendingShareItems = new ArrayList<>();

    /** Intent с SEND/SEND_MULTIPLE — файлы или текст для раздачи. Байты копируем в кэш
     *  приложения, потому что доступ к content:// источника может пропасть. */
    private boolean isShareIntent(Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    private void handleShareIntent(Intent intent) {
        if (!isShareIntent(intent)) return;
        // Источники собираем до запуска фонового потока.
        final ArrayList<Uri> uris = new ArrayList<>();
        try {
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (many != null) uris.addAll(many);
            } else {
                Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (one != null) uris.add(one);
            }
        } catch (Exception ignored) {}
        // Некоторые приложения кладут вложения в ClipData, а не в EXTRA_STREAM.
        try {
            android.content.ClipData clip = intent.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri u = clip.getItemAt(i).getUri();
                    // A URI already taken from EXTRA_STREAM is skipped here, otherwise it would be
                    // copied twice.
                    if (u != null && !uris.contains(u)) uris.add(u);
                }
            }
        } catch (Exception ignored) {}
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        boolean hasText = text != null && !text.trim().isEmpty();
        // An intent with neither files nor non-blank text is ignored without notifying the page.
        if (uris.isEmpty() && !hasText) return;

        if (hasText) {
            synchronized (shareLock) {
                // Example: an earlier share left "hello" and a new one brings "  world ", which
                // gives "hello\n\nworld".
                pendingShareText = (pendingShareText == null || pendingShareText.isEmpty()
                        ? "" : pendingShareText + "\n\n") + text.trim();
            }
        }
        // A text-only share is complete at once, so the page is notified without starting a
        // thread.
        if (uris.isEmpty()) {
            dispatchShareToPage();
            return;
        }
        // Set before the thread starts, so a takePendingShare call in the meantime answers busy
        // instead of returning a partial list.
        shareCopyBusy = true;
        // The intent's overall type becomes the mime fallback for every URI in it.
        final String intentType = intent.getType();
        new Thread(() -> {
            try {
                for (Uri u : uris) copySharedUri(u, intentType);
            } finally {
                shareCopyBusy = false;
                dispatchShareToPage();
            }
        }, "zchat-share-copy").start();
    }

    private void copySharedUri(Uri uri, String fallbackMime) {
        try {
            // Both lookups have fallbacks, so every listed item gets a name and a mime type.
            String name = queryDisplayName(uri);
            String mime = resolveMime(uri, fallbackMime);
            File dir = new File(getCacheDir(), "shared");
            // If the folder cannot be created, this source is skipped silently.
            if (!dir.exists() && !dir.mkdirs()) return;
            String rel;
            synchronized (shareLock) {
                // The clock and the current list size keep cache names apart. Example: the third
                // item copied at millis 5000 becomes shared/5000_2_photo.jpg.
                int index = pendingShareItems.size();
                rel = "shared/" + System.currentTimeMillis() + "_" + index + "_" + sanitizeName(name);
            }
            File out = new File(getCacheDir(), rel);
            try (java.io.InputStream in = getContentResolver().openInputStream(uri);
                 java.io.FileOutputStream os = new java.io.FileOutputStream(out)) {
                // A null stream means the item is skipped before it reaches the page's list.
                if (in == null) return;
                byte[] buf = new byte[65536];
                int n;
                // read on a non-empty buffer returns at least one byte or -1, so the loop ends
                // only at end of stream.
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            }
            JSONObject item = new JSONObject();
            item.put("id", rel);
            item.put("name", name);
            item.put("mime", mime);
            // The size comes from the written file rather than the provider, so it matches what
            // readSharedChunk can serve.
            item.put("size", out.length());
            // The item is appended only after the copy finishes, so every listed id points to a
            // complete file.
            synchronized (shareLock) {
                pendingShareItems.add(item);
            }
        } catch (Exception ignored) {
            // один битый источник не должен выкидывать всю раздачу
        }
    }

    private String queryDisplayName(Uri uri) {
        // A null projection asks the provider for all columns; only DISPLAY_NAME is read from
        // them.
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String n = c.getString(idx);
                    // The provider name is only trimmed here; copySharedUri sanitizes it again
                    // when it builds the cache file name, and the item keeps this unsanitized name
                    // for display.
                    if (n != null && !n.trim().isEmpty()) return n.trim();
                }
            }
        } catch (Exception ignored) {}
        try {
            String last = uri.getLastPathSegment();
            if (last != null && !last.trim().isEmpty()) return sanitizeName(last.trim());
        } catch (Exception ignored) {}
        // Fixed fallback that the page shows as the item name when neither source gives one.
        return "Файл";
    }

    private String resolveMime(Uri uri, String fallback) {
        try {
            String m = getContentResolver().getType(uri);
            if (m != null && !m.isEmpty() && !"*/*".equals(m)) return m;
        } catch (Exception ignored) {}
        // The intent type is used only when it is specific and does not start with "stream".
        if (fallback != null && !fallback.isEmpty() && !"*/*".equals(fallback)
                && !fallback.startsWith("stream")) return fallback;
        return "application/octet-stream";
    }

    private static String sanitizeName(String n) {
        // Separators, line breaks and NUL become underscores, so the result stays a single name
        // inside the shared folder.
        if (n == null || n.trim().isEmpty()) return "shared.bin";
        n = n.trim().replace("/", "_").replace("\\", "_").replace("\n", "_").replace("\r", "_").replace("\0", "_");
        // Keeping the last 64 characters keeps the extension. Example: a 70-character name ending
        // in "report.pdf" loses its first 6 characters.
        if (n.length() > 64) n = n.substring(n.length() - 64);
        return n.isEmpty() ? "shared.bin" : n;
    }

    /** Удаляет файлы прошлых раздач из кэша. */
    private void cleanSharedCache() {
        try {
            File dir = new File(getCacheDir(), "shared");
            // listFiles returns null when the folder does not exist yet, as on a first launch.
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File f : files) {
                // Only regular files are removed, and a failure on one file does not stop the
                // loop.
                try { if (f.isFile()) f.delete(); } catch (Exception ig) {}
            }
        } catch (Exception ignored) {}
    }

    /** Мост передаёт id вида "shared/<имя>" — резолвим его только в файл внутри нашего
     *  кэша (защита от обхода каталогов). */
    private File sharedFileFor(String id) {
        try {
            // Cheap text checks reject absolute paths, any "..", and ids outside the shared prefix
            // before the file system is touched.
            if (id == null || id.startsWith("/") || id.contains("..")
                    || !id.startsWith("shared/")) return null;
            File f = new File(getCacheDir(), id);
            File root = new File(getCacheDir(), "shared");
            // The canonical comparison resolves links and other path tricks. The added separator
            // also requires a file strictly inside the folder, so the id "shared/" itself, which
            // resolves to the folder, is rejected.
            return f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)
                    ? f : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void dispatchShareToPage() {
        // evaluateJavascript has to run on the UI thread, and this method is also called from the
        // copy thread.
        runOnUiThread(() -> {
            try {
                if (bridge != null && bridge.getWebView() != null) {
                    // The event carries no data; the page pulls the content through
                    // takePendingShare.
                    bridge.getWebView().evaluateJavascript(
                            "try{window.dispatchEvent(new CustomEvent('zchat-share'))}catch(e){}",
                            null);
                }
            } catch (Exception ignored) {}
        });
    }

    /** Запоминаем намерение «ответить», гасим рингтон и уведомление и пробуем сразу
     *  передать ответ в JS. */
    static void armNativeAnswer(Context ctx, int from) {
        // The 20-second window is longer than the 15-second staleness check in handleCallIntent,
        // which leaves the page time to load and call consumePendingAnswer.
        pendingAnswerUntil = System.currentTimeMillis() + 20_000;
        pendingAnswerFrom  = from;
        // The ring service, ringing in the messaging helper and the call notification are all
        // stopped, so nothing keeps sounding after an answer.
        CallRingService.stop(ctx);
        CallMessagingService.stopRinging();
        CallMessagingService.cancelCallNotification(ctx);
        // Если активность уже жива — толкаем в JS напрямую; иначе JS спросит consumePendingAnswer.
        dispatchAnswerToPage();
    }

    /**
     * Returns null when no activity exists, and callers must handle that.
     */
    static Context appCtx() {
        MainActivity a = instance;
        return a != null ? a.getApplicationContext() : null;
    }

    static void dispatchEndCallToPage() {
        MainActivity a = instance;
        // Without an activity or WebView the event is dropped quietly. An answer survives this
        // through the pending fields, but an end-call event does not.
        if (a == null || a.bridge == null || a.bridge.getWebView() == null) return;
        final String js = "try{window.dispatchEvent(new CustomEvent('zchat-end-call'))}catch(e){}";
        a.runOnUiThread(() -> {
            try { a.bridge.getWebView().evaluateJavascript(js, null); } catch (Exception ignored) {}
        });
    }

    static void dispatchAnswerToPage() {
        MainActivity a = instance;
        if (a == null || a.bridge == null || a.bridge.getWebView() == null) return;
        // caller id в detail — фронт сверяет, к какому звонку относится ответ.
        final String js = "try{window.dispatchEvent(new CustomEvent('zchat-answer-call',"
                + "{detail:{from:" + pendingAnswerFrom + "}}))}catch(e){}";
        a.runOnUiThread(() -> {
            try { a.bridge.getWebView().evaluateJavascript(js, null); } catch (Exception ignored) {}
        });
    }

    static void dispatchRingtoneChanged() {
        MainActivity a = instance;
        if (a == null || a.bridge == null || a.bridge.getWebView() == null) return;
        final String js = "try{window.dispatchEvent(new CustomEvent('zchat-ringtone-changed'))}catch(e){}";
        a.runOnUiThread(() -> {
            try { a.bridge.getWebView().evaluateJavascript(js, null); } catch (Exception ignored) {}
        });
    }

    /** Перехватываем download-запросы WebView и отдаём их DownloadManager'у;
     *  /zchat.apk с сервера приложения дополнительно запускает установку. */
    private void setupDownloadListener(WebView webView) {
        // Every WebView download goes through downloadFile; the content length is not used.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> downloadFile(url, userAgent, mimetype, contentDisposition));
    }

    void downloadFile(String url, String userAgent, String mimetype, String contentDisposition) {
        try {
            Uri u = Uri.parse(url);
            // The host is lower-cased, so the update-host check ignores case. A URL without a host
            // or path yields empty strings and never matches.
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
            String path = u.getPath() == null ? "" : u.getPath();
            // An update needs both the fixed host, or a subdomain of it, and the exact path; any
            // other URL is an ordinary download.
            boolean isApk = (host.equals("app-updates.example") || host.endsWith(".app-updates.example"))
                    && "/zchat.apk".equals(path);
            // The update file gets a fixed name because openDownloadedApk looks for exactly that
            // file in Downloads.
            String fileName = isApk ? "zchat.apk" : pickFileName(url, contentDisposition);
            String mime = isApk ? "application/vnd.android.package-archive" : fixMime(mimetype, fileName);

            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setMimeType(mime);
            // Передаём cookie WebView для этого URL.
            try {
                // The system downloader makes its own connection, so the WebView session cookies
                // are copied to let downloads behind a login succeed.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) req.addRequestHeader("cookie", cookie);
            } catch (Exception ignored) {}
            if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
            req.setTitle(fileName);
            req.setDescription(isApk ? "Обновление ZChat" : "ZChat");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Public Downloads destination, which is also where openDownloadedApk looks for the
            // update later.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (dm == null) throw new IllegalStateException("no DownloadManager");
            if (isApk) {
                // The id is stored before the receiver is registered, so the completion broadcast
                // can be matched to this task; a later update download overwrites it.
                apkDownloadId = dm.enqueue(req);
                registerDownloadReceiver();
                Toast.makeText(this, "Загрузка приложения началась…", Toast.LENGTH_SHORT).show();
            } else {
                dm.enqueue(req);
                Toast.makeText(this, "Загрузка началась: " + fileName, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any failure, such as an unparseable URL or no DownloadManager, falls back to opening
            // the URL in an external app.
            try {
                // Фоллбэк — открыть URL во внешнем браузере.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
        }
    }

    private String pickFileName(String url, String contentDisposition) {
        // 1) Content-Disposition ('filename*=UTF-8\'\'...' или filename="...").
        if (contentDisposition != null) {
            try {
                // The extended filename* form is tried first because it carries a percent-encoded
                // UTF-8 name. Example: filename*=UTF-8''my%20file.txt gives "my file.txt".
                Matcher m = Pattern.compile("filename\\*=UTF-8''([^;]+)", Pattern.CASE_INSENSITIVE).matcher(contentDisposition);
                if (m.find()) {
                    String decoded = sanitizeFileName(URLDecoder.decode(m.group(1).trim(), "UTF-8"));
                    if (decoded != null) return decoded;
                }
                // The plain form is case-sensitive and takes the name with or without quotes.
                // Example: attachment; filename="a b.pdf" gives "a b.pdf".
                m = Pattern.compile("filename=\"?([^\";]+)\"?").matcher(contentDisposition);
                if (m.find()) {
                    String n = sanitizeFileName(m.group(1).trim());
                    if (n != null) return n;
                }
            } catch (Exception ignored) {}
        }
        // 2) query-параметры вида ?name=photo.jpg или ?filename=...
        try {
            Uri u = Uri.parse(url);
            // The name query parameter wins over filename, and each is used only if it is not
            // blank.
            String q = u.getQueryParameter("name");
            if (q == null || q.trim().isEmpty()) q = u.getQueryParameter("filename");
            if (q != null && !q.trim().isEmpty()) {
                String n = sanitizeFileName(q.trim());
                if (n != null) return n;
            }
            // 3) Последний сегмент пути с расширением.
            String last = u.getLastPathSegment();
            // A last segment without a dot is not used as a file name, so the generic fallback
            // applies instead.
            if (last != null && last.contains(".")) {
                String n = sanitizeFileName(last);
                if (n != null) return n;
            }
        } catch (Exception ignored) {}
        return "file.bin";
    }

    private String sanitizeFileName(String name) {
        if (name == null) return null;
        // Slashes become underscores first, then each ".." becomes one underscore. Example: "../x"
        // becomes ".._x" and then "__x".
        String n = name.replace("/", "_").replace("\\", "_").replace("..", "_").trim();
        if (n.isEmpty()) return null;
        // Long names are cut to at most 120 characters. Example: 130 characters with the last dot
        // at 125 keep the first 100 plus ".ext" from the dot, giving 105. With no dot past
        // position 100, the first 120 are kept.
        if (n.length() > 120) {
            int dot = n.lastIndexOf('.');
            if (dot > 0 && dot > 100) {
                n = n.substring(0, 100) + n.substring(dot);
            } else {
                n = n.substring(0, 120);
            }
        }
        return n;
    }

    private String fixMime(String mimetype, String fileName) {
        // A specific server type is kept as given; only a missing, blank or generic octet-stream
        // type falls back to the extension.
        if (mimetype != null && !mimetype.trim().isEmpty() && !mimetype.trim().equalsIgnoreCase("application/octet-stream")) return mimetype.trim();
        // Простое определение по расширению — покрываем типовые форматы.
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        // No dot, or a dot as the last character as in "file.", gives the generic type. A null
        // name also returns here before any substring call.
        if (dot < 0 || dot >= fileName.length() - 1) return "application/octet-stream";
        // The extension is compared lower-cased, so "PHOTO.JPG" maps to image/jpeg.
        String ext = fileName.substring(dot + 1).toLowerCase();
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "svg": return "image/svg+xml";
            case "mp4": case "m4v": return "video/mp4";
            case "webm": return "video/webm";
            case "mov": return "video/quicktime";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "ogg": case "opus": return "audio/ogg";
            case "pdf": return "application/pdf";
            case "doc": case "docx": return "application/msword";
            case "xls": case "xlsx": return "application/vnd.ms-excel";
            case "txt": return "text/plain";
            case "csv": return "text/csv";
            case "json": return "application/json";
            case "zip": return "application/zip";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    /** Слушатель завершения скачивания: когда завершилась наша APK-задача → открываем APK. */
    private boolean downloadReceiverRegistered = false;
    private void registerDownloadReceiver() {
        // The receiver is registered at most once per activity; later update downloads reuse it,
        // and it compares each broadcast against the latest stored id.
        if (downloadReceiverRegistered) return;
        downloadReceiverRegistered = true;
        BroadcastReceiver rcv = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                long id = intent != null ? intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) : -1;
                // Completion broadcasts for other downloads, and intents without an id, are
                // ignored.
                if (id == -1 || id != apkDownloadId) return;
                openDownloadedApk();
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        try {
            // From API 33 registerReceiver needs an explicit exported flag; older releases use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(rcv, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(rcv, filter);
            }
        } catch (Exception ignored) {}
    }

    private void openDownloadedApk() {
        try {
            // Builds the expected path in Downloads rather than asking the downloader, and hands
            // the file out through FileProvider with a temporary read grant.
            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "zchat.apk");
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(uri, "application/vnd.android.package-archive");
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(view);
        } catch (Exception ignored) {
            // Фоллбэк: ACTION_VIEW по URI из DownloadManager.
            try {
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // Uses the stored task id; a null URI means the download is not known or not
                // finished, and nothing is opened.
                Uri uri = dm != null ? dm.getUriForDownloadedFile(apkDownloadId) : null;
                if (uri == null) return;
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(uri, "application/vnd.android.package-archive");
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(view);
            } catch (Exception ignored2) {}
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Чистим только когда пользователь действительно видит активити
        // (экран включён и не заблокирован).
        if (!isUserActuallyVisible()) return;
        // Сбрасываем зависший режим звонка, но не во время активного звонка.
        if (!callAudioActive) {
            resetStaleCallAudio();
        }
        // Once the user actually sees the app, all ringing stops and both call and message
        // notifications are cleared.
        CallRingService.stop(this);
        CallMessagingService.stopRinging();
        CallMessagingService.cancelCallNotification(this);
        CallMessagingService.cancelMessageNotifications(this);
    }

    private boolean isUserActuallyVisible() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A missing service or any error counts as visible, so the cleanup runs rather than
            // being skipped.
            if (pm != null && !pm.isInteractive()) return false;
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) return false;
        } catch (Exception ignored) {}
        return true;
    }

    @Override
    public void onDestroy() {
        // Возвращаем аудио в обычный режим, если активити умирает посреди звонка.
        exitCallAudioInternal();
        // Compared with this so that a newer activity, which already replaced instance, is not
        // cleared.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * No-op listener used only with the pre-26 focus API, where the same object is needed again to
     * abandon focus.
     */
    private final AudioManager.OnAudioFocusChangeListener voiceFocusListener = change -> {};
    /** AudioFocusRequest хранится как Object, потому что класс есть только с API 26. */
    private Object audioFocusRequest = null;

    /** Был ли вызван enterCallAudio — есть ли вообще состояние звонка для сброса. */
    private boolean callAudioActive = false;

    /** Фактически применённый маршрут: "bt", "speaker", "earpiece" или "". */
    private String appliedRoute = "";

    /** Периодическая (раз в 2 сек) сверка маршрута с наличием BT-устройства. */
    private android.os.Handler routePollHandler = null;
    /**
     * One Runnable instance, so removeCallbacks in stopBtRouteMonitoring finds the posted task.
     */
    private final Runnable routePollTask = this::pollBtRoute;

    /** Реагирует на ACTION_AUDIO_BECOMING_NOISY во время звонка. */
    private BroadcastReceiver noisyReceiver = null;

    /** Сколько раз за звонок poll уже исправлял громкую связь (не больше 5). */
    private int mRouteFixCount = 0;

    /** Пользователь явно выбрал громкую связь. */
    private boolean speakerForced = false;

    private android.hardware.SensorManager sensorManager = null;
    private android.hardware.Sensor proximitySensor = null;
    private android.hardware.SensorEventListener proximityListener = null;
    private View proximityTouchBlocker = null;
    /**
     * Last reported near state, so dimming and restoring run only when it changes.
     */
    private boolean proximityNear = false;
    /**
     * Window brightness saved before dimming; null while not dimmed, so repeated near events do
     * not overwrite it with 0.
     */
    private Float proximitySavedBrightness = null;

    /** Включает режим звонка (MODE_IN_COMMUNICATION, аудиофокус, маршрут, мониторинг). */
    private void enterCallAudioInternal(String preferRoute) {
        // The call is reported active first, even if the audio manager turns out to be missing
        // below.
        try { ZChatConnectionService.reportCallActive(this); } catch (Exception ignored) {}
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            // Steps run in order: mode, focus, minimum volume, route. An exception stops the rest
            // and leaves callAudioActive false, so exit then does nothing.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            requestVoiceFocus(am);
            ensureVoiceCallVolume(am);
            // Anything but "speaker", including the empty string from the bridge, asks for
            // Bluetooth, which applyCallRoute turns into earpiece when no Bluetooth output exists.
            setCommunicationRouteInternal("speaker".equals(preferRoute));
            runOnUiThread(() -> {
                // While this activity is in front, the hardware volume keys then adjust the
                // voice-call stream; the call has to run on the UI thread.
                try { setVolumeControlStream(AudioManager.STREAM_VOICE_CALL); } catch (Exception ignored) {}
            });
            // Set after routing, so the applyCallRoute call above still saw callAudioActive false
            // and did not attach the proximity sensor; updateProximityControl below does that.
            callAudioActive = true;
            startBtRouteMonitoring();
            mRouteFixCount = 0;
            updateProximityControl();
        } catch (Exception ignored) {}
    }

    /** Выключает режим звонка и возвращает аудио в MODE_NORMAL. Идемпотентно. */
    private void exitCallAudioInternal() {
        // The early return keeps repeated calls, and the call from onDestroy, harmless when call
        // audio was never entered.
        if (!callAudioActive) return;
        callAudioActive = false;
        stopBtRouteMonitoring();
        // With the flag false and the route cleared, the next updateProximityControl detaches the
        // sensor and restores brightness.
        appliedRoute = "";
        // снимаем proximity listener и восстанавливаем яркость
        updateProximityControl();
        // Telephony is told the call ended even if the audio manager is missing below.
        try { ZChatConnectionService.reportCallEnded(this, "exitCallAudio"); } catch (Exception ignored) {}
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            abandonVoiceFocus(am);
            // SCO is stopped only on API 26-30, where applyCallRoute started it; API 31 and later
            // clear the communication device instead.
            if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 31) {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
            }
            am.setSpeakerphoneOn(false);
            if (Build.VERSION.SDK_INT >= 31) {
                am.clearCommunicationDevice();
            }
            am.setMode(AudioManager.MODE_NORMAL);
            runOnUiThread(() -> {
                try { setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE); } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    /** Подключает/отключает датчик приближения. Идемпотентно; listener активен только
     *  когда callAudioActive и маршрут — earpiece. */
    private void updateProximityControl() {
        try {
            // Proximity dimming applies only at the ear, so speaker and Bluetooth routes detach
            // it.
            boolean active = callAudioActive && "earpiece".equals(appliedRoute);
            if (active) {
                // An existing listener means the sensor is already attached and nothing is done.
                if (proximityListener != null) return; // уже подключён
                if (sensorManager == null) {
                    sensorManager = (android.hardware.SensorManager) getSystemService(SENSOR_SERVICE);
                }
                if (proximitySensor == null && sensorManager != null) {
                    proximitySensor = sensorManager.getDefaultSensor(
                            android.hardware.Sensor.TYPE_PROXIMITY);
                }
                if (sensorManager == null || proximitySensor == null) return;
                final android.hardware.Sensor prox = proximitySensor;
                proximityListener = new android.hardware.SensorEventListener() {
                    @Override public void onSensorChanged(android.hardware.SensorEvent ev) {
                        // Example: on a sensor with maximum range 5, a reading of 0 is near and a
                        // reading of 5 is far.
                        boolean near = ev.values[0] < prox.getMaximumRange();
                        if (near != proximityNear) {
                            proximityNear = near;
                            if (near) dimForProximity();
                            else restoreFromProximity();
                        }
                    }
                    @Override public void onAccuracyChanged(android.hardware.Sensor s, int a) {}
                };
                sensorManager.registerListener(proximityListener, prox,
                        android.hardware.SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                if (proximityListener != null) {
                    // sensorManager is non-null here, because a listener can only exist after the
                    // manager was obtained.
                    sensorManager.unregisterListener(proximityListener);
                    proximityListener = null;
                    proximityNear = false;
                    restoreFromProximity();
                }
            }
        } catch (Exception ignored) {}
    }

    /** Телефон у уха: гасим яркость и перекрываем экран чёрной панелью, глотающей касания. */
    private void dimForProximity() {
        runOnUiThread(() -> {
            try {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                if (proximitySavedBrightness == null) {
                    proximitySavedBrightness = lp.screenBrightness;
                }
                lp.screenBrightness = 0f;
                getWindow().setAttributes(lp);
                if (proximityTouchBlocker == null) {
                    // The black overlay takes every touch, so a cheek cannot press call-screen
                    // buttons while the screen is dim.
                    proximityTouchBlocker = new View(this);
                    proximityTouchBlocker.setBackgroundColor(0xFF000000);
                    proximityTouchBlocker.setClickable(true);
                    proximityTouchBlocker.setOnTouchListener((v, ev) -> true);
                    ((ViewGroup) getWindow().getDecorView()).addView(
                            proximityTouchBlocker, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                }
            } catch (Exception ignored) {}
        });
    }

    private void restoreFromProximity() {
        runOnUiThread(() -> {
            try {
                if (proximityTouchBlocker != null) {
                    ((ViewGroup) getWindow().getDecorView()).removeView(proximityTouchBlocker);
                    proximityTouchBlocker = null;
                }
                // Brightness is restored only if dimForProximity saved it, and the saved value is
                // then cleared for the next near event.
                if (proximitySavedBrightness != null) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = proximitySavedBrightness;
                    getWindow().setAttributes(lp);
                    proximitySavedBrightness = null;
                }
            } catch (Exception ignored) {}
        });
    }

    private void setCommunicationRouteInternal(boolean speaker) {
        // Records the explicit choice that pollBtRoute enforces and resets its correction budget.
        speakerForced = speaker;
        mRouteFixCount = 0;
        // Not speaker means Bluetooth when present, otherwise earpiece, through the demotion in
        // applyCallRoute.
        applyCallRoute(speaker ? "speaker" : "bt");
    }

    /** Применяет маршрут звонка.
     *  @return фактически применённый маршрут (bt без BT-устройства становится earpiece),
     *          "" при ошибке. */
    private String applyCallRoute(String desired /* bt | speaker | earpiece */) {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return "";
            boolean btPresent = hasBtOutput(am);
            // Example: desired "bt" with only the built-in speaker and earpiece gives "earpiece".
            // The "speaker" and "earpiece" requests are never changed at this step.
            String demoted = ("bt".equals(desired) && !btPresent) ? "earpiece" : desired;

            if (Build.VERSION.SDK_INT >= 31) {
                if ("bt".equals(demoted)) {
                    // hasBtOutput also counts A2DP, but only an SCO device is set for
                    // communication; with A2DP alone the route falls back to earpiece.
                    AudioDeviceInfo bt = findOutputDevice(am, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
                    if (bt != null) am.setCommunicationDevice(bt);
                    else {
                        AudioDeviceInfo ph = findOutputDevice(am, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
                        if (ph != null) am.setCommunicationDevice(ph);
                        demoted = "earpiece";
                    }
                } else if ("speaker".equals(demoted)) {
                    AudioDeviceInfo sp = findOutputDevice(am, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                    if (sp != null) am.setCommunicationDevice(sp);
                    // The speakerphone flag is set as well; on API 31 and later pollBtRoute judges
                    // the speaker by the communication device, not by this flag.
                    am.setSpeakerphoneOn(true);
                } else {
                    AudioDeviceInfo ph = findOutputDevice(am, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
                    if (ph != null) am.setCommunicationDevice(ph);
                }
            } else if (Build.VERSION.SDK_INT >= 26) {
                // On API 26-30 Bluetooth means starting SCO and setting the SCO flag; any other
                // route stops SCO first and then picks speaker or earpiece by the speakerphone
                // flag.
                if ("bt".equals(demoted)) {
                    am.setSpeakerphoneOn(false);
                    am.startBluetoothSco();
                    am.setBluetoothScoOn(true);
                } else {
                    am.stopBluetoothSco();
                    am.setBluetoothScoOn(false);
                    am.setSpeakerphoneOn("speaker".equals(demoted));
                }
            } else {
                // Below API 26 only speaker or not-speaker exists; a "bt" request that survived
                // demotion turns the speakerphone off and is still recorded as "bt".
                am.setSpeakerphoneOn("speaker".equals(demoted));
            }
            // The recorded route drives both the poll and the proximity decision, so it is updated
            // before updateProximityControl.
            appliedRoute = demoted;
            updateProximityControl();
            return demoted;
        } catch (Exception ignored) { return ""; }
    }

    private boolean hasBtOutput(AudioManager am) {
        try {
            // Scans the current outputs; either an SCO or an A2DP device counts as Bluetooth being
            // present.
            AudioDeviceInfo[] devs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (devs == null) return false;
            for (AudioDeviceInfo d : devs) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                     || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    private AudioDeviceInfo findOutputDevice(AudioManager am, int type) {
        try {
            AudioDeviceInfo[] devs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (devs == null) return null;
            for (AudioDeviceInfo d : devs) if (d.getType() == type) return d;
        } catch (Exception ignored) {}
        return null;
    }

    /** Запускает 2-сек poll маршрута и слушатель AUDIO_BECOMING_NOISY. */
    private void startBtRouteMonitoring() {
        // A non-null handler means monitoring already runs, so a second enter does not double the
        // poll.
        if (routePollHandler != null) return;
        routePollHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        // First check after 2 s; pollBtRoute then reposts itself each time.
        routePollHandler.postDelayed(routePollTask, 2000);
        if (noisyReceiver == null) {
            noisyReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    // Output becoming noisy, such as a headset disconnecting, moves the call to
                    // the earpiece without changing speakerForced.
                    if (!callAudioActive) return;
                    applyCallRoute("earpiece");
                }
            };
            IntentFilter f = new IntentFilter(
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            try {
                if (Build.VERSION.SDK_INT >= 33) registerReceiver(noisyReceiver, f, Context.RECEIVER_NOT_EXPORTED);
                else registerReceiver(noisyReceiver, f);
            } catch (Exception ignored) {}
        }
    }

    private void pollBtRoute() {
        // Ends the self-reposting chain once call audio has ended or monitoring was stopped.
        if (!callAudioActive || routePollHandler == null) return;
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                boolean btPresent = hasBtOutput(am);
                boolean onBt = "bt".equals(appliedRoute);
                // Priority: a newly present Bluetooth output wins unless the user forced the
                // speaker, and a vanished one falls back to earpiece. Example: a headset connects
                // while on earpiece, giving bt; it disconnects, giving earpiece.
                if (btPresent && !onBt && !speakerForced) {
                    applyCallRoute("bt");
                } else if (!btPresent && onBt) {
                    applyCallRoute("earpiece");
                } else if (mRouteFixCount < 5 && am.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                    // Система могла сама переключить громкую связь — возвращаем выбранную.
                    boolean speakerOn;
                    // API 31 and later read the communication device type; older releases read the
                    // speakerphone flag.
                    if (Build.VERSION.SDK_INT >= 31) {
                        AudioDeviceInfo c = am.getCommunicationDevice();
                        speakerOn = c != null && c.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                    } else {
                        speakerOn = am.isSpeakerphoneOn();
                    }
                    // Each correction uses one of five per call, so a system that keeps overriding
                    // the route is not fought without end.
                    if (speakerForced && !speakerOn) {
                        mRouteFixCount++;
                        applyCallRoute("speaker");
                    } else if (!speakerForced && !btPresent && speakerOn) {
                        mRouteFixCount++;
                        applyCallRoute("earpiece");
                    }
                }
            }
        } catch (Exception ignored) {}
        // Reposted even after an exception, so one failed check does not end monitoring.
        try { routePollHandler.postDelayed(routePollTask, 2000); } catch (Exception ignored) {}
    }

    private void stopBtRouteMonitoring() {
        if (routePollHandler != null) {
            // Removing the callback and nulling the handler both stop the chain, since pollBtRoute
            // also checks for the null.
            try { routePollHandler.removeCallbacks(routePollTask); } catch (Exception ignored) {}
            routePollHandler = null;
        }
        if (noisyReceiver != null) {
            try { unregisterReceiver(noisyReceiver); } catch (Exception ignored) {}
            noisyReceiver = null;
        }
    }

    /** Если громкость разговора на нуле — поднимаем её до 30% от максимума (минимум 1). */
    private void ensureVoiceCallVolume(AudioManager am) {
        try {
            // Only a muted voice stream is raised, and any nonzero level the user chose is kept.
            if (am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > 0) return;
            // Example: a maximum of 7 gives 7*30/100 = 2, while a maximum of 3 gives 0, which
            // Math.max raises to 1. Flags of 0 show no volume UI.
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 30 / 100), 0);
        } catch (Exception ignored) {}
    }

    /** Сбрасывает оставшийся без звонка режим связи обратно в MODE_NORMAL. */
    private void resetStaleCallAudio() {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            // Only a non-normal mode is reset, but monitoring and proximity are cleared either
            // way.
            if (am.getMode() != AudioManager.MODE_NORMAL) {
                am.setSpeakerphoneOn(false);
                if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 31) {
                    am.setBluetoothScoOn(false);
                    am.stopBluetoothSco();
                }
                if (Build.VERSION.SDK_INT >= 31) {
                    am.clearCommunicationDevice();
                }
                am.setMode(AudioManager.MODE_NORMAL);
            }
            stopBtRouteMonitoring();
            updateProximityControl();
        } catch (Exception ignored) {}
    }

    /**
     * Lets helpers ask whether call audio is on without holding the activity; false when no
     * activity exists.
     */
    static boolean isCallAudioActive() {
        MainActivity a = instance;
        return a != null && a.callAudioActive;
    }

    private void requestVoiceFocus(AudioManager am) {
        try {
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            // API 26 and later use an AudioFocusRequest kept in a field, so the same object can be
            // abandoned; older releases use the stream-based call.
            if (Build.VERSION.SDK_INT >= 26) {
                android.media.AudioFocusRequest r = new android.media.AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(aa).build();
                audioFocusRequest = r;
                am.requestAudioFocus(r);
            } else {
                am.requestAudioFocus(voiceFocusListener,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception ignored) {}
    }

    private void abandonVoiceFocus(AudioManager am) {
        try {
            // instanceof is also false for null, so a missing request falls through to the
            // listener form.
            if (Build.VERSION.SDK_INT >= 26 && audioFocusRequest instanceof android.media.AudioFocusRequest) {
                am.abandonAudioFocusRequest((android.media.AudioFocusRequest) audioFocusRequest);
            } else {
                am.abandonAudioFocus(voiceFocusListener);
            }
            audioFocusRequest = null;
        } catch (Exception ignored) {}
    }

    private void requestNeededPermissions() {
        java.util.List<String> need = new ArrayList<>();
        // Camera and microphone are always listed; notifications only from API 33, where they
        // became a runtime permission.
        need.add(Manifest.permission.CAMERA);
        need.add(Manifest.permission.RECORD_AUDIO);
        if (Build.VERSION.SDK_INT >= 33) {
            need.add("android.permission.POST_NOTIFICATIONS");
        }
        String[] arr = need.toArray(new String[0]);
        boolean missing = false;
        for (String p : arr) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                missing = true; break;
            }
        }
        // One missing permission triggers a request for the whole set; the system does not ask
        // again for ones already granted.
        if (missing) {
            ActivityCompat.requestPermissions(this, arr, REQ_PERMS);
        }
    }

    /** Цепочка онбординг-подсказок по одной: батарея, автозапуск OEM, полноэкранные
     *  уведомления. Каждая показывается максимум один раз (флаг в prefs). */
    private void runOnboardingChain() {
        // Each check returns true when it shows a dialog. The chain then continues from that
        // dialog's dismiss listener, so only one hint is visible at a time.
        if (checkBatteryHint()) return;
        if (checkAutostartHint()) return;
        checkFullScreenIntentHint();
    }

    /** @return true если подсказка показана */
    private boolean checkBatteryHint() {
        PowerManager pm = getSystemService(PowerManager.class);
        // If the app is already exempt from battery optimization, no hint is shown and the flag
        // stays unset, so the hint can still appear if the exemption is later removed.
        if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) return false;
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (p.getBoolean("batt_hint_shown", false)) return false;
        new AlertDialog.Builder(this)
                .setTitle("Звонки на закрытое приложение")
                .setMessage(
                        "Чтобы звонки и сообщения ZChat приходили всегда — даже когда приложение закрыто, — " +
                        "отключите для него оптимизацию батареи.\n\n" +
                        "Оптимизация батареи усыпляет приложение через несколько минут без действия, " +
                        "и уведомления начинают приходить с задержкой или не приходить вовсе — так устроен Android.")
                .setPositiveButton("Отключить оптимизацию", (d, w) -> openBatteryOptimization())
                .setNegativeButton("Позже", null)
                .setOnDismissListener(d -> {
                    // Any dismissal, by either button or by back, marks the hint as shown and
                    // moves on to the next hint.
                    p.edit().putBoolean("batt_hint_shown", true).apply();
                    if (checkAutostartHint()) return;
                    checkFullScreenIntentHint();
                })
                .show();
        return true;
    }

    private void openBatteryOptimization() {
        try {
            // Asks for a per-app exemption first; if that screen cannot start, the general
            // optimization list opens instead.
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Exception ignored) {}
        }
    }

    /** Подсказка на автозапуск — только для прошивок, агрессивно ограничивающих фон
     *  (Xiaomi/Redmi/POCO, Huawei/Honor, Oppo/Vivo, OnePlus/Realme, Meizu).
     *  @return true если подсказка показана */
    private boolean checkAutostartHint() {
        // Manufacturers not on the list skip the hint without setting the flag.
        if (!isRestrictiveOem()) return false;
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (p.getBoolean("autostart_hint_shown", false)) return false;
        new AlertDialog.Builder(this)
                .setTitle("Автозапуск")
                .setMessage(
                        "Ваш производитель (" + Build.MANUFACTURER + ") дополнительно ограничивает фоновую работу приложений.\n\n" +
                        "Откройте настройки автозапуска и разрешите ZChat запускаться в фоне — иначе звонки на закрытое приложение не дойдут.")
                .setPositiveButton("Открыть настройки", (d, w) -> openAutostartSettings())
                .setNegativeButton("Позже", null)
                .setOnDismissListener(d -> {
                    // The flag is set on any dismissal, and the chain moves on to the full-screen
                    // hint.
                    p.edit().putBoolean("autostart_hint_shown", true).apply();
                    checkFullScreenIntentHint();
                })
                .show();
        return true;
    }

    private static boolean isRestrictiveOem() {
        String m = Build.MANUFACTURER;
        if (m == null) return false;
        // Lower-cased substring match, so case differences or extra words in the manufacturer
        // string still match.
        m = m.toLowerCase();
        return m.contains("xiaomi") || m.contains("redmi") || m.contains("poco")
                || m.contains("huawei") || m.contains("honor")
                || m.contains("oppo") || m.contains("vivo")
                || m.contains("oneplus") || m.contains("realme")
                || m.contains("meizu");
    }

    /** Открыть экран автозапуска конкретной прошивки; при неудаче — страницу настроек
     *  приложения. */
    void openAutostartSettings() {
        // Vendor-specific startup screens, tried in order; the first one that starts ends the
        // search.
        Intent[] candidates = new Intent[]{
                new Intent().setComponent(new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity")),
                new Intent().setComponent(new ComponentName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
                new Intent().setComponent(new ComponentName("com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
                new Intent().setComponent(new ComponentName("com.coloros.safecenter",
                        "com.coloros.safecenter.startupapp.StartupAppListActivity")),
                new Intent().setComponent(new ComponentName("com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
                new Intent().setComponent(new ComponentName("com.iqoo.secure",
                        "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"))
        };
        for (Intent in : candidates) {
            try {
                // A launch that throws, such as when the component does not exist on this device,
                // moves on to the next candidate.
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);
                return;
            } catch (Exception ignored) {}
        }
        try {
            // Last resort: the app's own system settings page.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {}
    }

    /** «Полноэкранные уведомления» на Android 14+: без разрешения входящий звонок придёт
     *  обычным уведомлением. На API<34 пропускаем. */
    private void checkFullScreenIntentHint() {
        // canUseFullScreenIntent exists only from API 34, hence the version guard.
        if (Build.VERSION.SDK_INT < 34) return;
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (p.getBoolean("fsi_hint_shown", false)) return;
        android.app.NotificationManager nm = getSystemService(android.app.NotificationManager.class);
        // If permission is already granted, no dialog appears and no flag is set, so the hint can
        // show if the permission is later revoked.
        if (nm == null || nm.canUseFullScreenIntent()) return;
        new AlertDialog.Builder(this)
                .setTitle("Полноэкранные звонки")
                .setMessage(
                        "Чтобы входящий звонок показывался на экране блокировки, разрешите ZChat " +
                        "«Полноэкранные уведомления» в настройках. Без этого звонок придёт обычным уведомлением со звуком.")
                .setPositiveButton("Открыть настройки", (d, w) -> {
                    try {
                        startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("Позже", null)
                .setOnDismissListener(d -> p.edit().putBoolean("fsi_hint_shown", true).apply())
                .show();
    }

    /** Передаёт FCM-токен в WebView событием zchat-fcm-token. */
    static void dispatchFcmToken(String token) {
        // Without an activity or WebView the event is dropped; the page can still call getFcmToken
        // or ensureToken.
        MainActivity a = instance; if (a == null || a.bridge == null || a.bridge.getWebView() == null) return;
        // Every character other than letters, digits, underscore, hyphen and colon is removed, so
        // the token cannot end the quoted string literal it is placed in.
        final String js = "try{window.dispatchEvent(new CustomEvent('zchat-fcm-token',{detail:'"
                + token.replaceAll("[^A-Za-z0-9_\\-:]", "") + "'}))}catch(e){}";
        a.runOnUiThread(() -> { try { a.bridge.getWebView().evaluateJavascript(js, null); } catch (Exception ignored) {} });
    }

    /**
     * Methods annotated with JavascriptInterface run on a WebView background thread, not on the UI
     * thread.
     */
    public static class NativeBridge {
        private final MainActivity activity;
        NativeBridge(MainActivity a) { this.activity = a; }

        /** Сохранённый FCM-токен; пустая строка — токена ещё нет. */
        @android.webkit.JavascriptInterface
        public String getFcmToken() {
            SharedPreferences p = activity.getSharedPreferences(PREFS, MODE_PRIVATE);
            return p.getString("fcm_token", "");
        }

        /** Запрашивает актуальный FCM-токен, сохраняет его и отправляет событием в JS. */
        @android.webkit.JavascriptInterface
        public void ensureToken() {
            // The listener runs when the token task completes; a failed task leaves the stored
            // token and the page unchanged.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) return;
                String token = task.getResult();
                SharedPreferences p = activity.getSharedPreferences(PREFS, MODE_PRIVATE);
                p.edit().putString("fcm_token", token).apply();
                dispatchFcmToken(token);
            });
        }

        /** Показывает нативное уведомление о входящем звонке. */
        @android.webkit.JavascriptInterface
        public void showCallNotification(String callId, String callerName, String callerText) {
            int id = CallMessagingService.parseIntSafe(callId);
            // A call id that does not parse to a positive number shows nothing.
            if (id <= 0) return;
            CallMessagingService.showCallNotification(activity, id, callerName, callerText);
        }

        /** Снимает уведомление о звонке, глушит рингтон и завершает звонок в телефонии. */
        @android.webkit.JavascriptInterface
        public void hideCallNotification() {
            CallRingService.stop(activity);
            CallMessagingService.stopRinging();
            CallMessagingService.cancelCallNotification(activity);
            // Unlike onResume, this also reports the call as ended to telephony, with its own
            // reason tag.
            ZChatConnectionService.reportCallEnded(activity, "hide-call-notification");
        }

        @android.webkit.JavascriptInterface
        public boolean isBatteryUnrestricted() {
            try {
                PowerManager pm = activity.getSystemService(PowerManager.class);
                // A missing power service or any error reports unrestricted, so the page does not
                // keep prompting after a failure.
                return pm == null || pm.isIgnoringBatteryOptimizations(activity.getPackageName());
            } catch (Exception e) { return true; }
        }

        @android.webkit.JavascriptInterface
        public void openBatterySettings() { activity.openBatteryOptimization(); }

        @android.webkit.JavascriptInterface
        public void openAutostartSettings() { activity.openAutostartSettings(); }

        /** true, если пользователь нажал «Ответить» в уведомлении и окно ещё не истекло;
         *  флаг при этом сбрасывается. */
        @android.webkit.JavascriptInterface
        public boolean consumePendingAnswer() {
            // Only the deadline is cleared; the caller id stays until the next armNativeAnswer
            // overwrites it.
            if (pendingAnswerUntil == 0 || System.currentTimeMillis() > pendingAnswerUntil) return false;
            pendingAnswerUntil = 0;
            return true;
        }

        /** Текущий режим рингтона и его название в JSON: {"mode", "title"}. */
        @android.webkit.JavascriptInterface
        public String getRingtonePref() {
            JSONObject out = new JSONObject();
            try {
                SharedPreferences p = activity.getSharedPreferences(PREFS, MODE_PRIVATE);
                // Mode falls back to "default" when nothing is stored; the title comes from the
                // messaging helper rather than the stored ring_title.
                out.put("mode",  p.getString("ring_mode", "default"));
                out.put("title", CallMessagingService.ringtoneTitleFor(activity));
            } catch (Exception ignored) {}
            return out.toString();
        }

        /** Выбор стандартного или встроенного рингтона ("default" или "builtin:..."). */
        @android.webkit.JavascriptInterface
        public void setRingtoneMode(String mode) {
            if (mode == null) return;
            // Only "default" and "builtin:" values are accepted; the "system" mode for a picked
            // URI is set only by onActivityResult.
            if (!"default".equals(mode) && !mode.startsWith("builtin:")) return;
            // putString with null removes the stored title, which described a tone picked earlier.
            activity.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString("ring_mode",  mode)
                    .putString("ring_title", null)
                    .apply();
            // Unlike onActivityResult, no zchat-ringtone-changed event is sent to the page here.
            CallMessagingService.applyRingtoneToChannel(activity);
            CallMessagingService.startTestRingtone(activity);
        }

        /** Открывает системный пикер мелодий; результат приходит в onActivityResult. */
        @android.webkit.JavascriptInterface
        public void pickRingtone() {
            try {
                Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                // The silent entry is hidden and the system default is shown; the current tone, if
                // known, is preselected.
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Звонок ZChat");
                try {
                    Uri current = CallMessagingService.ringtoneUriFor(activity);
                    if (current != null) i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current);
                } catch (Exception ignored) {}
                // The result arrives in onActivityResult under REQ_RINGTONE; if the picker cannot
                // start, the sound settings open instead.
                activity.startActivityForResult(i, REQ_RINGTONE);
            } catch (Exception e) {
                try { activity.startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS)); }
                catch (Exception ignored) {}
            }
        }

        @android.webkit.JavascriptInterface
        public void testRingtone()     { CallMessagingService.startTestRingtone(activity); }
        @android.webkit.JavascriptInterface
        public void stopTestRingtone() { CallMessagingService.stopTestRingtone(); }

        @android.webkit.JavascriptInterface
        public void startForegroundRing() {
            CallMessagingService.startForegroundRing(activity);
        }
        @android.webkit.JavascriptInterface
        public void stopForegroundRing() {
            CallMessagingService.stopForegroundRing();
        }

        @android.webkit.JavascriptInterface
        public String appVersion() {
            // Fixed version string reported to the page; it is not read from the package.
            return "1.8.2";
        }

        /** Вибрация через нативный Vibrator. Паттерн — строка через запятую ("1000,500,1000"). */
        @android.webkit.JavascriptInterface
        public void vibratePattern(String patternStr) {
            try {
                if (patternStr == null || patternStr.trim().isEmpty()) return;
                // Example: "0,400,200,400" waits 0 ms, vibrates 400, pauses 200 and vibrates 400;
                // a repeat of -1 plays it once. Any part that is not a number throws, and nothing
                // vibrates.
                String[] parts = patternStr.split(",");
                long[] pattern = new long[parts.length];
                for (int i = 0; i < parts.length; i++) pattern[i] = Long.parseLong(parts[i].trim());
                Vibrator v = activity.getSystemService(Vibrator.class);
                if (v == null) return;
                if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createWaveform(pattern, -1));
                else v.vibrate(pattern, -1);
            } catch (Exception ignored) {}
        }

        /** «Поделиться с ZChat»: возвращает {text?, items[]} и очищает очередь;
         *  items[i] = {id, name, mime, size}, id — относительный путь "shared/…" в кэше.
         *  Сами байты читаются по частям через readSharedChunk. */
        @android.webkit.JavascriptInterface
        public String takePendingShare() {
            // Пока копирование идёт, очередь неполная — сообщаем JS, чтобы спросил позже.
            if (activity.shareCopyBusy) {
                return "{\"busy\":true}";
            }
            JSONObject out = new JSONObject();
            synchronized (shareLock) {
                try {
                    if (activity.pendingShareText != null && !activity.pendingShareText.isEmpty()) {
                        out.put("text", activity.pendingShareText);
                    }
                    // The item objects go out as a JSON array; the text key is left out when there
                    // is no text.
                    out.put("items", new org.json.JSONArray(activity.pendingShareItems));
                } catch (Exception ignored) {}
                // Both queues are emptied under the same lock, so each item is delivered once; the
                // files stay in the cache until discardSharedFile or the next creation.
                activity.pendingShareText = null;
                activity.pendingShareItems.clear();
            }
            return out.toString();
        }

        /** Читает кусок файла раздачи (до 512 КБ) и возвращает его в base64;
         *  "" — ошибка или конец файла. */
        @android.webkit.JavascriptInterface
        public String readSharedChunk(String id, int offset, int maxLen) {
            try {
                File f = activity.sharedFileFor(id);
                if (f == null || !f.isFile()) return "";
                long len = f.length();
                // A negative offset, a non-positive length, or an offset at or past the end all
                // return the empty string, the same signal as end of file.
                if (offset < 0 || maxLen <= 0 || offset >= len) return "";
                // Example: a 1 000 000-byte file at offset 524 288 with maxLen 600 000 is capped
                // to 524 288, then cut to 475 712, the bytes that remain.
                if (maxLen > 512 * 1024) maxLen = 512 * 1024;
                if (offset + maxLen > len) maxLen = (int) (len - offset);
                byte[] buf = new byte[maxLen];
                int got = 0;
                try (java.io.FileInputStream fi = new java.io.FileInputStream(f)) {
                    long skipped = 0;
                    // skip can move fewer bytes than asked, so it repeats until offset is reached
                    // or it makes no progress.
                    while (skipped < offset) {
                        long s = fi.skip(offset - skipped);
                        if (s <= 0) break;
                        skipped += s;
                    }
                    // read can also return fewer bytes than asked, so the loop fills the buffer or
                    // stops at end of stream.
                    while (got < maxLen) {
                        int r = fi.read(buf, got, maxLen - got);
                        if (r < 0) break;
                        got += r;
                    }
                }
                if (got <= 0) return "";
                // A short read is trimmed so the base64 covers only the bytes actually read.
                if (got < buf.length) {
                    byte[] trimmed = new byte[got];
                    System.arraycopy(buf, 0, trimmed, 0, got);
                    buf = trimmed;
                }
                // NO_WRAP keeps the result on one line for the JavaScript string.
                return android.util.Base64.encodeToString(buf, android.util.Base64.NO_WRAP);
            } catch (Exception e) {
                return "";
            }
        }

        /** Удаляет файл раздачи, когда он передан или раздача отменена. */
        @android.webkit.JavascriptInterface
        public void discardSharedFile(String id) {
            // Only ids that pass sharedFileFor's checks are deleted; any other id is ignored
            // silently.
            File f = activity.sharedFileFor(id);
            if (f != null) {
                try { f.delete(); } catch (Exception ignored) {}
            }
        }

        /** Снимает уведомления о новых сообщениях. */
        @android.webkit.JavascriptInterface
        public void clearMessageBadge() {
            CallMessagingService.cancelMessageNotifications(activity);
        }

        /** Диагностика аудио-маршрута в JSON: mode, spk, comm (тип устройства связи или -1),
         *  bt, sco (0/1), громкость разговорного потока и флаг активного звонка. */
        @android.webkit.JavascriptInterface
        public String audioRouteDebug() {
            try {
                AudioManager am = (AudioManager) activity.getSystemService(AUDIO_SERVICE);
                if (am == null) return "{\"am\":false}";
                StringBuilder sb = new StringBuilder("{");
                sb.append("\"mode\":").append(am.getMode());
                sb.append(",\"spk\":").append(am.isSpeakerphoneOn());
                int comm = -1;
                if (Build.VERSION.SDK_INT >= 31) {
                    AudioDeviceInfo c = am.getCommunicationDevice();
                    if (c != null) comm = c.getType();
                }
                sb.append(",\"comm\":").append(comm);
                int hasBt = 0, sco = 0;
                try {
                    if (Build.VERSION.SDK_INT >= 31) {
                        hasBt = activity.hasBtOutput(am) ? 1 : 0;
                        // API 31 and later judge SCO by the communication device, API 26-30 read
                        // the SCO flag, and older releases report 0 for both.
                        sco = comm == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ? 1 : 0;
                    } else if (Build.VERSION.SDK_INT >= 26) {
                        hasBt = activity.hasBtOutput(am) ? 1 : 0;
                        sco = am.isBluetoothScoOn() ? 1 : 0;
                    }
                } catch (Exception ignored) {}
                sb.append(",\"bt\":").append(hasBt);
                sb.append(",\"sco\":").append(sco);
                sb.append(",\"vcv\":").append(am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
                sb.append(",\"vcvMax\":").append(am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
                sb.append(",\"active\":").append(activity.callAudioActive);
                sb.append("}");
                return sb.toString();
            } catch (Exception e) {
                // Errors report only the exception's class name.
                return "{\"err\":\"" + e.getClass().getSimpleName() + "\"}";
            }
        }

        /** Как consumePendingAnswer, но только если ответ относится к звонку от respId
         *  (или caller id неизвестен). Чужой pending не сбрасывается. */
        @android.webkit.JavascriptInterface
        public boolean consumePendingAnswerFor(String respId) {
            if (pendingAnswerUntil == 0 || System.currentTimeMillis() > pendingAnswerUntil) return false;
            int target = CallMessagingService.parseIntSafe(respId);
            // Example: with pending caller 42, respId "42" consumes it and "7" leaves it for the
            // right call. An unknown caller (0), or a respId that parses to 0, consumes it as
            // well.
            if (pendingAnswerFrom == 0 || target == 0 || pendingAnswerFrom == target) {
                pendingAnswerUntil = 0;
                return true;
            }
            return false;
        }

        /** Включить call-mode аудио. routePref: "speaker" — громкая связь, иначе bt/трубка. */
        @android.webkit.JavascriptInterface
        public void enterCallAudio(String routePref) {
            // null becomes empty, which enterCallAudioInternal treats like any non-speaker
            // preference.
            activity.enterCallAudioInternal(routePref == null ? "" : routePref);
        }

        /** Отпустить call-mode аудио. Идемпотентно. */
        @android.webkit.JavascriptInterface
        public void exitCallAudio() {
            activity.exitCallAudioInternal();
        }

        /** Смена вывода звука во время звонка: "bluetooth", "speaker" или другое (трубка/bt). */
        @android.webkit.JavascriptInterface
        public void setAudioOutput(String output) {
            if (output == null) return;
            if ("bluetooth".equals(output)) {
                // Clears the forced speaker so polling may keep Bluetooth, but leaves the
                // correction count as it is, unlike setCommunicationRouteInternal; with no
                // Bluetooth output the route lands on the earpiece.
                activity.speakerForced = false;
                activity.applyCallRoute("bt");
            } else {
                // "speaker" forces the speaker; any other value, such as "earpiece", asks for
                // Bluetooth with an earpiece fallback.
                activity.setCommunicationRouteInternal("speaker".equals(output));
            }
        }

        @android.webkit.JavascriptInterface
        public void startCallKeepAlive() {
            // The page controls the keep-alive lifecycle; this bridge only forwards start and
            // stop.
            CallKeepAliveService.start(activity);
        }

        @android.webkit.JavascriptInterface
        public void stopCallKeepAlive() {
            CallKeepAliveService.stop(activity);
        }

    }
}

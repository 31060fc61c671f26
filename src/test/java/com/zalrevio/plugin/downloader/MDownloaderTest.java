/*
 * Drives MDownloader through Cordova execute against a MockWebServer that serves fixed JSON
 * documents and files by path and records every request. setUp creates data/app.db with an orders
 * table before each test, and query reopens that database to read back what the plugin stored. run
 * polls the recorder until the call ends and returns every message as raw text. The tests cover
 * loading JSON documents into tables by GET, POST and from local files, error answers, a
 * compatible mode that adds missing tables and columns, multi-file downloads with their modes, and
 * interruption.
 */
package com.zalrevio.plugin.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.plugin.MDownloader;
import com.zalrevio.testutil.AppTestSupport;
import com.zalrevio.testutil.AppTestSupport.Recorder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * MDownloader as Cordova calls it, against a file server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class MDownloaderTest {
    /**
     * A successful document: code 0, a rule naming the orders table, and two orders rows.
     */
    private static final String ORDERS = "{\"code\": 0, \"rule\": {\"tables\": [\"orders\"]}, \"data\": {\"orders\": "
            + "[{\"id\": 1, \"title\": \"a\"}, {\"id\": 2, \"title\": \"b\"}]}}";

    private final MockWebServer server = new MockWebServer();
    /**
     * Every request the server received, in arrival order, so a test can inspect the latest one.
     */
    private final List<RecordedRequest> requests = new ArrayList<>();
    private ActivityController<DaemonActivity> controller;
    private MDownloader plugin;
    private File files;

    @Before
    public void setUp() throws Exception {
        // Answers by exact path. Any other path gets 404, which the not-found and missing-file
        // cases rely on.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                switch (request.getPath()) {
                    case "/orders":
                        return new MockResponse().setBody(ORDERS);
                    case "/orders/post":
                        return new MockResponse().setBody("{\"code\": 0, \"rule\": {\"tables\": [\"orders\"]}, "
                                + "\"data\": {\"orders\": [{\"id\": 3, \"title\": \"c\"}]}}");
                    // Carries a memo column that orders lacks and a notes table that does not
                    // exist; there is no rule.
                    case "/compatible":
                        return new MockResponse().setBody("{\"code\": 0, \"data\": {\"orders\": [{\"id\": 4, "
                                + "\"title\": \"d\", \"memo\": \"new column\"}], \"notes\": [{\"text\": \"new table\"}]}}");
                    // A nonzero code with a message. Its data rows must not be stored.
                    case "/failed":
                        return new MockResponse().setBody("{\"data\": {\"orders\": [{\"id\": 9, \"title\": \"x\"}]}, "
                                + "\"code\": 5, \"message\": \"数据未发布\"}");
                    case "/a.txt":
                        return new MockResponse().setBody("file a");
                    // 64 KiB throttled to 1 KiB per second takes about 64 seconds, so the transfer
                    // is still running when the interrupt arrives.
                    case "/slow.bin":
                        return new MockResponse().setBody(new Buffer().write(new byte[64 * 1024]))
                                .throttleBody(1024, 1, TimeUnit.SECONDS);
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
        controller = Robolectric.buildActivity(DaemonActivity.class).setup();
        plugin = AppTestSupport.plugin(controller.get(), "MDownloader");
        files = controller.get().getFilesDir();
        SQLiteDatabase db = db();
        // Only orders with id and title exists before any download; memo and notes do not.
        db.execSQL("CREATE TABLE orders (id INTEGER PRIMARY KEY, title TEXT)");
        db.close();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        server.shutdown();
        AppTestSupport.resetProcessState();
    }

    /**
     * Opens or creates the same file the plugin is pointed at, data/app.db under the files
     * directory. Callers must close it.
     */
    private SQLiteDatabase db() {
        File file = new File(files, "data/app.db");
        file.getParentFile().mkdirs();
        return SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    /**
     * Returns column 0 of every row as text, and closes both the cursor and the database.
     */
    private List<String> query(String sql) {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = db();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        db.close();
        return rows;
    }

    /**
     * Runs the action until a final (not kept) result; gives every message.
     */
    private List<String> run(String action, JSONArray args) throws Exception {
        Recorder recorder = new Recorder();
        plugin.execute(action, args, recorder);
        // Up to 400 checks at 25 ms. A kept result whose text begins with [2 also ends the wait,
        // so a [2] sent with the callback kept still returns.
        for (int i = 0; i < 400; i++) {
            for (PluginResult result : recorder.results) {
                if (!result.getKeepCallback() || result.getMessage().startsWith("[2")) {
                    List<String> messages = new ArrayList<>();
                    for (PluginResult r : recorder.results) messages.add(r.getMessage());
                    return messages;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no end");
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    @Test
    public void downloadDataByGetAndPostFillsTheStore() throws Exception {
        // A plain GET answers [1], then [2], and both rows land in orders.
        List<String> get = run("downloadData", new JSONArray().put(url("/orders")).put("data/app.db"));
        assertEquals("[1]", get.get(0));
        assertEquals("[2]", get.get(1));
        assertEquals("[a, b]", query("SELECT title FROM orders ORDER BY id").toString());

        // With httpMethod 2 the request goes out as POST, with the body fields form-encoded and
        // the header passed through.
        JSONObject post = new JSONObject().put("httpMethod", 2).put("httpBodyFields", new JSONObject().put("shop", "s1"))
                .put("httpHeaderFields", new JSONObject().put("X-Token", "t1"));
        assertEquals("[2]", run("downloadData", new JSONArray().put(url("/orders/post")).put("data/app.db").put(post)).get(1));
        RecordedRequest request = requests.get(requests.size() - 1);
        assertEquals("POST", request.getMethod());
        assertEquals("shop=s1", request.getBody().readUtf8());
        assertEquals("t1", request.getHeader("X-Token"));
        // the rule names orders, so the document replaces its rows
        assertEquals("[c]", query("SELECT title FROM orders").toString());
    }

    @Test
    public void failuresGiveTheirErrors() throws Exception {
        // Element 1 of the second message holds errCode and errMsg taken from the document. The
        // orders table stays empty.
        List<String> failed = run("downloadData", new JSONArray().put(url("/failed")).put("data/app.db"));
        JSONObject error = new JSONArray(failed.get(1)).getJSONObject(1);
        assertEquals(5, error.getInt("errCode"));
        assertEquals("数据未发布", error.getString("errMsg"));
        assertTrue(query("SELECT title FROM orders").isEmpty());

        // A 404 path gives a second message containing the plugin's url error text.
        List<String> notFound = run("downloadData", new JSONArray().put(url("/nothing")).put("data/app.db"));
        assertTrue(notFound.get(1).contains("请求url错误"));

        // Without compatible mode, the unknown column and table make the second message start with
        // code 3.
        List<String> missingTable = run("downloadData", new JSONArray().put(url("/compatible")).put("data/app.db"));
        assertEquals(3, new JSONArray(missingTable.get(1)).getInt(0));
    }

    @Test
    public void compatibleModeCreatesWhatIsMissingAndClearCompatibleCacheDropsIt() throws Exception {
        // With compatibleNotExist true, the memo column and the notes table are created and
        // filled.
        JSONObject compatible = new JSONObject().put("compatibleNotExist", true);
        assertEquals("[2]", run("downloadData", new JSONArray().put(url("/compatible")).put("data/app.db").put(compatible)).get(1));
        assertEquals("[new column]", query("SELECT memo FROM orders").toString());
        assertEquals("[new table]", query("SELECT text FROM notes").toString());

        Recorder clear = new Recorder();
        // Must succeed, drop the notes table that compatible mode created, and leave the d row in
        // orders.
        plugin.execute("clearCompatibleCache", new JSONArray(), clear);
        assertFalse(clear.lastIsError());
        assertTrue(query("SELECT name FROM sqlite_master WHERE name = 'notes'").isEmpty());
        assertEquals("[d]", query("SELECT title FROM orders").toString());
    }

    @Test
    public void downloadDataFromFilesReadsAllFilesOrRefusesAMissingOne() throws Exception {
        // Two local documents with rows 1, 2 and 7; all three end up in orders as a, b, g.
        File first = new File(files, "json/1.json");
        first.getParentFile().mkdirs();
        Files.write(first.toPath(), ORDERS.getBytes("UTF-8"));
        Files.write(new File(files, "json/2.json").toPath(),
                "{\"code\": 0, \"data\": {\"orders\": [{\"id\": 7, \"title\": \"g\"}]}}".getBytes("UTF-8"));

        // File paths and the database path are given relative to the files directory.
        List<String> done = run("downloadDataFromFiles", new JSONArray().put(new JSONArray().put("json/1.json").put("json/2.json")).put("data/app.db"));
        assertEquals("[2]", done.get(1));
        assertEquals("[a, b, g]", query("SELECT title FROM orders ORDER BY id").toString());

        // One missing file in the list makes the call answer errMsg "file does not exist".
        List<String> missing = run("downloadDataFromFiles", new JSONArray().put(new JSONArray().put("json/1.json").put("json/none.json")).put("data/app.db"));
        assertEquals("file does not exist", new JSONArray(missing.get(1)).getJSONObject(1).getString("errMsg"));
    }

    @Test
    public void downloadFileStopsAtAMissingFileOnlyInMode0() throws Exception {
        // The first entry gets 404 from the server; the second exists.
        JSONArray list = new JSONArray().put(new JSONObject().put("url", url("/missing.txt")).put("path", "dl/missing.txt"))
                .put(new JSONObject().put("url", url("/a.txt")).put("path", "dl/a.txt"));

        // With mode 0: the first message carries an id, the second has code 3 with the failed path
        // and errCode 404, the third is [2], and a.txt is never written.
        List<String> stopped = run("downloadFile", new JSONArray().put(list).put(new JSONObject().put("mode", 0)));
        assertTrue(new JSONArray(stopped.get(0)).getJSONObject(1).has("id"));
        JSONArray failed = new JSONArray(stopped.get(1));
        assertEquals(3, failed.getInt(0));
        assertEquals("dl/missing.txt", failed.getJSONObject(1).getString("path"));
        assertEquals(404, failed.getJSONObject(2).getInt("errCode"));
        assertEquals("[2]", stopped.get(2));
        assertFalse(new File(files, "dl/a.txt").exists());

        // With mode 1 the list goes on. The third message has code 4 with a.txt's path and the
        // numbers 1 and 2, and the file holds the served text.
        List<String> goesOn = run("downloadFile", new JSONArray().put(list).put(new JSONObject().put("mode", 1)));
        JSONArray progress = new JSONArray(goesOn.get(2));
        assertEquals(4, progress.getInt(0));
        assertEquals("dl/a.txt", progress.getJSONObject(1).getString("path"));
        assertEquals(1, progress.getInt(2));
        assertEquals(2, progress.getInt(3));
        assertEquals("file a", new String(Files.readAllBytes(new File(files, "dl/a.txt").toPath()), "UTF-8"));

        Recorder refused = new Recorder();
        // An entry without a path is refused, and the refusal text is checked.
        plugin.execute("downloadFile", new JSONArray().put(new JSONArray().put(new JSONObject().put("url", url("/a.txt")))), refused);
        // Polls up to 100 × 25 ms for the single answer.
        for (int i = 0; i < 100 && refused.results.isEmpty(); i++) Thread.sleep(25);
        assertTrue(refused.lastMessage().contains("参数不合法"));
    }

    @Test
    public void interruptDownloadStopsARunningTransferOnly() throws Exception {
        JSONArray list = new JSONArray().put(new JSONObject().put("url", url("/slow.bin")).put("path", "dl/slow.bin"))
                .put(new JSONObject().put("url", url("/a.txt")).put("path", "dl/a2.txt"));
        Recorder transfer = new Recorder();
        plugin.execute("downloadFile", new JSONArray().put(list), transfer);
        for (int i = 0; i < 100 && transfer.results.isEmpty(); i++) Thread.sleep(25);
        // The first message carries the id that identifies this download list to
        // interruptDownload.
        long id = new JSONArray(transfer.results.get(0).getMessage()).getJSONObject(1).getLong("id");

        Recorder interrupt = new Recorder();
        // Answers at once with the same id and interrupted set to true.
        plugin.execute("interruptDownload", new JSONArray().put(id), interrupt);
        JSONObject result = new JSONObject(interrupt.lastMessage());
        assertEquals(id, result.getLong("id"));
        assertTrue(result.getBoolean("interrupted"));
        // the file that was downloading stops and leaves no partial copy; no progress follows
        File slow = new File(files, "dl/slow.bin");
        // Waits for the partial file to be removed, then 1.5 s more so any late progress or a
        // start of the second entry would show.
        for (int i = 0; i < 120 && slow.exists(); i++) Thread.sleep(25);
        Thread.sleep(1500);
        assertFalse(slow.exists());
        assertEquals(1, transfer.results.size());
        // The second entry is never started after the interrupt.
        assertFalse(new File(files, "dl/a2.txt").exists());

        Recorder unknown = new Recorder();
        // Interrupting the same id again is an error with the plugin's fixed text.
        plugin.execute("interruptDownload", new JSONArray().put(id), unknown);
        assertTrue(unknown.lastIsError());
        assertEquals("\"无法停止该下载队列。该下载队列已完成或者不存在\"", unknown.lastMessage());
    }
}

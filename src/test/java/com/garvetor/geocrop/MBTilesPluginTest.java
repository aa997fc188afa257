/*
 * Drives each MBTilesPlugin method through the running MainActivity bridge with AppRun, so options
 * travel as the web layer sends them and answers come back as the scripts the bridge evaluates.
 * Helpers build fixtures in the activity's cache directory: a two-tile MBTiles database, plain
 * overlay files, a local HTTP server and a socket that breaks mid-body. Calls that open the file
 * picker return null from send and are finished by AppRun.pick, which must come after them. Checks
 * then read the files the plugin leaves under the app's files directory.
 */
package com.garvetor.geocrop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Each job through MainActivity's bridge, as the web layer calls it; options in lenient JSON. */
@RunWith(RobolectricTestRunner.class)
public class MBTilesPluginTest {

    /**
     * Base64 tile bodies stored in the fixture database; getTile answers are compared against
     * these same strings, so they only need to be distinct and decodable.
     */
    static final String PNG = "iVBORw==", JPEG = "/9j/AA==";

    /**
     * A new AppRun per test instance; start() below clears its shared script log before each test.
     */
    AppRun app = new AppRun();
    /**
     * Authorization header of the latest request that serve() handled, null when that request had
     * none.
     */
    String authorization;

    @Before
    public void start() {
        app.start();
    }

    JSONObject call(String method, String options) throws Exception {
        // org.json parses unquoted keys and single-quoted strings, so options may be written
        // leniently; send adds the callbackId.
        return app.send("{pluginId:'MBTilesPlugin',methodName:'" + method + "',options:" + options + "}");
    }

    JSONObject data(String method, String options) throws Exception {
        // Throws if the answer is null or has no data, as a failed or waiting call gives.
        return call(method, options).getJSONObject("data");
    }

    JSONObject pick(String method, String options, Uri uri) throws Exception {
        // A null answer shows the call was saved to wait for the picker; app.pick then supplies
        // the result and returns the final answer.
        assertNull(call(method, options));
        return app.pick(uri);
    }

    static void assertError(String message, JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        assertEquals(message, answer.getJSONObject("error").getString("message"));
    }

    File file(String name, String content) throws Exception {
        // Fixtures live in the cache directory, outside the mbtiles and overlays folders that
        // tests count.
        return Files.write(new File(app.activity.getCacheDir(), name).toPath(), content.getBytes()).toFile();
    }

    JSONObject overlay(String name, String content) throws Exception {
        return pick("pickAndImportOverlay", "{}", Uri.fromFile(file(name, content))).getJSONObject("data");
    }

    /** An MBTiles file with a PNG tile at z1 x0 y0 and a JPEG tile at z1 x1 y1 (TMS rows 1 and 0). */
    File mbtiles() {
        File file = new File(app.activity.getCacheDir(), "map.mbtiles");
        // Removes any earlier copy so CREATE TABLE does not fail when a test builds the fixture
        // more than once.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // Tiles are stored by TMS row, flipped from XYZ as row = 2^z - 1 - y: at z1, y0 becomes
        // row 1 and y1 becomes row 0.
        db.execSQL("INSERT INTO metadata VALUES ('minzoom', '2'), ('maxzoom', '9'), ('bounds', '5,45,10,47'), ('center', '8,46,6')");
        db.execSQL("INSERT INTO tiles VALUES (1, 0, 1, ?), (1, 1, 0, ?)",
            new Object[] { android.util.Base64.decode(PNG, 0), android.util.Base64.decode(JPEG, 0) });
        db.close();
        return file;
    }

    JSONObject importFile() throws Exception {
        return pick("pickAndImport", "{}", Uri.fromFile(mbtiles())).getJSONObject("data");
    }

    File dir(String name) {
        return new File(app.activity.getFilesDir(), name);
    }

    /** Serves the MBTiles file from 127.0.0.1, with 404 at /missing and ten bytes at /tiny. */
    String serve() throws Exception {
        byte[] map = Files.readAllBytes(mbtiles().toPath());
        // Port 0 lets the system choose a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String path = exchange.getRequestURI().getPath();
            // /tiny answers ten zero bytes with status 200, to reach the plugin's size check
            // rather than its status check.
            byte[] body = path.equals("/tiny") ? new byte[10] : map;
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sends half of the MBTiles file, then drops the connection once the download has begun. */
    String drop() throws Exception {
        byte[] map = Files.readAllBytes(mbtiles().toPath());
        // Loopback only, with a backlog of one; a single connection is accepted.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                // The header promises the whole file, so the client expects more than the half
                // that follows.
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + map.length + "\r\n\r\n").getBytes());
                socket.getOutputStream().write(map, 0, map.length / 2);
                while (dir("mbtiles").list().length == 0) Thread.sleep(10);
                // Linger zero makes the close at the end of the try send a reset, which the client
                // reports as "Connection reset".
                socket.setSoLinger(true, 0);
            } catch (Exception e) { throw new RuntimeException(e); }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/drop";
    }

    @Test
    public void pickAndImportCopiesThePickedFileAndReadsItsMetadata() throws Exception {
        File source = mbtiles();
        assertNull(call("pickAndImport", "{name:'Alps'}"));
        // peek leaves the picker request queued for app.pick to consume.
        Intent picker = shadowOf(app.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));

        JSONObject info = app.pick(Uri.fromFile(source)).getJSONObject("data");
        assertTrue(info.getString("id").startsWith("mbt_"));
        // The random id is cut out before comparing; a file this small rounds to "0.0" MB.
        assertEquals("{\"name\":\"Alps\",\"fileSize\":" + source.length() + ",\"fileSizeMB\":\"0.0\",\"minZoom\":2,\"maxZoom\":9,"
            + "\"bounds\":\"5,45,10,47\",\"center\":\"8,46,6\"}", info.toString().replaceFirst("\"id\":\"\\w+\",", ""));
        File copy = new File(dir("mbtiles"), info.getString("id") + ".mbtiles");
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void pickAndImportLeavesTheMainThreadFreeWhileItCopies() throws Exception {
        byte[] map = Files.readAllBytes(mbtiles().toPath());
        File slow = new File(app.activity.getCacheDir(), "slow.mbtiles");
        // A named pipe: the plugin's read blocks until the provider thread writes, and sees end of
        // file only when that thread closes the stream.
        new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor();
        boolean[] free = { false };
        Thread provider = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(slow)) {
                out.write(map);
                CountDownLatch main = new CountDownLatch(1);
                new Handler(Looper.getMainLooper()).post(main::countDown);
                // The stream stays open during this wait, and the posted task runs only when the
                // main looper gets to idle; a copy that blocked the main thread would make the
                // wait time out and leave free false.
                free[0] = main.await(5, TimeUnit.SECONDS);
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        provider.start();
        assertTrue(pick("pickAndImport", "{}", Uri.fromFile(slow)).getBoolean("success"));
        provider.join();
        assertTrue(free[0]);
    }

    @Test
    public void pickAndImportRejectsACancelledPickerAndATooSmallFile() throws Exception {
        assertError("File selection cancelled", pick("pickAndImport", "{}", null));
        // A 99-byte file is rejected as too small, and neither failure leaves a copy behind.
        assertError("File too small to be MBTiles", pick("pickAndImport", "{}", Uri.fromFile(file("small", "x".repeat(99)))));
        assertEquals(0, dir("mbtiles").list().length);
    }

    @Test
    public void listGivesTheSidecarOfEveryImportedFile() throws Exception {
        assertEquals("[]", data("list", "{}").getJSONArray("items").toString());
        JSONObject first = importFile(), second = importFile();
        // Without a name option the import is named "Untitled".
        assertEquals("Untitled", first.getString("name"));
        String items = data("list", "{}").getJSONArray("items").toString();
        // Checks containment rather than position, so the order of the list does not matter.
        assertTrue(items.contains(first.toString()) && items.contains(second.toString()));
    }

    @Test
    public void getTileReadsTheTmsRowAndTellsPngFromJpeg() throws Exception {
        String id = importFile().getString("id");
        JSONObject png = data("getTile", "{id:'" + id + "',z:1,x:0,y:0}");
        assertEquals(PNG + "image/png", png.getString("data") + png.getString("contentType"));
        JSONObject jpeg = data("getTile", "{id:'" + id + "',z:1,x:1,y:1}");
        assertEquals(JPEG + "image/jpeg", jpeg.getString("data") + jpeg.getString("contentType"));

        // z1 x0 y1 maps to TMS row 0 at column 0, where no tile exists, so the call succeeds with
        // no data.
        assertFalse(data("getTile", "{id:'" + id + "',z:1,x:0,y:1}").has("data"));
        // An unknown id also answers empty data rather than an error.
        assertFalse(data("getTile", "{id:'mbt_0',z:1,x:0,y:0}").has("data"));
        assertError("No id provided", call("getTile", "{z:1}"));
    }

    @Test
    public void importFromUrlDownloadsWithTheTokenAndReportsProgress() throws Exception {
        String url = serve();
        // The listener call stays saved, so send returns null; progress events later arrive under
        // callbackId 'progress'.
        assertNull(app.send("{callbackId:'progress',pluginId:'MBTilesPlugin',methodName:'addListener',"
            + "options:{eventName:'mbtDownloadProgress'}}"));

        JSONObject info = data("importFromUrl", "{url:'" + url + "/map.mbtiles',token:'secret',name:'Remote'}");
        assertEquals("Bearer secret", authorization);
        assertEquals("Remote", info.getString("name"));
        assertEquals(9, info.getInt("maxZoom"));
        assertTrue(new File(dir("mbtiles"), info.getString("id") + ".mbtiles").exists());
        assertEquals(info.toString(), data("list", "{}").getJSONArray("items").get(0).toString());
        long size = info.getLong("fileSize");
        // The last progress event reports received and total both equal to the downloaded file's
        // size.
        assertTrue(AppRun.sent.toString().contains("\"callbackId\":\"progress\",\"pluginId\":\"MBTilesPlugin\",\"methodName\":"
            + "\"addListener\",\"success\":true,\"data\":{\"received\":" + size + ",\"total\":" + size + "}"));
    }

    @Test
    public void importFromUrlRejectsABadStatusATooSmallBodyADropAndNoUrl() throws Exception {
        String url = serve();
        assertError("Server returned 404", call("importFromUrl", "{url:'" + url + "/missing'}"));
        assertError("Downloaded file too small", call("importFromUrl", "{url:'" + url + "/tiny'}"));
        assertError("Download failed: Connection reset", call("importFromUrl", "{url:'" + drop() + "'}"));
        // No token was passed, so the last request served carried no Authorization header.
        assertNull(authorization);
        // None of the failed downloads leaves a file in the mbtiles folder.
        assertEquals(0, dir("mbtiles").list().length);
        assertError("No URL provided", call("importFromUrl", "{}"));
    }

    @Test
    public void deleteFileClosesAndRemovesTheFileAndItsSidecar() throws Exception {
        String tile = "{id:'" + importFile().getString("id") + "',z:1,x:0,y:0}";
        assertTrue(data("getTile", tile).has("data"));

        assertTrue(call("deleteFile", tile).getBoolean("success"));
        assertEquals(0, dir("mbtiles").list().length);
        // After deletion the same tile request still succeeds but reads nothing.
        assertFalse(data("getTile", tile).has("data"));
        assertError("No id provided", call("deleteFile", "{}"));
    }

    @Test
    public void pickAndImportOverlayCopiesThePickedFile() throws Exception {
        // a content:// URI, as the system picker gives, served by the app's FileProvider
        Uri uri = FileProvider.getUriForFile(app.activity, "com.garvetor.geocrop.fileprovider", file("Roads.GPX", "<gpx/>"));
        JSONObject info = pick("pickAndImportOverlay", "{name:'Roads'}", uri).getJSONObject("data");
        assertTrue(info.getString("id").startsWith("ov_"));
        File copy = new File(dir("overlays"), info.getString("id") + ".gpx");
        // JSONObject.toString escapes slashes as \/, undone here so the path compares as written.
        assertEquals("{\"name\":\"Roads\",\"ext\":\"gpx\",\"fileSize\":6,\"fileSizeMB\":\"0.0\",\"filePath\":\"" + copy + "\"}",
            info.toString().replaceFirst("\"id\":\"\\w+\",", "").replace("\\/", "/"));
        assertEquals("<gpx/>", Files.readString(copy.toPath()));
    }

    @Test
    public void pickAndImportOverlayTakesTheExtensionFromThePathElseGeojsonAndRejectsCancel() throws Exception {
        JSONObject fromPath = overlay("track.KML", "<kml/>");
        // The extension is lowercased from the file name, and without a name option the overlay is
        // named "Overlay".
        assertEquals("kml Overlay", fromPath.getString("ext") + " " + fromPath.getString("name"));
        // A file name with no extension falls back to geojson.
        assertEquals("geojson", overlay("plain", "{}").getString("ext"));
        assertError("cancelled", pick("pickAndImportOverlay", "{}", null));
    }

    @Test
    public void deleteOverlayFileRemovesOnlyThatOverlay() throws Exception {
        String gone = overlay("a.geojson", "{}").getString("id"), kept = overlay("b.kml", "<kml/>").getString("id");

        assertTrue(call("deleteOverlayFile", "{id:'" + gone + "'}").getBoolean("success"));
        // Only the kept overlay's file remains, named by its id and its own extension.
        assertArrayEquals(new String[] { kept + ".kml" }, dir("overlays").list());
        assertError("No id", call("deleteOverlayFile", "{}"));
    }
}

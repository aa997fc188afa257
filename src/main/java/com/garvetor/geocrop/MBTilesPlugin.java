/*
 * Imports MBTiles tile databases and overlay files into app-internal storage, lists and deletes
 * them, and serves single tiles to the web layer as base64. An MBTiles import, from the system
 * document picker or an HTTP download, copies the bytes to files/mbtiles under a generated "mbt_"
 * id. It then reads zoom, bounds and center through readMetadata and writes a JSON sidecar beside
 * the database; list returns those sidecars. getTile opens databases lazily through getDb and
 * caches them in openDbs, and deleteFile closes and drops that cached handle before removing
 * files. Overlay imports go to files/overlays and keep their source extension.
 */
package com.garvetor.geocrop;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@CapacitorPlugin(name = "MBTilesPlugin")
public class MBTilesPlugin extends Plugin {

    private static final String TAG = "MBTilesPlugin";
    /**
     * Read-only handles keyed by id: getDb fills an entry on the first tile request for that id,
     * and only deleteFile closes and removes it, so handles stay open between calls.
     */
    private final Map<String, SQLiteDatabase> openDbs = new HashMap<>();

    // ── Open native file picker ───────────────────────────────────────────
    @PluginMethod
    public void pickAndImport(PluginCall call) {
        // Any openable document of any MIME type is accepted, so file type is checked only later,
        // by size and by opening it as SQLite.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // The callback is found by this name, so it must match the @ActivityCallback method; the
        // same call object is handed back there.
        startActivityForResult(call, intent, "onFilePicked");
    }

    @ActivityCallback
    private void onFilePicked(PluginCall call, androidx.activity.result.ActivityResult result) {
        // A cancelled picker, or a result without a data intent, rejects before anything is
        // written.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("File selection cancelled");
            return;
        }

        Uri uri = result.getData().getData();
        // Options of the original call, such as name, are still readable here after the picker
        // returns.
        String name = call.getString("name", "Untitled");
        // The id names both the copied database and its sidecar: "mbt_" followed by the epoch
        // millisecond count.
        String mbtId = "mbt_" + System.currentTimeMillis();

        // The copy and the SQLite work run on a worker thread, and the call is resolved or
        // rejected from that thread.
        new Thread(() -> {
        try {
            // Copy to app-internal storage
            File destDir = new File(getContext().getFilesDir(), "mbtiles");
            if (!destDir.exists()) destDir.mkdirs();
            File destFile = new File(destDir, mbtId + ".mbtiles");

            InputStream is = getContext().getContentResolver().openInputStream(uri);
            if (is == null) { call.reject("Cannot open file"); return; }

            FileOutputStream fos = new FileOutputStream(destFile);
            byte[] buf = new byte[65536];
            int n; long total = 0;
            // Copies in 64 KiB chunks; total counts every byte written and is later reported as
            // fileSize.
            while ((n = is.read(buf)) != -1) { fos.write(buf, 0, n); total += n; }
            fos.close(); is.close();

            // An SQLite header alone is 100 bytes, so anything shorter cannot be a database and
            // the copy is removed.
            if (total < 100) {
                destFile.delete();
                call.reject("File too small to be MBTiles");
                return;
            }

            // Read metadata
            SQLiteDatabase db = SQLiteDatabase.openDatabase(
                destFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY
            );
            // A file with no metadata table still imports, because readMetadata returns an empty
            // object and the defaults below apply.
            JSObject meta = readMetadata(db);
            db.close();

            // Build result
            JSObject info = new JSObject();
            info.put("id", mbtId);
            info.put("name", name);
            info.put("fileSize", total);
            // Example: 5242880 bytes gives "5.0". The default locale is used, so the decimal
            // separator may be a comma.
            info.put("fileSizeMB", String.format("%.1f", total / 1048576.0));
            // Without minzoom or maxzoom rows, the range falls back to 0 to 18.
            info.put("minZoom", meta.optInt("minZoom", 0));
            info.put("maxZoom", meta.optInt("maxZoom", 18));
            info.put("bounds", meta.optString("bounds", ""));
            info.put("center", meta.optString("center", ""));

            // Save sidecar
            File sidecar = new File(destDir, mbtId + ".json");
            // list reads these sidecars back, and the sidecar is written only after the metadata
            // step succeeds.
            FileOutputStream sfos = new FileOutputStream(sidecar);
            sfos.write(info.toString().getBytes("UTF-8"));
            sfos.close();

            call.resolve(info);
        } catch (Exception e) {
            Log.e(TAG, "Import failed", e);
            // The path is rebuilt because destFile is scoped inside the try block.
            new File(new File(getContext().getFilesDir(), "mbtiles"), mbtId + ".mbtiles").delete();
            call.reject("Import failed: " + e.getMessage());
        }
        }).start();
    }

    // ── List imported files ───────────────────────────────────────────────
    @PluginMethod
    public void list(PluginCall call) {
        try {
            File dir = new File(getContext().getFilesDir(), "mbtiles");
            JSObject result = new JSObject();
            org.json.JSONArray items = new org.json.JSONArray();
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        // Only sidecars are reported, so a database file without a .json next to
                        // it is not listed.
                        if (f.getName().endsWith(".json")) {
                            String json = new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
                            // One malformed sidecar throws and rejects the whole list.
                            items.put(new org.json.JSONObject(json));
                        }
                    }
                }
            }
            result.put("items", items);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("List failed: " + e.getMessage());
        }
    }

    // ── Get tile from MBTiles database ────────────────────────────────────
    @PluginMethod
    public void getTile(PluginCall call) {
        String mbtId = call.getString("id");
        // Missing coordinates default to 0, which requests tile 0/0/0.
        int z = call.getInt("z", 0);
        int x = call.getInt("x", 0);
        int y = call.getInt("y", 0);

        if (mbtId == null) { call.reject("No id provided"); return; }

        // Example: z=2, y=0 gives tmsY = 4 - 1 - 0 = 3. XYZ rows count from the north edge and TMS
        // rows from the south.
        try {
            // Flip Y for TMS scheme (standard MBTiles)
            int tmsY = (1 << z) - 1 - y;

            // The first request for an id opens the database and caches it, and later requests
            // reuse that handle.
            SQLiteDatabase db = getDb(mbtId);
            // An unknown id, with no file on disk, resolves with data null instead of rejecting.
            if (db == null) {
                // Silently return empty tile — no error
                JSObject empty = new JSObject();
                empty.put("data", null);
                call.resolve(empty);
                return;
            }

            String[] args = { String.valueOf(z), String.valueOf(x), String.valueOf(tmsY) };
            Cursor cursor = db.rawQuery(
                "SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                args
            );

            JSObject result = new JSObject();
            if (cursor.moveToFirst()) {
                byte[] bytes = cursor.getBlob(0);
                // A null or zero-length blob resolves with data null and no contentType.
                if (bytes != null && bytes.length > 0) {
                    // NO_WRAP keeps the base64 string on one line with no newlines.
                    result.put("data", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP));
                    // Detect PNG vs JPEG by magic bytes
                    boolean isPng = bytes.length >= 4
                        && bytes[0]==(byte)0x89 && bytes[1]==(byte)0x50
                        && bytes[2]==(byte)0x4E && bytes[3]==(byte)0x47;
                    // Any blob without the four-byte PNG signature is labelled image/jpeg.
                    result.put("contentType", isPng ? "image/png" : "image/jpeg");
                } else {
                    result.put("data", null);
                }
            } else {
                result.put("data", null);
            }
            cursor.close();
            call.resolve(result); // always resolve, never reject
        } catch (Exception e) {
            // Silently return empty
            JSObject result = new JSObject();
            result.put("data", null);
            call.resolve(result);
        }
    }

    // ── Import from HTTP URL ──────────────────────────────────────────────
    // Download runs on a background thread.
    // Progress is delivered via the "mbtDownloadProgress" event.
    @PluginMethod
    public void importFromUrl(PluginCall call) {
        String fileUrl = call.getString("url");
        // The empty default means no Authorization header is sent.
        String authToken = call.getString("token", "");
        String name = call.getString("name", "Untitled");

        if (fileUrl == null) { call.reject("No URL provided"); return; }

        new Thread(() -> {
            String mbtId = "mbt_" + System.currentTimeMillis();
            try {
                File destDir = new File(getContext().getFilesDir(), "mbtiles");
                if (!destDir.exists()) destDir.mkdirs();
                File destFile = new File(destDir, mbtId + ".mbtiles");

                URL url = new URL(fileUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                if (!authToken.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + authToken);
                }
                // The read timeout limits the wait for each read, not the whole download.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(600000); // 10 min

                // This sends the request. Only status 200 is accepted, and no destination file has
                // been opened yet when it rejects.
                int responseCode = conn.getResponseCode();
                if (responseCode != 200) {
                    conn.disconnect();
                    call.reject("Server returned " + responseCode);
                    return;
                }

                // This is -1 when the server sends no Content-Length, and progress events then
                // carry total -1.
                long contentLength = conn.getContentLengthLong();
                InputStream is = conn.getInputStream();
                FileOutputStream fos = new FileOutputStream(destFile);
                byte[] buf = new byte[65536];
                int n; long total = 0;
                long lastProgressBytes = 0;

                while ((n = is.read(buf)) != -1) {
                    fos.write(buf, 0, n);
                    total += n;

                    // Emit progress every 512 KB
                    if (total - lastProgressBytes >= 524288) {
                        // Example: with full 64 KiB reads an event fires every 8 reads; shorter
                        // reads delay it until the gap reaches 524288 bytes.
                        JSObject prog = new JSObject();
                        prog.put("received", total);
                        prog.put("total", contentLength);
                        notifyListeners("mbtDownloadProgress", prog);
                        lastProgressBytes = total;
                    }
                }
                // Final progress
                JSObject finalProg = new JSObject();
                finalProg.put("received", total);
                // total is set to received, so the last event shows a finished download even when
                // the length was unknown.
                finalProg.put("total", total);
                notifyListeners("mbtDownloadProgress", finalProg);

                fos.close(); is.close(); conn.disconnect();

                // Same 100-byte floor as the picker import: an SQLite header alone is that long.
                if (total < 100) {
                    destFile.delete();
                    call.reject("Downloaded file too small");
                    return;
                }

                SQLiteDatabase db = SQLiteDatabase.openDatabase(
                    destFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY
                );
                JSObject meta = readMetadata(db);
                db.close();

                JSObject info = new JSObject();
                info.put("id", mbtId);
                info.put("name", name);
                info.put("fileSize", total);
                info.put("fileSizeMB", String.format("%.1f", total / 1048576.0));
                info.put("minZoom", meta.optInt("minZoom", 0));
                info.put("maxZoom", meta.optInt("maxZoom", 18));
                info.put("bounds", meta.optString("bounds", ""));
                info.put("center", meta.optString("center", ""));

                File sidecar = new File(destDir, mbtId + ".json");
                FileOutputStream sfos = new FileOutputStream(sidecar);
                sfos.write(info.toString().getBytes("UTF-8"));
                sfos.close();

                call.resolve(info);
            } catch (Exception e) {
                Log.e(TAG, "importFromUrl failed", e);
                try {
                    File destDir = new File(getContext().getFilesDir(), "mbtiles");
                    new File(destDir, mbtId + ".mbtiles").delete();
                } catch (Exception ignored) {}
                // Before rejecting, the partial database file is removed; any failure during that
                // removal is ignored.
                call.reject("Download failed: " + e.getMessage());
            }
        }).start();
    }

    // ── Delete a file ─────────────────────────────────────────────────────
    @PluginMethod
    public void deleteFile(PluginCall call) {
        String mbtId = call.getString("id");
        if (mbtId == null) { call.reject("No id provided"); return; }
        try {
            // The cached handle is closed first, so that a later getTile for this id finds no file
            // and returns an empty tile.
            if (openDbs.containsKey(mbtId)) {
                openDbs.get(mbtId).close();
                openDbs.remove(mbtId);
            }
            File destDir = new File(getContext().getFilesDir(), "mbtiles");
            // The results of these deletes are ignored, so an unknown id still resolves.
            new File(destDir, mbtId + ".mbtiles").delete();
            new File(destDir, mbtId + ".json").delete();
            call.resolve(new JSObject());
        } catch (Exception e) {
            call.reject("Delete failed: " + e.getMessage());
        }
    }

    // ── Overlay import ────────────────────────────────────────────────────
    // Stores the raw file in app-internal storage and resolves with metadata.
    @PluginMethod
    public void pickAndImportOverlay(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(call, intent, "onOverlayFilePicked");
    }

    @ActivityCallback
    private void onOverlayFilePicked(PluginCall call, androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            // A cancelled picker rejects with "cancelled"; nothing is copied.
            call.reject("cancelled"); return;
        }
        Uri uri = result.getData().getData();
        String name = call.getString("name", "Overlay");
        new Thread(() -> {
            try {
            // Determine file extension from URI
            String ext = resolveExtension(uri);
            String overlayId = "ov_" + System.currentTimeMillis();
            File destDir = new File(getContext().getFilesDir(), "overlays");
            if (!destDir.exists()) destDir.mkdirs();
            File destFile = new File(destDir, overlayId + "." + ext);
            // The extension comes from outside the app, so the canonical parent must still be the
            // overlays directory; an extension containing "/../" is rejected.
            File destParent = destFile.getCanonicalFile().getParentFile();
            if (destParent == null || !destParent.equals(destDir.getCanonicalFile())) {
                call.reject("Invalid file name");
                return;
            }

            InputStream is = getContext().getContentResolver().openInputStream(uri);
            if (is == null) { call.reject("Cannot open file"); return; }
            FileOutputStream fos = new FileOutputStream(destFile);
            byte[] buf = new byte[65536];
            int n; long total = 0;
            while ((n = is.read(buf)) != -1) { fos.write(buf, 0, n); total += n; }
            fos.close(); is.close();

            JSObject info = new JSObject();
            info.put("id",       overlayId);
            info.put("name",     name);
            info.put("ext",      ext);
            info.put("fileSize", total);
            info.put("fileSizeMB", String.format("%.1f", total / 1048576.0));
            // The absolute path is returned for the web layer to load. Unlike MBTiles imports, no
            // sidecar is written and no size minimum applies.
            info.put("filePath", destFile.getAbsolutePath());
            call.resolve(info);
            } catch (Exception e) {
                Log.e(TAG, "pickAndImportOverlay failed", e);
                call.reject("Import failed: " + e.getMessage());
            }
        }).start();
    }

    @PluginMethod
    public void deleteOverlayFile(PluginCall call) {
        String overlayId = call.getString("id");
        if (overlayId == null) { call.reject("No id"); return; }
        File destDir = new File(getContext().getFilesDir(), "overlays");
        File[] listing = destDir.listFiles();
        if (listing != null) {
            for (File f : listing) {
                // The prefix match removes the id's file whatever its extension, e.g. "ov_" +
                // millis + ".kml".
                if (f.getName().startsWith(overlayId)) f.delete();
            }
        }
        // Resolves even when no file matched.
        call.resolve(new JSObject());
    }

    /** Resolve file extension from URI — tries content resolver metadata then URI path */
    private String resolveExtension(Uri uri) {
        // Try content resolver display name
        try {
            android.database.Cursor cursor = getContext().getContentResolver()
                .query(uri, new String[]{ android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null);
            // The query can return null for providers that do not answer, so the path fallback
            // below then applies.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String displayName = cursor.getString(0);
                        if (displayName != null && displayName.contains(".")) {
                            // Example: display name "Trails.GeoJSON" gives "geojson".
                            return displayName.substring(displayName.lastIndexOf('.') + 1).toLowerCase();
                        }
                    }
                } finally { cursor.close(); }
            }
        } catch (Exception ignored) {}
        // Fall back to URI path segment
        String path = uri.getLastPathSegment();
        if (path != null && path.contains("."))
            return path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        return "geojson"; // default
    }

    // ── Helpers ───────────────────────────────────────────────────────────
    private SQLiteDatabase getDb(String mbtId) {
        // A cached handle is returned without checking that the file still exists.
        if (openDbs.containsKey(mbtId)) return openDbs.get(mbtId);
        File file = new File(new File(getContext().getFilesDir(), "mbtiles"), mbtId + ".mbtiles");
        // Returning null tells getTile to answer with an empty tile.
        if (!file.exists()) return null;
        // NO_LOCALIZED_COLLATORS skips the localized collator setup, which relies on an
        // android_metadata table.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
            file.getAbsolutePath(), null,
            SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS
        );
        openDbs.put(mbtId, db);
        return db;
    }

    private JSObject readMetadata(SQLiteDatabase db) {
        JSObject meta = new JSObject();
        try {
            // Rows are matched on exact lowercase names, and any other metadata keys are ignored.
            Cursor c = db.rawQuery("SELECT name, value FROM metadata", null);
            while (c.moveToNext()) {
                String k = c.getString(0), v = c.getString(1);
                // A non-numeric zoom value throws NumberFormatException, which is caught below;
                // later rows are skipped, but keys already read are kept.
                if ("minzoom".equals(k))  meta.put("minZoom", Integer.parseInt(v));
                else if ("maxzoom".equals(k))  meta.put("maxZoom", Integer.parseInt(v));
                else if ("bounds".equals(k))   meta.put("bounds", v);
                else if ("center".equals(k))   meta.put("center", v);
            }
            c.close();
        } catch (Exception ignored) {}
        return meta;
    }
}

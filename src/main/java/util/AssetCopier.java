/*
 * Streams one asset into a file in 8 KB chunks; try-with-resources closes both streams even when
 * the copy fails.
 */
package util;

import android.content.res.AssetManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {
    /** Copies the asset assetName to the file destPath; an error is logged. */
    public static void copyAsset(AssetManager assets, String assetName, String destPath) {
        // FileOutputStream creates or truncates destPath. A failed open, read or write is only
        // logged, so callers get no error and may be left with a partly written file.
        try (InputStream in = assets.open(assetName); OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Logger.error("copyAsset " + assetName + " to " + destPath + " failed: " + e);
        }
    }
}

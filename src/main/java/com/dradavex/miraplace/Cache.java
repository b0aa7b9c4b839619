package com.dradavex.miraplace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dradavex.miraplace.widget.imageviewer.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Files in the app's cache and files folders: temporary images and saved strings.
 */
public class Cache {

    public static File getTempImageFile(Context context, String name) {
        return new File(context.getCacheDir(), name + ".png");
    }

    public static void saveImageToFile(Context context, File file, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The image of the file scaled down to fit maxWidth x maxHeight; null when unreadable. */
    public static Bitmap getBitmapFromFile(File file, int maxWidth, int maxHeight) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap == null ? null : BitmapUtils.resizeBitmap(bitmap, maxWidth, maxHeight);
    }

    public static void saveDataToFile(String data, File file) throws IOException {
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
    }

    /** The file's text, or null when it does not exist. */
    public static String getStringFromFile(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }
}

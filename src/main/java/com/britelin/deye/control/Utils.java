/*
 * Static helpers: a lowercase hex SHA-1 of a string's UTF-8 bytes, a device name built from the
 * build constants, hiding every item of a menu, and a rotated copy of a bitmap.
 */
package com.britelin.deye.control;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.view.Menu;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    /**
     * Hex SHA-1 of the UTF-8 text, used for stored passwords and per-user folders.
     */
    public static String sha1Hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // %02x prints a negative byte as its unsigned value, so each of the 20 digest bytes
            // becomes exactly two hex digits, 40 characters in all.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Java platforms are required to provide both SHA-1 and UTF-8, so this path is not
            // expected in practice.
            throw new IllegalStateException(e);
        }
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void disableAllItemsInMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++)
            menu.getItem(i).setVisible(false);
    }

    public static Bitmap rotateBitmap(Bitmap source, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The filter flag smooths the rotated pixels, and a 90 or 270 degree turn swaps the width
        // and the height of the result.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}

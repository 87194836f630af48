/*
 * Shrinks a photo file into a JPEG at or near a size limit.
 */
package com.galletia.huirong.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public final class BitmapUtils {

    /**
     * Writes the photo at sourcePath as a JPEG to targetPath, lowering the quality and then the
     * size until it is at most maxSize KB, and returns targetPath. When the photo cannot be read
     * or written, it returns sourcePath, so the caller sends the original.
     */
    public static String saveCompressedBitmap(String sourcePath, String targetPath, int maxSize) {
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
        if (bitmap == null) {
            return sourcePath;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // 先降低质量
        while (out.size() / 1024 > maxSize && quality > 30) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        // 再缩小尺寸
        while (out.size() / 1024 > maxSize && bitmap.getWidth() > 100 && bitmap.getHeight() > 100) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 3 / 4, bitmap.getHeight() * 3 / 4, true);
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        try {
            FileOutputStream fos = new FileOutputStream(targetPath);
            out.writeTo(fos);
            fos.close();
        } catch (Exception e) {
            return sourcePath;
        }
        return targetPath;
    }
}

/*
 * Makes QR code bitmaps and saves bitmaps, including view screenshots, as PNG files in the public
 * Pictures directory, adding each to the media store. The QR size lives in static fields that each
 * constructor sets from a length in centimetres through cmToPx, so the most recently built helper
 * sets the size for every instance. saveScreenshot copies the view on the calling thread, then a
 * background thread pads the copy and passes it to saveImageToGallery.
 */
package com.welbefen.smarthome.entity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class QrCodeHelper {

    /**
     * Both stay 300 pixels until a helper is constructed.
     */
    static int QR_WIDTH = 300;
    static int QR_HEIGHT = 300;

    Context mContext;


    public QrCodeHelper(Context mContext) {
        super();
        this.mContext = mContext;
        // 1.8 cm converted to pixels for this display; cmToPx shows the arithmetic.
        QR_WIDTH=QR_HEIGHT = cmToPx(1.8f);
    }

    /*
     * Makes a QR code bitmap.
     */
    public Bitmap createQrCode(String str) {
        // Null or empty text gives null. Text is encoded as UTF-8 with error correction level H
        // and no margin, and an encoding failure also yields null.
        try {
            if (str == null || "".equals(str) || str.length() < 1) {
                return null;
            }
            Hashtable<EncodeHintType, Object> hashtable = new Hashtable<EncodeHintType, Object>();
            hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hashtable.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hashtable.put(EncodeHintType.MARGIN, 0);
            BitMatrix matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hashtable);
            // Pixels are stored row by row at index y * width + x; set modules become opaque black
            // and the rest opaque white.
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }

                }
            }
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }




    /**
     * Path of a picture in the public Pictures directory.
     */
    public String getPicturePath(String picName) {
        // Appends .png and joins with "//" the same way saveImageToGallery does, so both name the
        // same file.
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "//" + picName + ".png";
    }

    /**
     * cm times 0.3937008 gives inches, and density times 160 gives dots per inch. At density 2,
     * 1.8 cm gives 1.8 * 0.3937008 * 320 ≈ 226.8, which is truncated to 226 pixels.
     */
    public int cmToPx(float cm) {
        Resources resources = mContext.getResources();
        return (int) (cm * 0.3937008 * resources.getDisplayMetrics().density * 160);

    }

    /**
     * Saves a bitmap to the gallery.
     */
    public void saveImageToGallery(Bitmap bitmap, String imageName) {

        // If the Pictures directory is missing, the call returns without writing anything and
        // without reporting it.
        File appDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        if (appDir == null || !appDir.exists()) {
            return;
        }
        try {
            File file = new File(appDir.getPath() + "//" + imageName + ".png");
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
            }
            int size;
            try (FileInputStream fis = new FileInputStream(file)) {
                // The size is read back from a fresh stream on the written file and stored in the
                // media entry.
                size = fis.available();
            }

            ContentResolver cr = mContext.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, imageName);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.DATA, file.getPath());
            values.put(MediaStore.MediaColumns.SIZE, size);
            // The entry points the media store at the written file through its DATA path column.
            cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        } catch (IOException | RuntimeException e) {
            // IO and runtime errors are only printed, so callers get no sign that the save failed.
            e.printStackTrace();
        }

    }


    /**
     * Saves a screenshot of view as fileName.
     */
    public void saveScreenshot(final View view, final String fileName, final Context context) {
        // The drawing cache must be enabled before getDrawingCache returns a bitmap.
        // The cache is copied and released here on the UI thread; the thread only reads the copy.
        view.setDrawingCacheEnabled(true);
        final Bitmap screenshot = view.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
        view.setDrawingCacheEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result is as tall as the screen and as wide as the view. It is filled white
                // first, so any space below a shorter view stays white and a taller view is cut
                // off at the bottom.
                int height = context.getResources().getDisplayMetrics().heightPixels;
                int width = screenshot.getWidth();
                Bitmap newbmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(newbmp);
                cv.drawARGB(255, 255, 255, 255);
                cv.drawBitmap(screenshot, 0, 0, null);
                // This runs on the background thread, so the file write and the media insert stay
                // off the UI thread.
                saveImageToGallery(newbmp, fileName);

            }
        }).start();
    }


    /**
     * Absolute Pictures path ending in a slash, ready for a file name to be appended.
     */
    public String getPicturesDirectory() {
        return Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/";
    }

}

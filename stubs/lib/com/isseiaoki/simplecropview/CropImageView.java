// Stand-in for the SimpleCropView library's CropImageView, which no registry here serves: it shows
// the loaded picture, turns it, and crops the largest centred part of the chosen ratio.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends ImageView {

    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_M90D(-90);

        final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    private Bitmap bitmap;
    private int ratioX = 1, ratioY = 1;
    private boolean fixedRatio = false;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationEnabled(boolean enabled) {
        // The stand-in draws no animation.
    }

    public void setCustomRatio(int x, int y) {
        ratioX = x;
        ratioY = y;
        fixedRatio = true;
    }

    public void rotateImage(RotateDegrees degrees) {
        if (bitmap == null) return;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees.degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        setImageBitmap(bitmap);
    }

    /**
     * Decodes at once on the calling thread, so the callback runs before this returns;
     * SimpleCropView loads in the background and calls back later.
     */
    public void startLoad(Uri source, LoadCallback callback) {
        try (InputStream in = getContext().getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            bitmap = null;
        }
        if (bitmap == null) {
            callback.onError();
            return;
        }
        setImageBitmap(bitmap);
        callback.onSuccess();
    }

    public void startCrop(Uri saveUri, CropCallback cropCallback, SaveCallback saveCallback) {
        if (bitmap == null) {
            cropCallback.onError();
            return;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (fixedRatio) {
            if (w * ratioY > h * ratioX) w = h * ratioX / ratioY;
            else h = w * ratioY / ratioX;
        }
        // Always the centred largest part, not a user-moved frame as in SimpleCropView: 400×300 at
        // 1:1 gives 300×300 from x 50.
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
        cropCallback.onSuccess(cropped);
        try (OutputStream out = new FileOutputStream(saveUri.getPath())) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
            saveCallback.onSuccess(saveUri);
        } catch (Exception e) {
            saveCallback.onError();
        }
    }
}

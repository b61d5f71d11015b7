package com.jallenix.taquin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.jallenix.taquin.util.OnTaskCompleted;

import java.io.InputStream;

/**
 * Decodes the picture at a Uri (android.resource://, content:// or file://) through the
 * ContentResolver, downsampled by a power of two for the requested width and height. The bitmap
 * is reported to the listener.
 */
public class AsyncWorkerBitmap extends AsyncTask<Uri, Void, Bitmap> {

    private int mWidth;
    private int mHeight;
    private Context mContext;
    private OnTaskCompleted mOnTaskCompleted;
    public AsyncWorkerBitmap(int width, int height, Context context, OnTaskCompleted onTaskCompleted) {
        this.mWidth = width;
        this.mHeight = height;
        this.mContext = context;
        this.mOnTaskCompleted = onTaskCompleted;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        mOnTaskCompleted.onTaskBitmapCompleted("downsampleBitmapCreated", bitmap);
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        Bitmap bitmap = null;
        try {
            // First pass reads the size only.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = mContext.getContentResolver().openInputStream(params[0]);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            // The sample size halves the picture while both sides stay at least the requested
            // ones. Example: 2000x1500 for 480x480 gives 2, so 1000x750 is decoded.
            int inSampleSize = 1;
            while (options.outWidth / (inSampleSize * 2) >= mWidth && options.outHeight / (inSampleSize * 2) >= mHeight) {
                inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            in = mContext.getContentResolver().openInputStream(params[0]);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}

/*
 * Saves a picture chosen for the game as a square JPEG plus a 48dp thumbnail in the app's private
 * files directory, on a background thread. doInBackground first deletes earlier files whose name
 * holds GameManager.FILE_PREFIX, then writes the new pair. onPostExecute hands the drawn square
 * bitmap to the OnTaskCompleted listener.
 */
package com.jallenix.taquin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.jallenix.taquin.util.OnTaskCompleted;

import java.io.File;
import java.io.FileOutputStream;

public class AsyncSaveBitmap extends AsyncTask<Void, Void, Bitmap> {

    private Context mContext;
    private Bitmap mBitmap;
    private String mName;
    private int mWidth;
    private OnTaskCompleted mOnTaskCompleted;
    public AsyncSaveBitmap(Bitmap bitmap, Context context, String name, int width, OnTaskCompleted onTaskCompleted) {
        this.mBitmap = bitmap;
        this.mContext = context;
        this.mName = name;
        this.mWidth = width;
        this.mOnTaskCompleted = onTaskCompleted;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // The tag "bitmapSaved" tells the listener which task ended; bitmap is null if the work
        // failed before the square bitmap was created.
        mOnTaskCompleted.onTaskBitmapCompleted("bitmapSaved", bitmap);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap mask=null;
        // The directory is rebuilt from the path string of getFilesDir, so the listing covers the
        // same folder that openFileOutput writes to below.
        File filesDir= new File(String.valueOf(mContext.getFilesDir()));

        // remove all old saved files from the app files directory
        if (filesDir!= null && filesDir.isDirectory()){
            File[] list = filesDir.listFiles();
            if (list != null) {
                for (File file : list) {
                    // The match ignores case in the file name, and it runs before writing, so a
                    // file with the same name as the new one is removed first.
                    if(file.getName().toLowerCase().contains(GameManager.FILE_PREFIX)){
                        file.delete();
                    }
                }
            }
        }

        // save the centered square crop of the bitmap and its thumbnail
        try {

            Paint paint= new Paint();
            paint.setAntiAlias(true);
            // RGB_565 has no alpha channel, which suits a JPEG output.
            mask = Bitmap.createBitmap(mWidth, mWidth, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mask);
            int imageWidth = mBitmap.getWidth();
            int imageHeight = mBitmap.getHeight();
            // The largest centred square of the source: an 800x600 image gives side 600, left 100,
            // top 0, right 700, bottom 600.
            int side = Math.min(imageWidth, imageHeight);
            int left = (imageWidth - side) / 2;
            int top = (imageHeight - side) / 2;
            int right = (imageWidth + side) / 2;
            int bottom = (imageHeight + side) / 2;
            Rect src=new Rect(left, top, right, bottom);
            RectF dst=new RectF(0,0,mWidth,mWidth);
            canvas.drawBitmap(mBitmap, src, dst, paint);
            // MODE_PRIVATE replaces any file of that name, so the same name can be saved again.
            FileOutputStream fileOutputStream = mContext.openFileOutput(mName, Context.MODE_PRIVATE);
            mask.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.close();

            // The thumbnail reuses the same centred crop but scales it to 48dp and stores it under
            // the name with "_thumb" appended.
            int width=KgtUtils.dpToPx(48);
            Bitmap maskThumb = Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);
            Canvas canvasThumb = new Canvas(maskThumb);
            RectF dstThumb=new RectF(0,0,width,width);
            canvasThumb.drawBitmap(mBitmap, src, dstThumb, paint);
            FileOutputStream fileOutputStreamThumb = mContext.openFileOutput(mName+"_thumb", Context.MODE_PRIVATE);
            maskThumb.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStreamThumb);
            fileOutputStreamThumb.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mask;
    }

}

/*
 * Cuts one square tile out of the game picture on a background thread and sets it, with rounded
 * corners, as the background of a cell view. The constructor fixes the tile side from the game
 * width, the column count and the cell gap. doInBackground turns the tile index passed to execute
 * into a grid offset and cuts the tile. onPostExecute then masks the tile on the UI thread and
 * counts it in sCounter.
 */
package com.jallenix.taquin;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

public class AsyncBitmap extends AsyncTask<Integer, Integer, Bitmap> {
    private int w;
    private int cellSpace=KgtUtils.dpToPx(GameManager.SPCE_CELL);
    private Bitmap mBitmap;
    private Resources mResource;
    private ViewCell mViewCell;
    private int wGame;
    public static int sTotal;
    public static int sCounter;

    public AsyncBitmap(Bitmap bitmap, ViewCell viewCell, Resources resources, int wGame) {
        this.mBitmap = bitmap;
        this.mResource = resources;
        this.mViewCell = viewCell;
        this.wGame=wGame;
        // Tile side is the column width minus the gap; for example wGame 600, 3 columns and a 2 px
        // gap give 198.
        this.w =  wGame / GameManager.NB_COLS - cellSpace;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The mask is w by w, so only the top-left w by w of the cut bitmap shows through the
        // shader.
        Bitmap mask = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        canvas.drawRoundRect(new RectF(0, 0, w, w), KgtUtils.dpToPx(5), KgtUtils.dpToPx(5), paint);
        mViewCell.setBackground(new BitmapDrawable(mResource, mask));
        sCounter++;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        super.onCancelled(bitmap);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        // Tile index to grid position, row-major: index 5 with 3 columns is col 2, row 1, giving x
        // 400 and y 200 with the example sizes above.
        int index =params[0];
        int col=index%GameManager.NB_COLS;
        int row=index/GameManager.NB_COLS;
        float x=(w+cellSpace)*col;
        float y=(w+cellSpace)*row;
        return KgtUtils.CutBitmap(mBitmap,x, y,w, w,wGame,wGame);
    }
}

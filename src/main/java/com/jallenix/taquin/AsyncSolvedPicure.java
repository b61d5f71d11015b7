/*
 * Renders the finished puzzle as one bitmap on a background thread and shows it in an ImageView.
 * Every cell but the last is cut from the picture at its grid offset and masked with rounded
 * corners. The last cell becomes a white rounded square with the app icon centred on it. Cell size
 * and corner radius are fixed in the constructor; the picture is passed to execute.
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
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

public class AsyncSolvedPicure extends AsyncTask<Bitmap, Void, Bitmap> {
    private int mRow;
    private int mCol;
    private int mWGame;
    private int mCellSpace;
    private int mWidth;
    private ImageView mImageView;
    private Resources mResources;
    private int mRounded;
    public AsyncSolvedPicure(int wGame, int row, int col, int cellSpace, Resources resources, ImageView imageView){
        this.mRow=row;
        this.mCol=col;
        this.mWGame=wGame;
        this.mCellSpace=cellSpace;
        // The column count sets the cell side: wGame 600, 3 columns and a 2 px gap give 198.
        this.mWidth=wGame/col-mCellSpace;
        this.mImageView=imageView;
        this.mResources=resources;
        this.mRounded= KgtUtils.dpToPx(5);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        mImageView.setImageDrawable(new BitmapDrawable(mResources,bitmap));
    }

    @Override
    protected Bitmap doInBackground(Bitmap... params) {
        Bitmap bmp=params[0];
        // Index of the last cell, which gets the icon instead of picture content; a 3 by 3 grid
        // draws 8 cut cells and uses index 8 for the icon.
        int nbCells=mRow*mCol-1;
        int i;
        float x,y;
        int col,row;
        // The output side drops one gap because no gap follows the last column: with the example
        // sizes, cell col 2 starts at 400 and ends at 598.
        Bitmap outBmp=Bitmap.createBitmap(mWGame-mCellSpace,mWGame-mCellSpace,Bitmap.Config.ARGB_8888);
        Canvas outCanvas=new Canvas(outBmp);

        // Build mask tools
        Paint paint=new Paint();
        paint.setAntiAlias(true);
        Bitmap bmpToMask;
        Bitmap masked;
        Canvas canvasMasked;
        RectF rMasked=new RectF(0,0,mWidth,mWidth);

        // Loop over all cells and apply mask
        for (i=0;i< nbCells;i++){
            col=i%mCol;
            row=i/mCol;
            x=(mWidth+mCellSpace)*col;
            y=(mWidth+mCellSpace)*row;
            bmpToMask=KgtUtils.CutBitmap(bmp,x,y,mWidth,mWidth,mWGame,mWGame);
            paint.setShader(new BitmapShader(bmpToMask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            masked= Bitmap.createBitmap(mWidth,mWidth,Bitmap.Config.ARGB_8888);
            canvasMasked=new Canvas(masked);
            canvasMasked.drawRoundRect(rMasked, mRounded,mRounded, paint);
            outCanvas.drawBitmap(masked,x,y,null);
        }

        // Last Cell with app icon
        i=nbCells;
        col=i%mCol;
        row=i/mCol;
        x=(mWidth+mCellSpace)*col;
        y=(mWidth+mCellSpace)*row;
        masked= Bitmap.createBitmap(mWidth,mWidth,Bitmap.Config.ARGB_8888);
        //// Apply mask to last cell
        paint.setShader(null);
        paint.setColor(mResources.getColor(R.color.white90));
        canvasMasked=new Canvas(masked);
        canvasMasked.drawRoundRect(rMasked,mRounded,mRounded, paint);
        //// draw last cell on output bitmap
        outCanvas.drawBitmap(masked,x,y,null);
        //// draw icon on last cell
        Drawable d=mResources.getDrawable(R.drawable.taquin_icon);
        int w=d.getIntrinsicWidth();// width of your icon
        // An icon wider than the cell is shrunk to 80 percent of the cell, for example 256 against
        // 198 gives 158.
        if (w>mWidth) w= (int) Math.round(mWidth*.8);
        // The icon is centred in the cell and drawn as a square using its width for both sides:
        // 158 in 198 gives a 20 px margin on each side.
        int left=(int)x+(mWidth-w)/2;
        int top=(int)y+(mWidth-w)/2;
        int right=(int)x+(mWidth+w)/2;
        int bottom=(int)y+(mWidth+w)/2;
        d.setBounds(left,top,right,bottom);
        d.draw(outCanvas);

        return outBmp;
    }
}

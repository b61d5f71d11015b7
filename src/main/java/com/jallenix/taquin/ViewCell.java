/*
 * Implements one numbered tile of a sliding-puzzle grid, placed with setX/setY at its column or
 * row times its width plus the cell gap. Touches go to static GameManager methods. A drag then
 * uses the tile's public steps: initMove records the finger offset, setLimits fixes a one-step
 * range toward a given row and column, and moveCell clamps the drag to that range. On release,
 * updateCell changes the row or column and starts an eased slide. The slide is a self-reposting
 * runnable that sends positions to a UI-thread handler, which applies them and stops the loop at
 * the end point.
 */
package com.jallenix.taquin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewCell extends RelativeLayout {
	
    private int mWidth;
    private int mHeight;
    private int mRow;
    private int mCol;
    private int mPosition;
    private int mIndex;
    private ViewGroup.LayoutParams mLayoutParams;
    private Context mContext;
    /**
     * xStart and yStart keep the touch-down point, and deltaX and deltaY the offset from the view
     * origin to the finger. The min and max fields bound travel on each axis. currentX and
     * currentY hold the end of the range the tile started at, or the -1 set by initMove when
     * setLimits pinned that axis. diff is the slide's easing divisor.
     */
    private float xStart, yStart, currentX, currentY, maxX, minX, maxY, minY, deltaX, deltaY, diff = 3;
    /**
     * hWay picks the axis (true means horizontal), typeWay the direction (true means toward a
     * larger column or row), and definedWay gates drag moves; all three are set by setParmas.
     */
    private boolean hWay = false, typeWay = false, definedWay = false;
    private boolean canMove = false;
    public boolean isSelected = false;
    private int cellSpace = KgtUtils.dpToPx(GameManager.SPCE_CELL);
    private Vibrator mVibrator ;
    private boolean mIsRunning = false;
    private CellViewRunnable cellViewRunnable;
    private long[] mPatternVibrator = { 0, 75 };
    private TextView mTextViewIndex;

    
    /**
     * Applies slide positions on the UI thread: X when the way flag is set, otherwise Y.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

        	float pos = msg.getData().getFloat("pos");
        	float end = msg.getData().getFloat("pEnd");
        	boolean way = msg.getData().getBoolean("way");

            if(way)
            	setX(pos);
            else
            	setY(pos);
            
    		// Exact equality holds because the final message carries mEnd itself; close then
    		// removes the runnable's last repost and any queued messages, ending the slide.
    		if(pos == end){
    			cellViewRunnable.close();
        	}
        }
    };


	public ViewCell(Context context) {
		super(context);
		
		mContext = context;
		cellSpace = KgtUtils.dpToPx(GameManager.SPCE_CELL);
		
		initView();
	}
	
	public ViewCell(Context context, int index, int w, int row, int column, float x, float y) {
		super(context);
		
		mContext = context;
		cellSpace = KgtUtils.dpToPx(GameManager.SPCE_CELL);
		
		initView(index, w, row, column, x, y);
	}

	public ViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		cellSpace = KgtUtils.dpToPx(GameManager.SPCE_CELL);
		mContext = context;
		
		initView();
	}
	
	private void initView() {

	}

	private void initView(int index, int w, int row, int column, float x, float y) {
		
		inflate(getContext(), R.layout.cell, this);
		
		// Layout params are square, w by w, and setInitValues stores w as both width and height;
		// row and column must be set before setPosition reads them.
		mLayoutParams = new ViewGroup.LayoutParams(w, w);
        setLayoutParams(mLayoutParams);
        
        setInitValues(row, column, w, w);
        
        setX(x);
		setY(y);
        setIndex(index);
		
		setBackground(getResources().getDrawable(R.drawable.bg_rounded_softgrey));
		
		mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }
    
    @Override
	protected void onDraw(Canvas canvas) {
		if(GameManager.DRAW_NUMBER){
		
			// A value of 1 chooses a large centred number; any other value gives a small number in
			// the bottom-right corner.
			if(GameManager.SIZE_NUMBER == 1){ // show big numbers
				Paint paintText = new Paint();
		
				// A third of the width with a minimum of 30 px: width 120 gives 40, and width 60
				// gives 30.
				int tSize = mWidth/3;
		
				if(tSize < 30)
					tSize = 30;
				else
					tSize = mWidth/3;

				paintText.setAntiAlias(true);
				paintText.setTextSize(tSize);
				paintText.setTextAlign(Align.CENTER);

				String text = ""+(getIndex()+1);
				Rect measure = measureHeight(text, paintText);
				float x = (mWidth/2);
				// The baseline sits at half the width plus half the text height, which roughly
				// centres the glyphs: width 120 and text 28 px tall give 74.
				float y = ( (mWidth + (measure.bottom - measure.top)) / 2 );
				
				paintText.setColor(getResources().getColor(R.color.black));
				canvas.drawText(text, x + 1, y + 1, paintText);

				paintText.setTextSize(tSize);
				paintText.setColor(getResources().getColor(R.color.white));

				paintText.setShadowLayer(4, 1, 1,Color.BLACK);

				canvas.drawText(text, x, y, paintText);
			}
			else// show small numbers
			{
				Paint paintText = new Paint();
				int tSize = mWidth/5;
		
				if(tSize < 30)
					tSize = 30;
				else
					tSize = mWidth/5;
		
				int paddingLeft = 8;
		
				paintText.setAntiAlias(true);
				paintText.setTextSize(tSize);
				paintText.setTextAlign(Align.RIGHT);
		
				paintText.setColor(getResources().getColor(R.color.white));
		
				paintText.setShadowLayer(2, 1, 1,Color.BLACK);
		
				// Right-aligned, with both the right edge and the baseline 8 px inside the tile.
				canvas.drawText(""+(getIndex()+1), mWidth - paddingLeft, mWidth - paddingLeft, paintText);
			}
		}
	}
	
	public Rect measureHeight(String text, Paint paint) {
	    Rect result = new Rect();
	    paint.getTextBounds(text, 0, text.length(), result);
	    return result;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {

		super.onTouchEvent(event);
		
		switch(event.getAction()){
			
			case MotionEvent.ACTION_DOWN:
				// While GameManager.actionDown is set, new presses are consumed without effect.
				if(GameManager.actionDown)
					return true;
				
				GameManager.selectCells(this, mRow, mCol, event);
				
				// After selectCells, canMove and isSelected tell whether this tile may slide;
				// otherwise the pattern vibrates once, with -1 meaning no repeat.
				if(canMove && isSelected){
					bringToFront();
					bringChildToFront(this);
				}else{
					mVibrator.vibrate(mPatternVibrator, -1);
				}
				
				break;
				
			case MotionEvent.ACTION_MOVE:
				if(definedWay && isSelected)
					GameManager.moveCells(event);
				
				break;
	
			case MotionEvent.ACTION_UP:
				if(isSelected){
					GameManager.updateCells(event, this);
					GameManager.unselectCells();
					this.isSelected = false;
				}else{
					return true;
				}
				
				break;
		}
		
		invalidate();
		
		// Always returns true so the view keeps receiving the rest of the gesture.
		return true;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}
	
	public void setInitValues(int row, int col, int width, int height){

   		mRow = row;
    	mCol = col;
    	mWidth = width;
    	mHeight = height;
		setPosition();
	}

    public void setIndex(int index){

    	mIndex = index;
	}
    
    public void setPosition(){

    	// Row-major index: with 4 columns, row 2 and column 1 give 9.
    	mPosition = GameManager.NB_COLS * mRow + mCol;
	}
    
    public int getPosition(){

    	return mPosition;
	}
    
	public int getIndex(){

    	return mIndex;
	}
    
    public int getRow(){

    	return mRow;
	}
    
    public int getCol(){

    	return mCol;
	}
    
    /**
     * The offset lets moveCell place the view at the raw position minus the offset, so the finger
     * keeps its grip point.
     */
    public void initMove(MotionEvent event){
    	
    	xStart = event.getRawX();
    	yStart = event.getRawY();
    	deltaX = event.getRawX() - this.getX();
    	deltaY = event.getRawY() - this.getY();
    	
    	currentX = currentY = -1;
	}
    
    /**
     * Builds a one-step range toward the given row and column from the grid position. With width
     * 100, gap 10, mCol 2 and col 1, x is 220, the range is 110 to 220 and the start edge is 220.
     * An equal column or row pins that axis.
     */
    public void setLimits(int row, int col){
    	
    	float x = (mCol * (mWidth + cellSpace));
    	float y = (mRow * (mWidth + cellSpace));
    	
    	if(mCol > col){
    		minX = x - mWidth - cellSpace;
    		maxX = x;
    		currentX = maxX;
    	}else if(mCol < col){
    		minX = x;
    		maxX = x + (mWidth + cellSpace);
    		currentX = minX;
    	}else{
    		maxX = x;
    		minX = x;
    	}
    	
    	if(mRow > row){
    		minY = y - mWidth - cellSpace;
    		maxY = y;
    		currentY = maxY;
    	}else if(mRow < row){
    		minY = y;
    		maxY = y + (mWidth + cellSpace);
    		currentY = minY;
    	}else{
    		maxY = y;
    		minY = y;
    	}

    	canMove = true;
    }
    
    public void setParmas(boolean way, boolean tWay, boolean defWay){
    	hWay = way;
    	typeWay = tWay;
    	definedWay = defWay;
    }
    
    /**
     * Follows the finger on one axis, clamped to the range: with a range of 110 to 220, a finger
     * position of 250 puts the tile at 220.
     */
    public void moveCell(MotionEvent event){
    	
    	if(canMove){
    		if(hWay){
    			float xLimit = event.getRawX()-deltaX;
    			
    			if(xLimit >= minX && xLimit <= maxX)
        			this.setX(event.getRawX()-deltaX);
    			
    			if(xLimit > maxX)
    				this.setX(maxX);
    			
    			if(xLimit < minX)
    				this.setX(minX);

    		}else{
    			float yLimit = event.getRawY()-deltaY;
    			
    			if(yLimit >= minY && yLimit <= maxY)
    				this.setY(event.getRawY()-deltaY);
    			
    			if(yLimit > maxY)
    				this.setY(maxY);
    			
    			if(yLimit < minY)
    				this.setY(minY);
    			
    		}
    	}
	}
    
	/**
	 * The horizontal branch needs hWay and a currentX other than -1; otherwise the vertical branch
	 * runs if currentY is not -1. When typeWay is true, the tile slides to the max end and its
	 * column or row grows by one; when false, it slides to the min end and shrinks by one. Nothing
	 * moves if the tile started at that same end.
	 */
	public void updateCell(MotionEvent event, ViewCell currentView){
		
		canMove = false;
		
		if(hWay && currentX != -1){
			if(typeWay){
				if(currentX != maxX){
					// Only the tile passed as currentView frees its old slot in GameManager and
					// adds one to the move counter, so other tiles updated with the same
					// currentView change neither.
					if(this == currentView){
						GameManager.setFreeCell(mRow, mCol);
						
						GameManager.COUNTER+=1;
					}
					
					++mCol;
			    	
			    	cellViewRunnable = new CellViewRunnable(this.getX(), maxX, true);
					mHandler.post(cellViewRunnable);
				}
			}else{
				if(currentX != minX){
					if(this == currentView){
						GameManager.setFreeCell(mRow, mCol);
						
						GameManager.COUNTER+=1;
					}
					
					--mCol;
			    	
			    	cellViewRunnable = new CellViewRunnable(this.getX(), minX, true);
					mHandler.post(cellViewRunnable);
				}
			}
		}else{
			if(currentY != -1){
				if(typeWay){
					if(currentY != maxY){
						if(this == currentView){
							GameManager.setFreeCell(mRow, mCol);
							
							GameManager.COUNTER+=1;
						}
						
						++mRow;
				    	
				    	cellViewRunnable = new CellViewRunnable(this.getY(), maxY, false);
						mHandler.post(cellViewRunnable);

					}
				}else{
					if(currentY != minY){
						if(this == currentView){
							GameManager.setFreeCell(mRow, mCol);
							
							GameManager.COUNTER+=1;
						}
						
						--mRow;
				    	
				    	cellViewRunnable = new CellViewRunnable(this.getY(), minY, false);
						mHandler.post(cellViewRunnable);
					}
				}
			}
		}
		
		// Row and column change before the slide ends, so the position is recomputed here from the
		// new grid slot.
		setPosition();
	}
	
	/**
	 * Jumps to the end of the last slide and drops everything queued on this tile's handler.
	 */
	public void cancelAnimation(){
		if(cellViewRunnable != null){
            boolean way = cellViewRunnable.getWay();
			float posEnd = cellViewRunnable.getPosEnd();
			
	        if(way)
	        	setX(posEnd);
	        else
	        	setY(posEnd);
	        
	        mHandler.removeCallbacksAndMessages(null);
		}
		
		mIsRunning = false;
	}
    
    private class CellViewRunnable implements Runnable {
    	float mStart, mEnd, mPos;
    	boolean mWay;
    	Bundle b;
		Message msgObj;

    	
    	public CellViewRunnable(float start, float end, Boolean way) {
	    	mStart = start;
	    	mEnd = end;
	    	mWay = way;

	    	mPos = mStart;
	    	
	    	mIsRunning = true;
	    	
    	}

		@Override
        public void run() { 	
			
			// Each step covers a third of the remaining distance. Sliding from 110 to 220 gives
			// 146.7, 171.1, 187.4, 198.3, 205.5, 210.3, 213.6 and 215.7; the gap is then under 5
			// and the tile snaps to 220.
			mPos = mPos + (mEnd-mPos) / diff;
        	
        	msgObj = mHandler.obtainMessage();
        	b = new Bundle();
        	
        	if( Math.abs(mEnd-mPos) > 5 ){
        	
	        	b.putFloat("pos", mPos);
	        	b.putFloat("pEnd", mEnd);
	        	b.putBoolean("way", mWay);
               
	        	msgObj.setData(b);
               mHandler.sendMessage(msgObj);

               // Reposts itself, and the loop ends only when the handler sees the end position and
               // calls close.
               mHandler.post(this);
			}else{
				b.putFloat("pos", mEnd);
				b.putBoolean("way", mWay);
				b.putFloat("pEnd", mEnd);
				msgObj.setData(b);
				
				mHandler.sendMessage(msgObj);
				
				// The final message was queued first, so the handler reaches it before this post,
				// and its close call removes the post.
				mHandler.post(this);
				
				mIsRunning = false;
			}
        }
		
		public float getPosEnd(){
			return mEnd;
		}
		
		public boolean getWay(){
			return mWay;
		}
           
        public void close() {
			mHandler.removeCallbacksAndMessages(null);
		}

   }
}

/*
 * Holds the puzzle's global state in static fields and drives the board. It keeps the settings
 * with their keys and defaults, the list of cell views, the drag selection and the free cell.
 * mixup builds a shuffled tile order by sliding the free cell alternately along its column and its
 * row, starting from the bottom-right. moveCells and updateCells act only on cells that
 * selectCells put in pSelectedCustomView, so selectCells has to run first for a gesture.
 * serializeState and deserializeState turn the board into JSON and back with Gson. All of it is
 * static, so every caller shares one board.
 */
package com.jallenix.taquin;

import android.view.MotionEvent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class GameManager {

    public static final String SHAREDPREFERENCES ="com.jallenix.taquin.SHAREDPREFERENCES";

    /**
     * Each setting below is a triple: a key string prefixed SP_, a live static value read by the
     * rest of the app, and a matching _DEFAULT value.
     */
    public static String SP_NB_COLS ="nbCols";
    public static int NB_COLS =2;
    public static int NB_COLS_DEFAULT =2;

    public static String SP_PROGRESSIVE_LEVEL ="progressiveLevel";
    public static boolean PROGRESSIVE_LEVEL =false;
    public static boolean PROGRESSIVE_LEVEL_DEFAULT =false;

    public static String SP_DRAW_NUMBER ="drawNumber";
    public static boolean DRAW_NUMBER =false;
    public static boolean DRAW_NUMBER_DEFAULT =false;

    public static String SP_SIZE_NUMBER ="sizeNumber";
    public static int SIZE_NUMBER =1;
    public static int SIZE_NUMBER_DEFAULT =1;

    public static String SP_SHOW_TIMER ="showTimer";
    public static boolean SHOW_TIMER =true;
    public static boolean SHOW_TIMER_DEFAULT =true;

    public static String SP_SHOW_COUNTER ="showCounter";
    public static boolean SHOW_COUNTER =true;
    public static boolean SHOW_COUNTER_DEFAULT =true;

    public static String SP_LEVEL ="level";
    public static int LEVEL =1;
    public static int LEVEL_DEFAULT =1;

    public static String SP_STATE_GAME ="stateGame";
    public static String STATE_GAME="";
    public static String STATE_GAME_DEFAULT ="";

    public static String SP_URI="uri";
    public static String URI ="";
    public static String URI_DEFAULT ="";

    public static String SP_PREF_URI="pref_uri";
    public static String PREF_URI="";
    public static String PREF_URI_DEFAULT="";

    public static String SP_LOCAL_PICTURE_NAME ="localPictureName";
    public static String LOCAL_PICTURE_NAME ="_drawable_";
    public static String LOCAL_PICTURE_NAME_DEFAULT ="_drawable_";

    public static String SP_LOCAL_PICTURE_NAME_THUMB ="localPictureNameThumb";
    public static String LOCAL_PICTURE_NAME_THUMB="_drawable_thumb";
    public static String LOCAL_PICTURE_NAME_THUMB_DEFAULT="_drawable_thumb";

    public static String SP_GAME_IS_FINISHED ="gameIsFinished";
    public static boolean GAME_IS_FINISHED=false;
    public static boolean GAME_IS_FINISHED_DEFAULT=false;

    public static String SP_GAME_RANDOM ="gameRandom";
    public static boolean GAME_RANDOM=false;
    public static boolean GAME_RANDOM_DEFAULT=false;

    public static String SP_TIMER="timer";
    public static long TIMER=0;
    public static long TIMER_DEFAULT =0;

    public static String SP_COUNTER="counter";
    public static int COUNTER=0;
    public static int COUNTER_DEFAULT=0;

    /**
     * Gap between cells in dp; the tile tasks convert it with KgtUtils.dpToPx.
     */
    public static int SPCE_CELL =1;
    public static String DIR_APP="_kgt_app";
    public static String DIR_CUSTOM="_kgt_custom";
    public static String FILE_PREFIX ="";
    // Mixup
    private static int shakePass;
    /**
     * Tile order built by mixup: slot i holds the index of the tile placed there, and the value
     * NB_COLS*NB_COLS-1 marks the free slot.
     */
    private static ArrayList<Integer> tabArray;
    public static String SP_SHOW_RETURN_BTN="btn_return_game";
    public static boolean SHOW_RETURN_BTN=false;
    public static String B_KEY_GAME="keyGame";
    public static String B_VALUE_NEW_GAME="newGame";
    public static String B_VALUE_RESUME_GAME="resumeGame";
    public static String  SP_KEY_MOMORY_PICTURE="keyMemoryPicture";
    public static String KEY_MEMORY_PICTURE="";

    public static int[] sResId={
            R.drawable.agapante_big,
            R.drawable.flowers_big,
            R.drawable.cardons_big,
            R.drawable.rainbow_big,
            R.drawable.sport_big,
            R.drawable.atlantico_big,
            R.drawable.old_boat_big,
            R.drawable.cows_big,
            R.drawable.night_big,
            R.drawable.sunset_big,
            R.drawable.bridge_big,
            R.drawable.eiffel_big};
    /**
     * Every cell view on the board; pSelectedCustomView below holds the cells dragged together in
     * the current gesture.
     */
    public static ArrayList<ViewCell> sCustumview=new ArrayList<>();
    // Selection Touch
    public static boolean actionDown=false;
    private static ArrayList<ViewCell> pSelectedCustomView=new ArrayList<>();
    /**
     * These start at the bottom-right using NB_COLS as it is when the class loads, while freeCell
     * itself starts at row 0, col 0.
     */
    public static int freeCol=GameManager.NB_COLS-1;
    public static int freeRow=GameManager.NB_COLS-1;
    public static FreeCell freeCell=new FreeCell();

    //////////////////////////////////////////////////// GAME
    public static void clearArrays(){
        // New lists are assigned rather than cleared, so any list handed out earlier keeps its old
        // contents.
        sCustumview=new ArrayList<>();
        pSelectedCustomView=new ArrayList<>();
    }

    public static void unselectCells(){
        pSelectedCustomView.clear();
        actionDown=false;
    }

    public static void selectCells(ViewCell viewCell, int row, int col, MotionEvent event){
        viewCell.isSelected=true;
        actionDown=true;
        // cancel running animations and clear array of selected View
        for (ViewCell v:sCustumview){
            v.cancelAnimation();
        }
        pSelectedCustomView.clear();
        // get Free Cell position
        freeRow=getFreeCell().row;
        freeCol=getFreeCell().col;
        for (ViewCell v:sCustumview){
            if (row==freeRow && v.getRow()==row){
                if (col>freeCol){
                    // Free cell to the left: each selected cell may move one column left. Example:
                    // row 1, free at col 0, touch at col 2, so cols 1 and 2 are selected.
                    if (col>=v.getCol() && v.getCol()>freeCol){
                        v.initMove(event);
                        pSelectedCustomView.add(v);
                        v.setLimits(row,v.getCol()-1);
                        v.setParmas(true,false,true);
                    }
                }else{
                    if (col<=v.getCol() && v.getCol()<freeCol){
                        v.initMove(event);
                        pSelectedCustomView.add(v);
                        // Free cell to the right, so the limit is one column higher; in setParmas
                        // the first flag is true for row moves, and the second is true when cells
                        // move toward a higher index.
                        v.setLimits(row,v.getCol()+1);
                        v.setParmas(true,true,true);
                    }
                }
            }else if (col==freeCol && v.getCol()==col){
                if (row>freeRow){
                    if (row>=v.getRow() && v.getRow()>freeRow){
                        v.initMove(event);
                        pSelectedCustomView.add(v);
                        // Same logic along the column, with the first flag false to mark a
                        // vertical move.
                        v.setLimits(v.getRow()-1,col);
                        v.setParmas(false,false,true);
                    }
                }else{
                    if (row<=v.getRow() && v.getRow()<freeRow){
                        v.initMove(event);
                        pSelectedCustomView.add(v);
                        v.setLimits(v.getRow()+1,col);
                        v.setParmas(false,true,true);
                    }
                }

            }else{
                // Cells that are neither in the free cell's row nor in its column get all flags
                // false.
                v.setParmas(false,false,false);
            }
        }
    }

    //////////////////////////////////////////////// MIXUP TOOLS
    public static FreeCell randomFreeCell(int way, FreeCell freeCell){
        FreeCell out=new FreeCell();
        // way 0 keeps the column and draws a new row in 0..NB_COLS-1; any other way keeps the row
        // and draws a new column. The current value is passed to KgtUtils.randInt.
        if (way==0){
            // row value is chosen randomly, col value is constant
            out.row = KgtUtils.randInt(0,NB_COLS-1, freeCell.row);
            out.col=freeCell.col;
        }else{
            // row value is constant, col value is chosen randomly
            out.row=freeCell.row;
            out.col=KgtUtils.randInt(0, NB_COLS -1, freeCell.col);
        }
        return out;
    }

    public static void shake(int way, FreeCell oldFreeCell, FreeCell newFreeCell){
        // shift the cells between the old and the new free cell, then put the free cell at its new place
        int out=NB_COLS *NB_COLS-1;
        int gOld=oldFreeCell.row * NB_COLS +oldFreeCell.col;
        int gNew=newFreeCell.row * NB_COLS +newFreeCell.col;
        int i;
        int end;
        if (way==0){
            if (newFreeCell.row < oldFreeCell.row) {
                // Moving the free cell up copies each tile down one row: for 8 to 2 in a 3 by 3
                // grid, slot 8 gets slot 5, slot 5 gets slot 2, then slot 2 becomes free. Equal
                // rows leave tabArray unchanged.
                for (i=gOld,end=gNew;i>end;i-=NB_COLS){
                    tabArray.set(i,tabArray.get(i-NB_COLS));
                }
                tabArray.set(gNew, out);
            }else if(newFreeCell.row > oldFreeCell.row){
                for (i=gOld,end=gNew;i<end;i+=NB_COLS){
                    tabArray.set(i,tabArray.get(i+NB_COLS));
                }
                tabArray.set(gNew, out);
            }
        }else if (way==1){
            if (newFreeCell.col < oldFreeCell.col) {
                // The same shift along the row, one slot at a time.
                for (i=gOld,end=gNew;i>end;i--) {
                    tabArray.set(i,tabArray.get(i-1));
                }
                tabArray.set(gNew,out);
            }else if(newFreeCell.col > oldFreeCell.col){
                for (i=gOld,end=gNew;i<end;i++) {
                    tabArray.set(i,tabArray.get(i+1));
                }
                tabArray.set(gNew,out);
            }
        }
    }

    private static boolean isFullMixup(){
        int i;
        int l=NB_COLS *NB_COLS;
        for (i=0;i<l;i++){
            // Any tile still at its own index, the free marker in the last slot included, means
            // the board is not fully mixed.
            if (tabArray.get(i)==i){
                return false;
            }
        }
        shakePass++;
        return true;
    }

    public static ArrayList<Integer> mixup(){
        int randomWay=0;
        int minMix=NB_COLS *NB_COLS;
        // This is the shared freeCell object, so the next lines reset the global free cell to the
        // bottom-right. The later reassignments of oldFreeCell do not touch it, so after mixup the
        // final free position is known only from tabArray.
        FreeCell oldFreeCell=getFreeCell();
        FreeCell newFreeCell=new FreeCell();
        int i,l;
        tabArray=new ArrayList<>();
        for (i=0,l=minMix;i<l;i++){
            tabArray.add(i);
        }
        oldFreeCell.row= NB_COLS -1;
        oldFreeCell.col= NB_COLS -1;
        shakePass=0;
        // isFullMixup is called in the condition and counts fully mixed states, so the loop ends
        // only on the (minMix+1)th check that finds no tile at its index. For NB_COLS 3 that is
        // the 10th.
        while(!isFullMixup() || shakePass <= minMix){
            // move the free cell along the current way, then alternate the way
            newFreeCell=randomFreeCell(randomWay,oldFreeCell);
            shake(randomWay,oldFreeCell,newFreeCell);
            oldFreeCell=newFreeCell;
            // Switching way on each pass keeps moves alternating between column and row.
            if (randomWay==0) randomWay=1; else randomWay=0;
        }
        return tabArray;
    }

    // move the selected cells with the touch event
    public static void moveCells(MotionEvent event){
        if (pSelectedCustomView !=null){
            for (ViewCell v: pSelectedCustomView){
                v.moveCell(event);
            }
        }
    }

    /**
     * Set the position of the free cell
     * @param row
     * @param col
     */
    public static void setFreeCell(int row, int col){
        freeCell.row=row;
        freeCell.col=col;
    }

    /**
     * Update all the selected cells after final movement
     * @param motionEvent
     * @param viewCell
     */
    public static void updateCells(MotionEvent motionEvent, ViewCell viewCell){
        // If sCustumview is empty the check loop does not run and the game is reported finished.
        boolean gameIsFinished=true;

        // get the final mRow,mCol of seleted cells
        for (ViewCell v: pSelectedCustomView){
            v.updateCell(motionEvent,viewCell);
        }

        // check if all pieces are at the right place
        for (ViewCell v:sCustumview){
            // A cell is in place when its tile index equals its board position.
            if (v.getIndex()!=v.getPosition()){
                gameIsFinished=false;
                break;
            }
        }

        // notify the end of the game
        if (gameIsFinished) Taquin.getInstance().gameIsFinished();
    }

    /**
     * getFreeCell
     * @return FreeCell
     */
    public static FreeCell getFreeCell(){
        return freeCell;
    }

    public static void initalizeCount(){
        // Only the move counter is reset; TIMER is left as it is.
        GameManager.COUNTER=0;
    }

    public static class FreeCell{
        /**
         * Package-private fields; a new FreeCell starts at row 0, col 0.
         */
        int row;
        int col;
    }

    ///////////////////////////////////////////// USE WITH gson
    public static class StateCell{
        /**
         * Gson writes the private final fields by reflection, so the JSON keys are position,
         * index, row and col.
         */
        public StateCell(int pIndexCell, int pRow, int pCol, int pPosition){
            this.index=pIndexCell;
            this.row=pRow;
            this.col=pCol;
            this.position=pPosition;
        }

        private final int position;
        private final int index;
        private final int row;
        private final int col;

        public int getPosition() {
            return position;
        }

        public int getIndex() {
            return index;
        }

        public int getRow() {
            return row;
        }

        public int getCol() {
            return col;
        }
    }

    public static String serializeState(){
        final ArrayList<StateCell> items = new ArrayList<>();
        String json="";
        if (!sCustumview.isEmpty()){
            for (ViewCell v: sCustumview){
                StateCell stateCell=new StateCell(v.getIndex(),v.getRow(),v.getCol(),v.getPosition());
                items.add(stateCell);
            }
            // The free cell is stored as an extra entry with index -1, and its position is row
            // plus col; for example free at (1,2) stores 3.
            items.add(new StateCell(-1,GameManager.freeCell.row,GameManager.freeCell.col, GameManager.freeCell.row+ GameManager.freeCell.col));
            Gson gson = new Gson();
            // An empty board yields an empty string instead of a JSON list.
            json=gson.toJson(items);
        }
        return json;
    }

    public static ArrayList<StateCell> deserializeState(String json){
        Gson gson=new Gson();
        // The TypeToken keeps the generic element type, so Gson builds StateCell objects rather
        // than plain maps.
        Type stateCellListType = new TypeToken<ArrayList<StateCell>>() {}.getType();
        return gson.fromJson(json, stateCellListType);
    }
}

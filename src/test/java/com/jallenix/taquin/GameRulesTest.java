/*
 * Checks the game's rules through GameManager and TimerManager: shuffled boards are full, fully
 * mixed and solvable, the shuffle's free-cell step stays in its row or column, a started game's
 * state survives serializing and reading back, and points and time text follow fixed examples.
 * GameManager.NB_COLS is static, so each test sets the board width it needs before calling into
 * GameManager.
 */
package com.jallenix.taquin;

import static com.jallenix.taquin.Player.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRulesTest {

    /** A board can be solved by moves when its permutation's parity matches the free cell's distance from home. */
    private static boolean solvable(List<Integer> board, int cols) {
        // The highest value, cols*cols-1, stands for the free cell, so free is the free cell's
        // list position; inversions counts every pair that is out of order.
        int inversions = 0, free = board.indexOf(cols * cols - 1);
        for (int i = 0; i < board.size(); i++) {
            for (int j = i + 1; j < board.size(); j++) {
                if (board.get(i) > board.get(j)) inversions++;
            }
        }
        // This is the number of rows plus columns between the free cell and its home in the
        // bottom-right corner. Example: cols 3, free at 4 is row 1, column 1, so distance is
        // 1+1=2.
        int distance = (cols - 1 - free / cols) + (cols - 1 - free % cols);
        // A move swaps two entries, which flips the inversion parity, and shifts the free cell by
        // one, which flips the distance parity, so the sum's parity never changes; a solved board
        // has 0+0. Example: 2x2 [1,0,2,3] has 1 inversion and distance 0, so it is not solvable.
        return (inversions + distance) % 2 == 0;
    }

    @Test
    public void mixupGivesFullyMixedBoardsThatMovesCanSolve() {
        for (int cols = 2; cols <= 5; cols++) {
            GameManager.NB_COLS = cols;
            for (int k = 0; k < 10; k++) {
                List<Integer> board = new ArrayList<>(GameManager.mixup());
                assertEquals(cols * cols, board.size());
                for (int i = 0; i < board.size(); i++) {
                    // No tile sits at its home, and since the board has cols*cols entries that
                    // each contain 0..n-1, it is a permutation.
                    assertNotEquals(i, (int) board.get(i));
                    assertTrue(board.contains(i));
                }
                assertTrue(board + " cannot be solved", solvable(board, cols));
            }
        }
    }

    @Test
    public void theMixupsFreeCellMovesAlongItsRowOrColumnToAnotherCell() {
        GameManager.NB_COLS = 3;
        GameManager.FreeCell free = new GameManager.FreeCell();
        free.row = 0;
        free.col = 2;
        for (int k = 0; k < 50; k++) {
            // The first argument picks the axis: 1 keeps the row, 0 keeps the column, and the new
            // cell always differs from the old one; 50 rounds cover the randomness.
            GameManager.FreeCell alongRow = GameManager.randomFreeCell(1, free);
            assertEquals(0, alongRow.row);
            assertNotEquals(2, alongRow.col);
            GameManager.FreeCell alongColumn = GameManager.randomFreeCell(0, free);
            assertEquals(2, alongColumn.col);
            assertNotEquals(0, alongColumn.row);
        }
    }

    @Test
    public void theSavedStateReadsBackEveryTileAndTheFreeCellLast() {
        set().putString(key(R.string.pref_level_list), "3").commit();
        // AsyncTasks run on the calling thread, so the picture decoding and the board are done
        // when newGame returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        newGame();
        List<GameManager.StateCell> state = GameManager.deserializeState(GameManager.serializeState());

        // Level "3" gives a 3x3 board: 8 tiles in sCustumview order, then the free cell with index
        // -1.
        assertEquals(9, state.size());
        for (int i = 0; i < 8; i++) {
            ViewCell cell = GameManager.sCustumview.get(i);
            assertEquals(cell.getIndex(), state.get(i).getIndex());
            assertEquals(cell.getRow(), state.get(i).getRow());
            assertEquals(cell.getCol(), state.get(i).getCol());
            assertEquals(cell.getPosition(), state.get(i).getPosition());
        }
        assertEquals(-1, state.get(8).getIndex());
        assertEquals(GameManager.freeCell.row, state.get(8).getRow());
        assertEquals(GameManager.freeCell.col, state.get(8).getCol());

        // Once the arrays are cleared, there is nothing to save, and the state text is empty.
        GameManager.clearArrays();
        assertEquals("", GameManager.serializeState());
    }

    @Test
    public void pointsAndTimeTextFollowTheirRules() {
        TimerManager timer = new TimerManager();
        timer.setTimerValue(60000L);
        // At 60 s, level 2 and 50 moves the score is 31; more moves lower it, a higher level
        // raises it, and zero time still gives points.
        assertEquals(31, timer.getPoints(2, 50));
        assertTrue(timer.getPoints(2, 100) < timer.getPoints(2, 50));
        assertTrue(timer.getPoints(3, 50) > timer.getPoints(2, 50));
        timer.setTimerValue(0L);
        assertTrue(timer.getPoints(1, 0) > 0);

        timer.setTimerValue(65300L);
        // 65300 ms is 1 min 5 s and 3 tenths; 3725400 ms is 1 h 2 min 5 s and 4 tenths, so hours
        // appear only when there are some.
        assertEquals("01:05 <small>3</small>", timer.getTimer());
        timer.setTimerValue(3725400L);
        assertEquals("01:02:05 <small>4</small>", timer.getTimer());
    }
}

/*
 * Drives the Taquin game screen under Robolectric and checks what a player sees and what the game
 * keeps. Each test commits the settings it needs, opens Taquin with a start intent, acts on views
 * and then asserts on the screen and on the static fields of GameManager and TimerManager, where
 * the game keeps its board, counter, level, picture and timer. Because those fields are static,
 * each test reads only values it has just set up. Background tasks run inline, so the board exists
 * as soon as the activity is opened.
 */
package com.jallenix.taquin;

import static com.jallenix.taquin.Player.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * NATIVE graphics mode draws real pixels, which the colour checks on tiles and on the helper
 * picture depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaquinTest {

    /**
     * Runs before every test.
     */
    @Before
    public void runTasksAtOnce() {
        // With Runnable::run as the executor, every AsyncTask runs on the calling thread and
        // finishes before execute returns, so its results can be asserted with no waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Passes when red, green and blue each differ by at most 8; alpha is ignored. For example,
     * 0x102030 against 0x182030 passes (red differs by 8), but 0x192030 fails.
     */
    private static void assertColorNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected),
                Math.abs(Color.red(expected) - Color.red(actual)) < 9
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 9
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 9);
    }

    /**
     * Takes the top-left pixel of the decoded resource; the cast fails if the drawable is not a
     * BitmapDrawable.
     */
    private static int pictureColor(int resId) {
        return ((BitmapDrawable) app().getDrawable(resId)).getBitmap().getPixel(0, 0);
    }

    @Test
    public void newGameReadsTheSettingsAndCutsTheChosenPictureIntoAMixedBoard() {
        set().putString(key(R.string.pref_level_list), "3").putString(key(R.string.pref_picture_list), "5")
                .putBoolean(key(R.string.pref_number_show), true).putString(key(R.string.pref_number_size), "2")
                .putBoolean(key(R.string.pref_timer_show), false).commit();
        // Level value "3" must give a 3×3 board, and picture value "5" must resolve to sport_big.
        Taquin taquin = open(Taquin.class, press(R.id.btn_new_game)).get();

        FrameLayout board = taquin.findViewById(R.id.wrapperTaquin);
        // Eight tiles make a 3×3 grid with one free cell.
        assertEquals(8, board.getChildCount());
        Set<Integer> indexes = new HashSet<>();
        boolean solved = true;
        for (ViewCell cell : GameManager.sCustumview) {
            // Eight distinct indexes mean no tile is duplicated.
            indexes.add(cell.getIndex());
            solved &= cell.getIndex() == cell.getPosition();
            // Each tile's centre colour must match the picture's corner colour, which shows the
            // tiles were cut from sport_big.
            assertColorNear(pictureColor(R.drawable.sport_big), center(cell.getBackground()));
        }
        assertEquals(8, indexes.size());
        assertFalse(solved);
        assertTrue(GameManager.URI.endsWith("/drawable/sport_big"));
        assertTrue(GameManager.DRAW_NUMBER);
        assertEquals(2, GameManager.SIZE_NUMBER);
        // The timer is hidden because pref_timer_show is false, while the move counter stays
        // visible.
        assertEquals(View.INVISIBLE, taquin.findViewById(R.id.tv_timer).getVisibility());
        assertEquals(View.VISIBLE, taquin.findViewById(R.id.tv_counter).getVisibility());
        assertNotNull(((ImageView) taquin.findViewById(R.id.helpImageView)).getDrawable());

        // The setting "3" is shown as "Level 2", one less than the side of the grid.
        assertEquals("Level 2", text(taquin, R.id.overlay_text_level));
        ImageView status = taquin.findViewById(R.id.overlay_pic_status);
        assertEquals(R.drawable.taquin_go, shadowOf(status.getDrawable()).getCreatedFromResId());
        // The timer waits behind the overlay and starts only when the overlay is tapped.
        assertFalse(TimerManager.sTimemanager.isRunning());
        taquin.findViewById(R.id.overlay).performClick();
        assertEquals(View.GONE, taquin.findViewById(R.id.overlay).getVisibility());
        assertTrue(TimerManager.sTimemanager.isRunning());
    }

    @Test
    public void aTapSlidesEveryTileUpToTheFreeCellByOneSlotAndCountsOneMove() {
        set().putString(key(R.string.pref_level_list), "3").commit();
        Taquin taquin = newGame().get();
        int row = GameManager.freeCell.row;
        if (GameManager.freeCell.col == 1) tap(at(row, 0));
        // free is an edge column here, and far is the opposite edge: free 0 gives far 2, free 2
        // gives far 0.
        int free = GameManager.freeCell.col, far = 2 - free;
        ViewCell near = at(row, 1), end = at(row, far);
        int moves = GameManager.COUNTER;

        // One tap on the far tile pushes both tiles in the row one slot toward the free cell and
        // counts as a single move.
        tap(end);

        assertEquals(free, near.getCol());
        assertEquals(1, end.getCol());
        // Positions are numbered row by row across 3 columns, so the middle of row 1 is 4.
        assertEquals(row * 3 + 1, end.getPosition());
        assertEquals(row, GameManager.freeCell.row);
        assertEquals(far, GameManager.freeCell.col);
        // Each slot is one third of the board's width; a tile's x is its column times that pitch,
        // within 1 pixel of rounding.
        int pitch = taquin.findViewById(R.id.wrapperTaquin).getWidth() / 3;
        assertEquals(pitch * free, near.getX(), 1);
        assertEquals(pitch, end.getX(), 1);
        assertEquals(moves + 1, GameManager.COUNTER);
        assertEquals(String.valueOf(moves + 1), text(taquin, R.id.tv_counter));
        // The timer text must still be under ten seconds, for example "00:03 4".
        assertTrue(text(taquin, R.id.tv_timer).matches("00:0\\d \\d"));
    }

    @Test
    public void aTapOffTheFreeCellsRowAndColumnMovesNothingAndVibrates() {
        set().putString(key(R.string.pref_level_list), "3").commit();
        newGame();
        String before = board();
        int moves = GameManager.COUNTER;

        // Adding 1 modulo 3 to both the row and the column gives a cell that shares neither with
        // the free cell. For example, a free cell at (2,1) gives (0,2).
        tap(at((GameManager.freeCell.row + 1) % 3, (GameManager.freeCell.col + 1) % 3));

        assertEquals(before, board());
        assertEquals(moves, GameManager.COUNTER);
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration pattern is no delay, then 75 ms on.
        assertArrayEquals(new long[]{0, 75}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void solvingTheBoardShowsTheResultStoresTheScoreAndShowsTheToast() {
        // Default settings give a 2×2 board at level 1, which solve2x2 solves and then reports the
        // number of moves it used.
        Taquin taquin = newGame().get();
        int moves = solve2x2();

        assertEquals(View.VISIBLE, taquin.findViewById(R.id.game_finished).getVisibility());
        assertEquals("1", text(taquin, R.id.level));
        assertEquals(String.valueOf(moves), text(taquin, R.id.counter));
        assertTrue(text(taquin, R.id.timer).matches("00:\\d\\d \\d"));
        // Exactly one score must be stored for level 1, holding the same move count and points
        // that the result panel shows.
        List<Score> scores = new ScoresDatabase(app()).getAllScoresByLevel(1);
        assertEquals(1, scores.size());
        assertEquals(moves, scores.get(0).getCounter());
        assertEquals(text(taquin, R.id.points), String.valueOf(scores.get(0).getPoints()));
        assertTrue(scores.get(0).getPoints() > 0);
        assertFalse(TimerManager.sTimemanager.isRunning());
        // The toast is a custom view whose toast_text reads "Well done!".
        assertTrue(ShadowToast.showedCustomToast("Well done!", R.id.toast_text));
    }

    @Test
    public void inProgressiveModeTheFinishButtonStartsTheNextLevel() {
        set().putString(key(R.string.pref_level_list), "-1").putString(key(R.string.pref_level_start), "2").commit();
        Taquin taquin = newGame().get();
        solve2x2();
        assertEquals("Next level", text(taquin, R.id.btn_next_step));

        taquin.findViewById(R.id.wrapper_new_game).performClick();
        // Idling runs the work the click posted, before the new board is checked.
        idle();

        // The next level is a 3×3 board at LEVEL 2, and the result panel is hidden again.
        assertEquals(8, ((FrameLayout) taquin.findViewById(R.id.wrapperTaquin)).getChildCount());
        assertEquals(2, GameManager.LEVEL);
        assertEquals("Level 2", text(taquin, R.id.overlay_text_level));
        assertEquals(View.GONE, taquin.findViewById(R.id.game_finished).getVisibility());
    }

    @Test
    public void theFinishButtonStartsANewBoardWithTheSamePictureOrAnotherWhenRandom() {
        set().putString(key(R.string.pref_picture_list), "3").commit();
        Taquin taquin = newGame().get();
        String picture = GameManager.URI;
        solve2x2();
        assertEquals("New game", text(taquin, R.id.btn_next_step));
        taquin.findViewById(R.id.wrapper_new_game).performClick();
        idle();
        // The new board is again 2×2 (three tiles), and the game is no longer marked finished.
        assertEquals(3, ((FrameLayout) taquin.findViewById(R.id.wrapperTaquin)).getChildCount());
        assertFalse(GameManager.GAME_IS_FINISHED);
        assertEquals(picture, GameManager.URI);

        set().putString(key(R.string.pref_picture_list), "0").commit();
        taquin = newGame().get();
        picture = GameManager.URI;
        solve2x2();
        taquin.findViewById(R.id.wrapper_new_game).performClick();
        idle();
        assertNotEquals(picture, GameManager.URI);
    }

    @Test
    public void theFinishScoresButtonOpensTheScoresOfThatLevel() {
        Taquin taquin = newGame().get();
        solve2x2();
        taquin.findViewById(R.id.wrapper_scores).performClick();
        Intent scores = shadowOf(taquin).getNextStartedActivity();
        assertEquals(ScoresActivity.class.getName(), scores.getComponent().getClassName());
        // The default of 0 makes the check fail if the level extra is missing.
        assertEquals(1, scores.getIntExtra(GameManager.SP_LEVEL, 0));
    }

    @Test
    public void resumeRebuildsTheLeftBoardWithItsCounterAndTime() {
        set().putString(key(R.string.pref_level_list), "3").commit();
        ActivityController<Taquin> game = newGame();
        // (col + 1) % 3 stays in 0..2 and keeps the free cell's row, so the tap counts one move.
        tap(at(GameManager.freeCell.row, (GameManager.freeCell.col + 1) % 3));
        String board = board();
        // Destroying the activity must store the elapsed time under SP_TIMER, and it must be above
        // zero.
        game.pause().stop().destroy();
        long time = saved().getLong(GameManager.SP_TIMER, 0);
        assertTrue(time > 0);

        Taquin taquin = open(Taquin.class, press(R.id.btn_resume_game)).get();

        assertEquals(board, board());
        assertEquals(1, GameManager.COUNTER);
        assertEquals("1", text(taquin, R.id.tv_counter));
        // The resumed timer must restart from exactly the stored value.
        assertEquals(time, (long) TimerManager.sTimemanager.getTimerValue());
    }

    @Test
    public void aFinishedProgressiveGameResumesAsTheNextLevel() {
        set().putString(key(R.string.pref_level_list), "-1").putString(key(R.string.pref_level_start), "2").commit();
        ActivityController<Taquin> game = newGame();
        solve2x2();
        // The game is left after it is finished.
        game.pause().stop().destroy();

        // Resuming a finished progressive game starts the next level rather than the solved board.
        Taquin taquin = open(Taquin.class, press(R.id.btn_resume_game)).get();

        assertEquals(8, ((FrameLayout) taquin.findViewById(R.id.wrapperTaquin)).getChildCount());
        assertEquals(2, GameManager.LEVEL);
    }

    @Test
    public void thePictureHelperShowsTheSolvedPictureUntilTappedAgain() {
        Taquin taquin = newGame().get();
        View helper = taquin.findViewById(R.id.helpPicture);
        taquin.findViewById(R.id.picture_helper).performClick();
        idle();
        assertEquals(View.VISIBLE, helper.getVisibility());
        Bitmap solved = ((BitmapDrawable) ((ImageView) taquin.findViewById(R.id.helpImageView)).getDrawable()).getBitmap();
        // Near the top-left, the helper shows the default agapante picture, while the bottom-right
        // corner (the free cell) is filled with white90.
        assertColorNear(pictureColor(R.drawable.agapante_big), solved.getPixel(20, 20));
        assertColorNear(app().getColor(R.color.white90), solved.getPixel(solved.getWidth() - 20, solved.getHeight() - 20));

        taquin.findViewById(R.id.picture_helper).performClick();
        assertEquals(View.GONE, helper.getVisibility());
        // The helper is shown again so that a tap on the helper itself can be checked to hide it.
        taquin.findViewById(R.id.picture_helper).performClick();
        helper.performClick();
        assertEquals(View.GONE, helper.getVisibility());
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheCustomPictureOfTheBoard() throws Exception {
        Taquin taquin = newGame().get();
        taquin.findViewById(R.id.showGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(taquin).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The timer pauses while the gallery is open.
        assertFalse(TimerManager.sTimemanager.isRunning());

        // The result carries the URI of a test picture whose quadrants differ, so each tile can be
        // matched to its quarter.
        shadowOf(taquin).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(quadrantPicture()));
        idle();

        assertTrue(settings().getBoolean(key(R.string.pref_picture_custom), false));
        // The chosen picture is copied into the app's private files under LOCAL_PICTURE_NAME, and
        // the custom-picture setting is turned on.
        assertTrue(taquin.getFileStreamPath(GameManager.LOCAL_PICTURE_NAME).exists());
        assertTilesShowTheirQuadrants();
    }

    @Test
    public void aCancelledGalleryPickRestartsTheTimer() {
        Taquin taquin = newGame().get();
        taquin.findViewById(R.id.showGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(taquin).getNextStartedActivityForResult();
        shadowOf(taquin).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // Cancelling the pick restarts the paused timer.
        assertTrue(TimerManager.sTimemanager.isRunning());
    }

    @Test
    public void aRotationRestartsTheGameInResumeModeWithTheSameBoard() {
        set().putString(key(R.string.pref_level_list), "3").commit();
        ActivityController<Taquin> game = newGame();
        String board = board();
        Configuration landscape = new Configuration(game.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

        // Rotating makes the activity start a new Taquin and finish itself. The old one is
        // destroyed before the restart intent is opened, as on a device.
        game.configurationChange(landscape);
        Intent restart = shadowOf(game.get()).getNextStartedActivity();
        assertTrue(game.get().isFinishing());
        game.pause().stop().destroy();
        open(Taquin.class, restart);

        // The restart intent asks for resume mode, which rebuilds the same board.
        assertEquals(GameManager.B_VALUE_RESUME_GAME, restart.getStringExtra(GameManager.B_KEY_GAME));
        assertEquals(board, board());
    }

    @Test
    public void theBarsBackButtonAndTheBackKeyLeadToTheStartScreen() {
        Taquin taquin = newGame().get();
        taquin.findViewById(R.id.backButton).performClick();
        // The bar's back button opens StartActivity and finishes the game screen; the back key
        // also opens StartActivity.
        assertEquals(StartActivity.class.getName(), shadowOf(taquin).getNextStartedActivity().getComponent().getClassName());
        assertTrue(taquin.isFinishing());

        taquin = newGame().get();
        taquin.onBackPressed();
        assertEquals(StartActivity.class.getName(), shadowOf(taquin).getNextStartedActivity().getComponent().getClassName());
    }
}

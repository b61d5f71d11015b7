/*
 * Drives the scores screen and ScoresDatabase under Robolectric. Each test stores its scores
 * straight into the database, then opens the screen either from the start screen's button or with
 * the level and progressive extras that a finished game sends. The checks cover one tab and pager
 * page per level, rows ordered by points with the latest score highlighted, where the return, up
 * and back actions lead, a late score delivery after the screen has gone, the cap of twenty scores
 * per level, and the score's time text.
 */
package com.jallenix.taquin;

import static com.jallenix.taquin.Player.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScoresTest {

    /**
     * Rows go into the same database the screen reads, so they must be added before the screen is
     * opened.
     */
    private final ScoresDatabase db = new ScoresDatabase(app());

    @Before
    public void runTasksAtOnce() {
        // AsyncTasks run inline, so the levels and each page's scores are loaded once open
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The pager's page of a level. */
    private static View page(ScoresActivity scores, int level) {
        // Pages are found by their title text, not by child index, since the pager's child order
        // is not taken to be its page order.
        ViewPager pager = scores.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.levelTitle)).getText().toString().equals("Level " + level)) return page;
        }
        throw new AssertionError("no page for level " + level);
    }

    private static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String next(ScoresActivity scores) {
        Intent next = shadowOf(scores).getNextStartedActivity();
        // Gives the started screen's short class name and game extra; a missing extra prints as
        // "null", as in ".StartActivity null".
        return next.getComponent().getShortClassName() + " " + next.getStringExtra(GameManager.B_KEY_GAME);
    }

    @Test
    public void fromTheStartScreenEachLevelHasATabAndAPageOfItsScoresByPoints() {
        Score older = new Score(1000L, 60000L, 20, 1, 50);
        Score latest = new Score(5000L, 30000L, 10, 1, 70);
        db.addScore(older);
        db.addScore(new Score(3000L, 90000L, 40, 2, 30));
        db.addScore(latest);
        ScoresActivity scores = open(ScoresActivity.class, press(R.id.btn_scores)).get();

        ActionBar bar = scores.getActionBar();
        // Only levels that have scores get a tab, here 1 and 2, in ascending order.
        assertEquals(2, bar.getTabCount());
        assertEquals("Level 1", bar.getTabAt(0).getText());
        assertEquals("Level 2", bar.getTabAt(1).getText());
        ListView list = page(scores, 1).findViewById(R.id.listScores);
        assertEquals(2, list.getAdapter().getCount());
        // Rows are ordered by points, so the 70-point score comes first though it was added last.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("1", cell(first, R.id.id));
        assertEquals(latest.getDate(), cell(first, R.id.created));
        // The cell shows the rendered time text, so 30000 ms reads as "00:30" followed by the
        // tenths digit "0" without its small markup.
        assertEquals("00:300", cell(first, R.id.timer));
        assertEquals("10", cell(first, R.id.counter));
        assertEquals("70", cell(first, R.id.points));
        // Only the latest score's row gets the purple background; the older 50-point row does not.
        assertEquals(app().getColor(R.color.purple20), ((ColorDrawable) first.getBackground()).getColor());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("50", cell(second, R.id.points));
        assertNotEquals(app().getColor(R.color.purple20), ((ColorDrawable) second.getBackground()).getColor());
        // Opened from the start screen, with no level extra, the page hides its return button.
        assertEquals(View.GONE, page(scores, 1).findViewById(R.id.btn_return).getVisibility());

        ViewPager pager = scores.findViewById(R.id.pager);
        // The pager and the action bar tabs follow each other in both directions.
        pager.setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());
        bar.getTabAt(0).select();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void fromTheStartScreenUpAndBackLeadToTheStartScreen() {
        db.addScore(new Score(1000L, 60000L, 20, 1, 50));
        ScoresActivity scores = open(ScoresActivity.class, press(R.id.btn_scores)).get();
        shadowOf(scores).clickMenuItem(android.R.id.home);
        assertEquals(".StartActivity null", next(scores));
        scores.onBackPressed();
        assertEquals(".StartActivity null", next(scores));
    }

    /** As the finish panel's scores button opens it. */
    private ScoresActivity fromAGame(int level, boolean progressive) {
        // The intent carries the level and the progressive flag, as the game's finish panel sends
        // them.
        return open(ScoresActivity.class, new Intent(app(), ScoresActivity.class)
                .putExtra(GameManager.SP_LEVEL, level).putExtra(GameManager.SP_PROGRESSIVE_LEVEL, progressive)).get();
    }

    @Test
    public void fromAGameTheLevelsPageIsSelectedAndItsReturnButtonGoesBackToTheGame() {
        db.addScore(new Score(1000L, 60000L, 20, 1, 50));
        db.addScore(new Score(2000L, 60000L, 20, 2, 50));
        ScoresActivity scores = fromAGame(2, true);
        // Level 2 is the second level with scores, so tab and page 1 are selected.
        assertEquals(1, scores.getActionBar().getSelectedNavigationIndex());
        assertEquals(1, ((ViewPager) scores.findViewById(R.id.pager)).getCurrentItem());
        View back = page(scores, 2).findViewById(R.id.btn_return);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        // From a progressive game, the return button and up both reopen Taquin with the resume
        // extra.
        assertEquals(".Taquin " + GameManager.B_VALUE_RESUME_GAME, next(scores));
        shadowOf(scores).clickMenuItem(android.R.id.home);
        assertEquals(".Taquin " + GameManager.B_VALUE_RESUME_GAME, next(scores));

        scores = fromAGame(1, false);
        page(scores, 1).findViewById(R.id.btn_return).performClick();
        // From a non-progressive game, return and back open Taquin with no game extra.
        assertEquals(".Taquin null", next(scores));
        scores.onBackPressed();
        assertEquals(".Taquin null", next(scores));
    }

    @Test
    public void scoresStillLoadingWhenTheScreenIsLeftAreDropped() {
        db.addScore(new Score(1000L, 60000L, 20, 1, 50));
        Intent intent = press(R.id.btn_scores);
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are collected instead of run, so the test decides when each one delivers.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<ScoresActivity> scores = Robolectric.buildActivity(ScoresActivity.class, intent).setup();
        // The levels arrive and the level's page starts reading its scores.
        tasks.remove(0).run();
        idle();
        assertEquals(1, tasks.size());

        // The screen is left before they arrive; their late delivery must not throw.
        scores.pause().stop().destroy();
        tasks.get(0).run();
        idle();
    }

    @Test
    public void aLevelKeepsItsTwentyBestScoresWithTheBestAndLastFlagged() {
        for (int i = 0; i < 20; i++) {
            // Twenty level-3 scores with points 10 to 29 and creation times 1000 to 1019 fill the
            // level.
            db.addScore(new Score(1000L + i, 1000L, 30 - i, 3, 10 + i));
        }
        // A level-1 score shows that counts and levels span all levels.
        db.addScore(new Score(100L, 1000L, 5, 1, 40));
        // A full level refuses a score below its weakest (9 under 10): addScore returns -1 and
        // nothing is stored.
        assertEquals(-1, db.addScore(new Score(2000L, 1000L, 5, 3, 9)));
        assertEquals(20, db.getCountScore(3));
        long weakest = db.getAllScoresByLevel(3).get(19).getId();
        // A score that ties the weakest (10 points) returns the weakest row's id and replaces it,
        // so the level stays at twenty.
        assertEquals(weakest, db.addScore(new Score(3000L, 1000L, 1, 3, 10)));

        List<Score> level = db.getAllScoresByLevel(3);
        assertEquals(20, level.size());
        for (int i = 1; i < level.size(); i++) {
            assertTrue(level.get(i - 1).getPoints() >= level.get(i).getPoints());
        }
        assertEquals(29, level.get(0).getPoints());
        // The top score is flagged best, and only the most recently created score (3000) is
        // flagged last.
        assertTrue(level.get(0).isBest());
        assertEquals(10, level.get(19).getPoints());
        assertEquals(3000L, level.get(19).getCreated());
        for (Score score : level) {
            assertEquals(score.getCreated() == 3000L, score.isLast());
        }
        assertEquals(List.of(1, 3), db.getLevels());
        // 20 level-3 scores plus 1 level-1 score give 21 in total.
        assertEquals(21, db.getCountScore());
    }

    @Test
    public void aScoresTimeShowsHoursOnlyWhenThereAreSome() {
        Score score = new Score();
        score.setTimer(65432L);
        // 65432 ms is 1 min 5 s and 4 tenths; unlike the timer's text, no space comes before the
        // tenths.
        assertEquals("01:05<small>4</small>", score.getTimerHtml());
        score.setTimer(3723456L);
        // 3723456 ms is 1 h 2 min 3 s, so the hours field appears.
        assertEquals("01:02:03<small>4</small>", score.getTimerHtml());
    }
}

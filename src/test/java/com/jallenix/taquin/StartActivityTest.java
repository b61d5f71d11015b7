/*
 * Checks what the start screen offers from what is stored: the scores database and the saved-game
 * preferences. Resume and scores each have a disabled twin, and exactly one of each pair is
 * VISIBLE while the other is GONE; the new game button starts Taquin with the new-game extra.
 */
package com.jallenix.taquin;

import static com.jallenix.taquin.Player.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartActivityTest {

    private static void assertShown(StartActivity start, int shown, int hidden) {
        assertEquals(View.VISIBLE, start.findViewById(shown).getVisibility());
        assertEquals(View.GONE, start.findViewById(hidden).getVisibility());
    }

    @Test
    public void withNothingStoredResumeAndScoresShowTheirDisabledTwins() {
        // With an empty database and no saved game, only the disabled twins of resume and scores
        // show.
        StartActivity start = open(StartActivity.class, null).get();
        assertEquals(View.VISIBLE, start.findViewById(R.id.btn_new_game).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.btn_settings).getVisibility());
        assertShown(start, R.id.btn_resume_game_disabled, R.id.btn_resume_game);
        assertShown(start, R.id.btn_scores_disabled, R.id.btn_scores);
    }

    @Test
    public void aStoredScoreAndASavedGameEnableScoresAndResume() {
        new ScoresDatabase(app()).addScore(new Score(1L, 1000L, 3, 1, 40));
        // One stored score enables scores, and a saved state holding only a free-cell entry is
        // enough to enable resume.
        saved().edit().putString(GameManager.SP_STATE_GAME, "[{\"index\":-1}]").commit();
        StartActivity start = open(StartActivity.class, null).get();
        assertShown(start, R.id.btn_resume_game, R.id.btn_resume_game_disabled);
        assertShown(start, R.id.btn_scores, R.id.btn_scores_disabled);
    }

    @Test
    public void aFinishedProgressiveGameIsOfferedForResume() {
        saved().edit().putBoolean(GameManager.SP_PROGRESSIVE_LEVEL, true)
                .putBoolean(GameManager.SP_GAME_IS_FINISHED, true).commit();
        // A finished game is offered for resume only when it was progressive; once the progressive
        // flag is false, resume is disabled again.
        assertShown(open(StartActivity.class, null).get(), R.id.btn_resume_game, R.id.btn_resume_game_disabled);

        saved().edit().putBoolean(GameManager.SP_PROGRESSIVE_LEVEL, false).commit();
        assertShown(open(StartActivity.class, null).get(), R.id.btn_resume_game_disabled, R.id.btn_resume_game);
    }

    @Test
    public void newGameStartsTheGameWithTheNewGameExtra() {
        Intent game = press(R.id.btn_new_game);
        assertEquals(Taquin.class.getName(), game.getComponent().getClassName());
        assertEquals(GameManager.B_VALUE_NEW_GAME, game.getStringExtra(GameManager.B_KEY_GAME));
    }
}

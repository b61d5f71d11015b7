package com.jallenix.taquin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Test helper: goes through the app's screens the way a player does. */
final class Player {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static SharedPreferences.Editor set() {
        return settings().edit();
    }

    static String key(int id) {
        return app().getString(id);
    }

    static SharedPreferences saved() {
        return app().getSharedPreferences(GameManager.SHAREDPREFERENCES, Context.MODE_PRIVATE);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // The window gets its focus after the resume, as on a device.
        controller.windowFocusChanged(true);
        idle();
        return controller;
    }

    /** Start screen, then its button; the screen it starts is opened. */
    static Intent press(int buttonId) {
        ActivityController<StartActivity> start = open(StartActivity.class, null);
        start.get().findViewById(buttonId).performClick();
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        start.pause().stop().destroy();
        return next;
    }

    /** Start > new game, then GO. */
    static ActivityController<Taquin> newGame() {
        ActivityController<Taquin> game = open(Taquin.class, press(R.id.btn_new_game));
        game.get().findViewById(R.id.overlay).performClick();
        idle();
        return game;
    }

    static void tap(View cell) {
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    static ViewCell at(int row, int col) {
        for (ViewCell v : GameManager.sCustumview) {
            if (v.getRow() == row && v.getCol() == col) return v;
        }
        return null;
    }

    /** The board as "index@row,col" for each tile in index order, then the free cell. */
    static String board() {
        String[] tiles = new String[GameManager.NB_COLS * GameManager.NB_COLS];
        for (ViewCell v : GameManager.sCustumview) {
            tiles[v.getIndex()] = v.getIndex() + "@" + v.getRow() + "," + v.getCol();
        }
        tiles[tiles.length - 1] = "free@" + GameManager.freeCell.row + "," + GameManager.freeCell.col;
        return String.join(" ", tiles);
    }

    /** Solves a 2x2 board by turning the free cell around the board; returns the moves made. */
    static int solve2x2() {
        int moves = 0;
        while (!GameManager.GAME_IS_FINISHED && moves < 12) {
            int row = GameManager.freeCell.row, col = GameManager.freeCell.col;
            // clockwise: (0,0) > (0,1) > (1,1) > (1,0)
            tap(at(col, 1 - row));
            moves++;
        }
        return moves;
    }

    private static final int[] QUADRANTS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    /** A PNG in four quadrants (red, green, blue, yellow), as a picked picture's file Uri. */
    static Uri quadrantPicture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(QUADRANTS[i]);
            canvas.drawRect((i % 2) * 100, (i / 2) * 100, (i % 2) * 100 + 100, (i / 2) * 100 + 100, paint);
        }
        File file = new File(app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** On a 2x2 board cut from quadrantPicture, each tile shows its own quadrant. */
    static void assertTilesShowTheirQuadrants() {
        for (ViewCell cell : GameManager.sCustumview) {
            assertEquals(QUADRANTS[cell.getIndex()], center(cell.getBackground()));
        }
    }

    static int center(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}

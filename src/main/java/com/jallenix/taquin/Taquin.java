/*
 * Runs a sliding-tile picture puzzle as an Android activity. On first window focus it sizes a
 * square board from the laid-out views, then either starts a new game from the user's settings or
 * rebuilds a saved one from the private preferences. Tile views are created first; then a picture
 * is found in the memory cache, in an app file or by an async downsample, and is cut into the
 * tiles, after which an overlay waits for a tap that starts the timer. A finished game shows a
 * result panel whose buttons lead to the next level or a new game. The overlay views and the
 * activity itself are kept in static fields so the static overlay methods and other classes can
 * reach the current instance.
 */
package com.jallenix.taquin;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallenix.taquin.util.OnTaskCompleted;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class Taquin extends Activity {

    /**
     * Keys accepted by manageOverlay; any other value makes it do nothing.
     */
    private static final String OVERLAY_PREPARE = "prepare";
    private static final String OVERLAY_START = "start";
    private static final String OVERLAY_FINISH = "finish";

    /**
     * Actions passed to gameFinishedAction by the buttons on the finished-game panel.
     */
    private static final String GAME_FINISH_ACTION_NEXT = "next_level";
    private static final String GAME_FINISH_ACTION_NEW = "new_game";

    /**
     * Request code that ties the gallery pick in actionOpenGallery to the check in
     * onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    private static String sOverlayLevel;

    /**
     * These views are static so the static manageOverlay and hideOverlay can reach them; they are
     * only set in onCreate, so those methods need onCreate to have run first.
     */
    private static FrameLayout sFakeActionBar;
    public static LinearLayout sOverlay;
    public static RelativeLayout sGameFinished;
    private static AnimationDrawable sFrameAnimation;
    private static String sSquare_tile;

    private static ImageView sOverlayStatus;
    private static Animation sAnimFadeIn;
    private static Animation sAnimFadeOut;
    /**
     * Wait in milliseconds between starting the tile-cutting tasks and showing the start overlay.
     * It starts at 750 and gameFinishedAction lowers it to 370 for every later cut, because the
     * field is static and is never set back.
     */
    private static int CUT_DELAY = 750;
    /**
     * Points at the most recently created instance; set first thing in onCreate.
     */
    public static Taquin sTaquin;
    /**
     * Gap between tiles in pixels. It is subtracted from each tile's width and added back between
     * tiles when they are placed.
     */
    private int cellSpace = KgtUtils.dpToPx(GameManager.SPCE_CELL);
    private FrameLayout mWrapperTaquin;
    private RelativeLayout mTaquin;
    private ActionBar mAb;
    private boolean isCreated = false;
    private LinearLayout mHelpPicture;
    /**
     * Holds decoded pictures by key, sized in kilobytes (see onCreate); prepareLoadPicture empties
     * it whenever the picture changes.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * Set by onPause when it stops a running timer, so onResume restarts only a timer that was
     * running.
     */
    private boolean mRestartTimerAfterPause;
    private boolean mGameIsFinished = false;
    private TaskListener taskListener = new TaskListener();
    private ScoresDatabase mDb;
    private TimerManager mTimerManager;
    private Map<String, Integer> mMapScreen;
    /**
     * Cell layout read back from the saved state string; only resumeDrawCells uses it.
     */
    ArrayList<GameManager.StateCell> mStateCells;
    private boolean mGameFinished = false;
    private boolean mGameRandom = false;
    /**
     * Last random picture index, passed back to KgtUtils.randInt when the next one is picked.
     */
    private int mIndexRandomPicture = 0;
    private int mResIdPicture;
    private boolean mUseAppPicture = false;

    /**
     * Side of the square board in pixels. prepareTaquin sets it, and drawing, cutting and the help
     * picture all depend on it, so prepareTaquin must run before any of them.
     */
    private int mSize;
    private String mStateGame;
    private boolean mShowTimer;
    private boolean mShowCounter;
    private int mLevel;
    private int mSizeNumber;
    private boolean mDrawNumber;
    private boolean mProgressiveLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before anything else so code called later from other classes can find this activity
        // through getInstance.
        sTaquin = this;

        setContentView(R.layout.activity_taquin);

        mTaquin = (RelativeLayout) findViewById(R.id.taquin_uid);
        mWrapperTaquin = (FrameLayout) findViewById(R.id.wrapperTaquin);
        mHelpPicture = (LinearLayout) findViewById(R.id.helpPicture);
        sOverlay = (LinearLayout) findViewById(R.id.overlay);
        sOverlayStatus = (ImageView) findViewById(R.id.overlay_pic_status);
        sGameFinished = (RelativeLayout) findViewById(R.id.game_finished);
        sFakeActionBar = (FrameLayout) findViewById(R.id.fakeActionBar);

        sSquare_tile = getResources().getString(R.string.pref_square_tiles);
        sOverlayLevel = getResources().getString(R.string.overlay_level);

        /**
         * If SharedPreferences is empty, we must set on it with defaults values of each items
         * preferences
         */
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The defaults are applied only when the default preferences hold no entries at all. The
        // true flag makes each XML file's defaults load even if they were read before.
        if (sharedPrefs.getAll().isEmpty()) {
            PreferenceManager.setDefaultValues(this, R.xml.pref_level, true);
            PreferenceManager.setDefaultValues(this, R.xml.pref_numbers, true);
            PreferenceManager.setDefaultValues(this, R.xml.pref_miscellanous, true);
            PreferenceManager.setDefaultValues(this, R.xml.pref_image_picker, true);
        }

        // Heap limit converted to kilobytes; one eighth of it becomes the cache budget. For
        // example, a 256 MB heap is 262144 KB, so the cache holds 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Cost is counted in kilobytes to match the budget above; counting in bytes would
                // let the cache hold only about a thousandth as much.
                return bitmap.getByteCount() / 1024;
            }
        };

        mDb = new ScoresDatabase(this);
        mTimerManager = new TimerManager(
                (TextView) findViewById(R.id.tv_timer),
                (TextView) findViewById(R.id.tv_counter));

        sAnimFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.overlay_fade_in);
        sAnimFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.overlay_fade_out);

        sOverlayStatus = (ImageView) findViewById(R.id.overlay_pic_status);
        sOverlayStatus.setBackgroundResource(R.drawable.taquin_wait_animation);
        sFrameAnimation = (AnimationDrawable) sOverlayStatus.getBackground();

        // Landscape runs full screen; prepareTaquin sets the same flag again for the 90 and 270
        // degree rotations.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Views have real sizes only after layout, so board set-up waits for the first focus gain.
        // isCreated stops later focus changes, such as returning from the gallery, from rebuilding
        // the game.
        if (!isCreated && hasFocus == true) {

            // prepareTaquin must come first because it computes mSize, which both game preparation
            // paths use to draw the cells.
            prepareTaquin();
            bindFakeActionBar();

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String bExtra = extras.getString(GameManager.B_KEY_GAME);
                // Only the resume extra restores the saved game; an intent with no extras, or with
                // any other value, starts a new game from the preferences.
                if (bExtra.equals(GameManager.B_VALUE_RESUME_GAME)) {
                    prepareResumeGame();
                } else {
                    prepareNewGame();
                }
            } else {
                prepareNewGame();
            }

            isCreated = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A picked picture switches the settings to custom-picture mode and stores its URI in the
        // private preferences, then reloads tiles and help image from it on the current board.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(getResources().getString(R.string.pref_picture_custom), true);
            editor.commit();

            SharedPreferences sharedPref = getSharedPreferences(GameManager.SHAREDPREFERENCES, Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            GameManager.PREF_URI = data.getData().toString();
            editor.putString(GameManager.SP_PREF_URI, data.getData().toString());
            editor.commit();

            prepareLoadPicture(data.getData());
            loadPicture();
        } else if (resultCode == RESULT_CANCELED) {
            startTimer();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (mRestartTimerAfterPause) {

            mTimerManager.start();
            mRestartTimerAfterPause = false;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Save current state user preferences
        savePreferencesCurrentGame();

        if (mTimerManager.isRunning()) {
            mTimerManager.stop();
            mRestartTimerAfterPause = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // A rotation is handled by starting a fresh instance in resume mode and closing this one.
        // The new instance rebuilds the board at the new size from what onPause just saved.
        Intent intent = new Intent(getApplicationContext(), Taquin.class);
        intent.putExtra(GameManager.B_KEY_GAME, GameManager.B_VALUE_RESUME_GAME);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {

        // After the default back handling closes this activity, the start screen is opened in its
        // place.
        super.onBackPressed();
        backToStartActivity();
    }

    public static Taquin getInstance() {
        return sTaquin;
    }

    /**
     * Switches the overlay among three states. Prepare shows the level and a waiting animation
     * with no click listener, so it cannot be dismissed while the picture loads. Start swaps in
     * the go image and lets a tap call hideOverlay. Finish fills the result panel from the shared
     * game counters and wires its buttons.
     */
    public static void manageOverlay(String item) {

        switch (item) {
            case OVERLAY_PREPARE:

                sFakeActionBar.setVisibility(View.INVISIBLE);
                sGameFinished.setVisibility(View.GONE);
                sOverlay.findViewById(R.id.wrapper_progress).setVisibility(View.VISIBLE);

                // The level text is read from GameManager.LEVEL, so callers must update the level
                // before showing this state.
                String infoLevel = sOverlayLevel + " " + GameManager.LEVEL;
                ((TextView) sOverlay.findViewById(R.id.overlay_text_level)).setText(infoLevel);
                sOverlayStatus.setImageResource(android.R.color.transparent);
                sOverlayStatus.setBackgroundResource(R.drawable.taquin_wait_animation);
                sFrameAnimation.start();
                sOverlay.setOnClickListener(null);
                sOverlay.setVisibility(View.VISIBLE);
                break;
            case OVERLAY_START:

                sGameFinished.setVisibility(View.GONE);
                sOverlay.findViewById(R.id.wrapper_progress).setVisibility(View.VISIBLE);
                sFrameAnimation.stop();
                sOverlayStatus.setImageResource(R.drawable.taquin_go);
                sOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Taquin.hideOverlay(OVERLAY_START);
                    }
                });
                sOverlay.setVisibility(View.VISIBLE);
                break;
            case OVERLAY_FINISH:

                sFakeActionBar.setVisibility(View.INVISIBLE);
                sOverlay.findViewById(R.id.wrapper_progress).setVisibility(View.GONE);

                ((TextView) sGameFinished.findViewById(R.id.level)).setText(GameManager.LEVEL + "");
                ((TextView) sGameFinished.findViewById(R.id.timer)).setText(Html.fromHtml(TimerManager.sTimemanager.getTimer()));
                ((TextView) sGameFinished.findViewById(R.id.counter)).setText(GameManager.COUNTER + "");
                ((TextView) sGameFinished.findViewById(R.id.points)).setText(TimerManager.sTimemanager.getPoints(GameManager.LEVEL, GameManager.COUNTER) + "");

                // Old listeners are cleared first because the same panel views are reused after
                // each finished game.
                LinearLayout btn_new_game = (LinearLayout) sGameFinished.findViewById(R.id.wrapper_new_game);
                btn_new_game.setOnClickListener(null);
                LinearLayout btn_scores = (LinearLayout) sGameFinished.findViewById(R.id.wrapper_scores);
                btn_scores.setOnClickListener(null);
                btn_scores.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sTaquin.goToScoreActivity();
                    }
                });
                // In progressive mode the main button leads to the next, larger board; otherwise
                // it starts a new game at the same size.
                if (GameManager.PROGRESSIVE_LEVEL) {
                    ((TextView) btn_new_game.findViewById(R.id.btn_next_step)).setText(R.string.overlay_btn_next);
                    btn_new_game.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sTaquin.gameFinishedAction(GAME_FINISH_ACTION_NEXT);
                        }
                    });
                } else {
                    ((TextView) btn_new_game.findViewById(R.id.btn_next_step)).setText(R.string.overlay_btn_new_game);
                    btn_new_game.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sTaquin.gameFinishedAction(GAME_FINISH_ACTION_NEW);
                        }
                    });
                }
                sGameFinished.setVisibility(View.VISIBLE);
                sGameFinished.startAnimation(sAnimFadeIn);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the overlay and shows the fake action bar. The fade-out runs on a view that is already
     * gone, and the timer starts right away.
     */
    public static void hideOverlay(String start) {

        sFakeActionBar.setVisibility(View.VISIBLE);
        sOverlay.setVisibility(View.GONE);
        sOverlay.startAnimation(sAnimFadeOut);
        sOverlay.setOnClickListener(null);

        // Start game even if overlay is gone
        TimerManager.sTimemanager.start();
    }

    /**
     * Wires the back button, the help-picture toggle (on its button and on the help image itself)
     * and the gallery button.
     */
    private void bindFakeActionBar() {

        mTaquin.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToStartActivity();
            }
        });

        mTaquin.findViewById(R.id.picture_helper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHidePictureHelper();
            }
        });

        mHelpPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHidePictureHelper();
            }
        });

        mTaquin.findViewById(R.id.showGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionOpenGallery();
            }
        });
    }

    private void backToStartActivity() {

        Intent i = new Intent(this, StartActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.anim_activity_back_in, R.anim.anim_activity_back_out);
        finish();
    }

    /**
     * Passes the current level and progressive flag so the scores screen can show the matching
     * list, then closes the game.
     */
    private void goToScoreActivity() {

        Intent i = new Intent(this, ScoresActivity.class);
        i.putExtra(GameManager.SP_LEVEL, GameManager.LEVEL);
        i.putExtra(GameManager.SP_PROGRESSIVE_LEVEL, GameManager.PROGRESSIVE_LEVEL);
        startActivity(i);
        overridePendingTransition(R.anim.anim_activity_back_in, R.anim.anim_activity_back_out);
        finish();
    }

    /**
     * Centres a square board in the area left beside or below the fake action bar. The square's
     * side is the shorter side of the root layout. Its offset on the longer axis is half of that
     * axis plus the bar size minus the square; the other axis gets half a cell gap. For example, a
     * 1200 x 720 layout with a 100 px bar gives mSize 720 and x = (100 + 1200 - 720) / 2 = 290.
     * The division is integer division, so Math.round gets an already truncated value.
     */
    private void prepareTaquin() {

        ViewGroup.LayoutParams layoutParams = mWrapperTaquin.getLayoutParams();
        int wTaquin, hTaquin, maxLength;
        float posX, posY;
        int fakeAbSize;

        // Get current resolution screen in pixel
        mMapScreen = KgtUtils.getResolutionInPixel(getApplicationContext());

        // Both branches test width against height and compute the same positions; the 90 and 270
        // degree branch also makes the window full screen.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

                wTaquin = mTaquin.getWidth();
                hTaquin = mTaquin.getHeight();
                mSize = Math.min(hTaquin, wTaquin);
                maxLength = Math.max(hTaquin, wTaquin);
                if (wTaquin > hTaquin) {
                    fakeAbSize = findViewById(R.id.fakeActionBar).getWidth();
                    posX = Math.round((fakeAbSize + maxLength - mSize) / 2);
                    posY = cellSpace / 2;
                } else {
                    fakeAbSize = findViewById(R.id.fakeActionBar).getHeight();
                    posX = cellSpace / 2;
                    posY = Math.round((fakeAbSize + maxLength - mSize) / 2);
                }
                mWrapperTaquin.setX(posX);
                mWrapperTaquin.setY(posY);
                mHelpPicture.setX(posX);
                mHelpPicture.setY(posY);
                break;
            default:
                wTaquin = mTaquin.getWidth();
                hTaquin = mTaquin.getHeight();

                mSize = Math.min(hTaquin, wTaquin);
                maxLength = Math.max(hTaquin, wTaquin);
                if (hTaquin > wTaquin) {
                    fakeAbSize = findViewById(R.id.fakeActionBar).getHeight();
                    posX = cellSpace / 2;
                    posY = Math.round((fakeAbSize + maxLength - mSize) / 2);
                } else {
                    fakeAbSize = findViewById(R.id.fakeActionBar).getWidth();
                    posX = Math.round((fakeAbSize + maxLength - mSize) / 2);
                    posY = cellSpace / 2;
                }
                mWrapperTaquin.setY(posY);
                mWrapperTaquin.setX(posX);
                mHelpPicture.setY(posY);
                mHelpPicture.setX(posX);
                break;
        }

        // The wrapper is resized to mSize on both sides, so the tiles computed from mSize fit
        // inside it.
        layoutParams.width = mSize;
        layoutParams.height = mSize;
        mWrapperTaquin.setLayoutParams(layoutParams);
    }

    /**
     * Starts a new game from the default preferences, mirrors the chosen options into GameManager
     * and into the private preferences used for resuming, builds a shuffled board and loads its
     * picture. The optional first argument is a picture URI, used only when random pictures are
     * off and it is not empty.
     */
    private void prepareNewGame(String... args) {

        Resources resources = getResources();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences sharedPref = getSharedPreferences(GameManager.SHAREDPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String key;
        String value;

        // Should we set progressive level
        key = resources.getString(R.string.pref_level_list);
        value = sharedPrefs.getString(key, KgtUtils.intToString(GameManager.NB_COLS_DEFAULT));
        int nbCols = KgtUtils.stringToInt(value);
        GameManager.NB_COLS = nbCols;
        // A column count of -1 marks progressive mode; the real start size then comes from the
        // separate level-start preference.
        if (GameManager.NB_COLS == -1) {

            key = resources.getString(R.string.pref_level_start);
            value = sharedPrefs.getString(key, KgtUtils.intToString(GameManager.NB_COLS_DEFAULT));
            GameManager.NB_COLS = KgtUtils.stringToInt(value);
            GameManager.PROGRESSIVE_LEVEL = true;
            mProgressiveLevel = true;
        } else {
            GameManager.PROGRESSIVE_LEVEL = false;
            mProgressiveLevel = false;
        }

        // Should we draw number in cell
        key = resources.getString(R.string.pref_number_show);
        mDrawNumber = GameManager.DRAW_NUMBER = sharedPrefs.getBoolean(key, GameManager.DRAW_NUMBER_DEFAULT);

        // Size of the numbers drawn in cells
        mSizeNumber = GameManager.SIZE_NUMBER_DEFAULT;
        if (mDrawNumber) {
            key = resources.getString(R.string.pref_number_size);
            value = sharedPrefs.getString(key, KgtUtils.intToString(GameManager.SIZE_NUMBER_DEFAULT));
            mSizeNumber = GameManager.SIZE_NUMBER = KgtUtils.stringToInt(value);
        }

        // Should we show timer
        key = resources.getString(R.string.pref_timer_show);
        mShowTimer = GameManager.SHOW_TIMER = sharedPrefs.getBoolean(key, GameManager.SHOW_TIMER_DEFAULT);

        // Should we show counter
        key = resources.getString(R.string.pref_counter_show);
        mShowCounter = GameManager.SHOW_COUNTER = sharedPrefs.getBoolean(key, GameManager.SHOW_COUNTER_DEFAULT);

        // Should we random pictures on next level
        key = resources.getString(R.string.pref_picture_list);
        int i = KgtUtils.stringToInt(sharedPrefs.getString(key, "1"));
        // Picture choice 0 selects random pictures. This code sets the random flag only when the
        // choice is 0 and never clears it.
        if (i == 0) {
            GameManager.GAME_RANDOM = true;
            mGameRandom = true;
        }

        // Hide timer
        if (!GameManager.SHOW_TIMER) {
            mTaquin.findViewById(R.id.tv_timer).setVisibility(View.INVISIBLE);
        }

        // Hide counter
        if (!GameManager.SHOW_COUNTER) {
            mTaquin.findViewById(R.id.tv_counter).setVisibility(View.INVISIBLE);
        }

        mTimerManager.setResetLabel();

        // Level is the number of columns minus one
        mLevel = GameManager.LEVEL = GameManager.NB_COLS - 1;

        // Update current game state
        mStateGame = GameManager.STATE_GAME = GameManager.STATE_GAME_DEFAULT;
        GameManager.GAME_IS_FINISHED = false;
        mGameIsFinished = false;

        // Update local Shared Prefs
        editor.putInt(GameManager.SP_NB_COLS, GameManager.NB_COLS);
        editor.putBoolean(GameManager.SP_PROGRESSIVE_LEVEL, mProgressiveLevel);
        editor.putBoolean(GameManager.SP_DRAW_NUMBER, mDrawNumber);
        editor.putInt(GameManager.SP_SIZE_NUMBER, mSizeNumber);
        editor.putBoolean(GameManager.SP_SHOW_TIMER, mShowTimer);
        editor.putBoolean(GameManager.SP_SHOW_COUNTER, mShowCounter);
        editor.putInt(GameManager.SP_LEVEL, mLevel);
        editor.putBoolean(GameManager.SP_GAME_RANDOM, mGameRandom);
        editor.putString(GameManager.SP_STATE_GAME, mStateGame);
        editor.putBoolean(GameManager.SP_GAME_IS_FINISHED, mGameIsFinished);
        editor.commit();

        GameManager.initalizeCount();
        mTimerManager.initializeStartValue(0L);

        // Clear arrays and needed variables
        GameManager.clearArrays();

        mWrapperTaquin.removeAllViews();

        // Picture order: the passed URI if random pictures are off, else the stored custom picture
        // if custom mode is on and a URI was saved, else a built-in picture. Any case that still
        // has no URI falls back to a built-in one.
        Uri uriPicture = null;
        if (mGameRandom == false && args.length > 0 && !args[0].isEmpty()) {
            uriPicture = Uri.parse(args[0]);
        } else {

            key = resources.getString(R.string.pref_picture_custom);
            boolean bValue = sharedPrefs.getBoolean(key, false);
            if (bValue == true) {

                if (!sharedPref.getString(GameManager.SP_URI, GameManager.URI_DEFAULT).equals(GameManager.URI_DEFAULT)) {
                    uriPicture = Uri.parse(sharedPref.getString(GameManager.SP_URI, GameManager.URI_DEFAULT));
                }
            } else {
                uriPicture = getRandomUri(resources, sharedPrefs);
            }
        }

        // We must get some picture from App
        if (uriPicture == null) {
            uriPicture = getRandomUri(resources, sharedPrefs);
        }

        // Draw initial taquin, for easy calculation, I suppose position 15 is empty(PUZZLE_WIDTH*PUZZLE_WIDTH-1)
        drawCells(mSize);
        mGameFinished = false;

        // First load first picture asynchronously and cut bitmap and memory cache in thread
        prepareLoadPicture(uriPicture);
        loadPicture();
    }

    /**
     * Builds an android.resource URI for one of the built-in pictures in GameManager.sResId.
     * Without random mode the picture choice is 1-based, so a stored "1" gives index 0. In random
     * mode KgtUtils.randInt picks an index from 0 to the last one, given the previous index.
     */
    private Uri getRandomUri(Resources resources, SharedPreferences sharedPrefs) {

        String key, value;
        int resIndex;

        if (mGameRandom == false) {
            key = resources.getString(R.string.pref_picture_list);
            value = sharedPrefs.getString(key, "1");
            resIndex = KgtUtils.stringToInt(value) - 1;
        } else {
            mIndexRandomPicture = KgtUtils.randInt(0, GameManager.sResId.length - 1, mIndexRandomPicture);
            resIndex = mIndexRandomPicture;
        }
        mResIdPicture = GameManager.sResId[resIndex];
        return Uri.parse("android.resource://" + resources.getResourcePackageName(mResIdPicture)
                + '/' + resources.getResourceTypeName(mResIdPicture)
                + '/' + resources.getResourceEntryName(mResIdPicture));
    }

    /**
     * Restores a game from the private preferences written by savePreferencesCurrentGame and
     * prepareNewGame, mirroring each value into GameManager. The random flag is read here but
     * savePreferencesCurrentGame does not write it, so its stored value comes from the last
     * prepareNewGame.
     */
    private void prepareResumeGame() {

        SharedPreferences sharedPref = getSharedPreferences(GameManager.SHAREDPREFERENCES, Context.MODE_PRIVATE);

        // Game preferences
        mProgressiveLevel = sharedPref.getBoolean(GameManager.SP_PROGRESSIVE_LEVEL, GameManager.PROGRESSIVE_LEVEL_DEFAULT);
        mDrawNumber = sharedPref.getBoolean(GameManager.SP_DRAW_NUMBER, GameManager.DRAW_NUMBER_DEFAULT);
        mSizeNumber = sharedPref.getInt(GameManager.SP_SIZE_NUMBER, GameManager.SIZE_NUMBER_DEFAULT);
        mShowTimer = sharedPref.getBoolean(GameManager.SP_SHOW_TIMER, GameManager.SHOW_TIMER_DEFAULT);
        mShowCounter = sharedPref.getBoolean(GameManager.SP_SHOW_COUNTER, GameManager.SHOW_COUNTER_DEFAULT);
        mLevel = sharedPref.getInt(GameManager.SP_LEVEL, GameManager.LEVEL_DEFAULT);
        mStateGame = sharedPref.getString(GameManager.SP_STATE_GAME, GameManager.STATE_GAME_DEFAULT);
        mGameRandom = sharedPref.getBoolean(GameManager.SP_GAME_RANDOM, GameManager.GAME_RANDOM_DEFAULT);
        GameManager.GAME_IS_FINISHED = false;
        mGameIsFinished = false;

        // Game preferences
        GameManager.NB_COLS = sharedPref.getInt(GameManager.SP_NB_COLS, GameManager.NB_COLS_DEFAULT);
        GameManager.PROGRESSIVE_LEVEL = mProgressiveLevel;
        GameManager.DRAW_NUMBER = mDrawNumber;
        GameManager.SIZE_NUMBER = mSizeNumber;
        GameManager.SHOW_TIMER = mShowTimer;
        GameManager.SHOW_COUNTER = mShowCounter;
        GameManager.LEVEL = mLevel;
        GameManager.GAME_RANDOM = mGameRandom;

        // Picture params
        GameManager.URI = sharedPref.getString(GameManager.SP_URI, GameManager.URI_DEFAULT);
        GameManager.LOCAL_PICTURE_NAME = sharedPref.getString(GameManager.SP_LOCAL_PICTURE_NAME, GameManager.LOCAL_PICTURE_NAME_DEFAULT);
        GameManager.LOCAL_PICTURE_NAME_THUMB = sharedPref.getString(GameManager.SP_LOCAL_PICTURE_NAME_THUMB, GameManager.LOCAL_PICTURE_NAME_THUMB_DEFAULT);

        // TimerManager manager params
        TimerManager.sTimemanager.setTimerValue(sharedPref.getLong(GameManager.SP_TIMER, GameManager.TIMER_DEFAULT));
        GameManager.COUNTER = sharedPref.getInt(GameManager.SP_COUNTER, GameManager.COUNTER_DEFAULT);

        mTimerManager.updateDefaultLabel();

        // A non-empty state string rebuilds the saved tiles in place. An empty one leads to
        // continueGame, which clears the board and draws a board one column larger.
        if (!mStateGame.equals("")) {

            // The state is deserialized before clearArrays runs and before the cells are redrawn
            // from it.
            mStateCells = GameManager.deserializeState(mStateGame);

            // Clear arrays and needed variables
            GameManager.clearArrays();
            resumeDrawCells(mSize);

            // Get picture for current level and set it in ImageVIew and Memory cache
            loadPicture();

        } else {

            // Clear arrays and needed variables
            GameManager.clearArrays();

            continueGame();
        }
    }

    public void stopTimer() {
        mTimerManager.stop();
    }

    public void startTimer() {
        mTimerManager.start();
    }

    /**
     * Saves one score row with the current time, the timer value, the move counter, the level and
     * the points computed for that level and counter.
     */
    public void saveScoreInDb() {
        Score score = new Score(
                System.currentTimeMillis(),
                mTimerManager.getTimerValue(),
                GameManager.COUNTER,
                GameManager.LEVEL,
                TimerManager.sTimemanager.getPoints(GameManager.LEVEL, GameManager.COUNTER));
        mDb.addScore(score);
    }

    public void createToast(int stringId) {

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_taquin,
                (ViewGroup) findViewById(R.id.toast_taquin));

        TextView text = (TextView) layout.findViewById(R.id.toast_text);
        text.setText(stringId);

        // The toast is cancelled after 500 ms, so it stays up for a shorter time than
        // LENGTH_SHORT.
        final Toast toast = new Toast(getApplicationContext());
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 1, 0);
        toast.show();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                toast.cancel();
            }
        }, 500);
    }

    /**
     * Marks the game finished and shows the result panel at once. Cleanup runs 250 ms later, on
     * the main thread: in progressive random mode with built-in pictures the next picture is
     * prepared, then the arrays are cleared, the timer stops, the score is saved and a toast
     * appears. The panel therefore shows the timer text read before the stop.
     */
    public void gameIsFinished() {

        GameManager.GAME_IS_FINISHED = true;
        manageOverlay(OVERLAY_FINISH);

        Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String key = getResources().getString(R.string.pref_picture_custom);
                boolean bValue = sharedPrefs.getBoolean(key, false);

                // If not in custom mode and we play in progressive more we should change picture
                if (bValue == false && mProgressiveLevel == true && mGameRandom == true) {
                    // Only prepareLoadPicture runs here; the new picture is loaded when
                    // continueGame calls loadPicture.
                    prepareLoadPicture(getRandomUri(getResources(), sharedPrefs));
                }

                // Clear arrays and needed variables
                GameManager.clearArrays();
                stopTimer();
                saveScoreInDb();
                createToast(R.string.overlay_welldone);
            }
        };
        h.postDelayed(r, 250);
    }

    /**
     * Handles the result panel's buttons. The next action builds the next larger board. The
     * new-game action resets the timer and calls prepareNewGame with the current picture URI, so
     * the same picture is reused unless random pictures are on.
     */
    public void gameFinishedAction(String action) {

        CUT_DELAY = 370;
        sOverlay.setVisibility(View.GONE);
        mTimerManager.setResetLabel();

        switch (action) {

            case GAME_FINISH_ACTION_NEXT:

                sTaquin.continueGame();
                break;

            case GAME_FINISH_ACTION_NEW:

                sTaquin.mTimerManager.setTimerValue(0L);
                sTaquin.prepareNewGame(GameManager.URI);
                break;

            default:
                break;
        }
    }

    /**
     * Moves to the next level: one more column and one more level, with the timer set to zero. For
     * example, a 3 x 3 board at level 2 becomes a 4 x 4 board at level 3. The shared arrays are
     * not cleared here, so callers clear them first, as gameIsFinished and prepareResumeGame do.
     */
    private void continueGame() {

        // Clear arrays and needed variables
        mWrapperTaquin.removeAllViews();

        GameManager.NB_COLS++;
        GameManager.LEVEL++;
        mTimerManager.setTimerValue(0L);

        // Draw initial taquin, for easy calculation, I suppose position 15 is empty(PUZZLE_WIDTH*PUZZLE_WIDTH-1)
        drawCells(mSize);
        GameManager.initalizeCount();
        // First load first picture asynchronously and cut bitmap and memory cache in thread
        loadPicture();
    }

    /**
     * Writes the live GameManager values and the serialized board to the private preferences under
     * the same keys that prepareResumeGame reads.
     */
    private void savePreferencesCurrentGame() {

        SharedPreferences sharedPref = getSharedPreferences(GameManager.SHAREDPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Game params
        editor.putInt(GameManager.SP_NB_COLS, GameManager.NB_COLS);
        editor.putBoolean(GameManager.SP_PROGRESSIVE_LEVEL, GameManager.PROGRESSIVE_LEVEL);
        editor.putBoolean(GameManager.SP_DRAW_NUMBER, GameManager.DRAW_NUMBER);
        editor.putInt(GameManager.SP_SIZE_NUMBER, GameManager.SIZE_NUMBER);
        editor.putBoolean(GameManager.SP_SHOW_TIMER, GameManager.SHOW_TIMER);
        editor.putBoolean(GameManager.SP_SHOW_COUNTER, GameManager.SHOW_COUNTER);
        editor.putInt(GameManager.SP_LEVEL, GameManager.LEVEL);
        editor.putString(GameManager.SP_STATE_GAME, GameManager.serializeState());

        // Picture params
        editor.putString(GameManager.SP_URI, GameManager.URI);
        editor.putString(GameManager.SP_LOCAL_PICTURE_NAME, GameManager.LOCAL_PICTURE_NAME);
        editor.putString(GameManager.SP_LOCAL_PICTURE_NAME_THUMB, GameManager.LOCAL_PICTURE_NAME_THUMB);

        // TimerManager manager params
        editor.putLong(GameManager.SP_TIMER, TimerManager.sTimemanager.getTimerValue());
        editor.putInt(GameManager.SP_COUNTER, GameManager.COUNTER);
        editor.putBoolean(GameManager.SP_GAME_IS_FINISHED, GameManager.GAME_IS_FINISHED);
        editor.commit();
    }

    private void showHidePictureHelper() {

        // Visibility is set before the fade starts, so a fade-out runs on a view that is already
        // gone.
        if (mHelpPicture.getVisibility() == View.VISIBLE) {
            mHelpPicture.setVisibility(View.GONE);
            mHelpPicture.startAnimation(sAnimFadeOut);
        } else {
            mHelpPicture.setVisibility(View.VISIBLE);
            mHelpPicture.startAnimation(sAnimFadeIn);
        }
    }

    /**
     * Opens the system content picker for any image type. The timer is stopped here;
     * onActivityResult restarts it on cancel, and a picked picture restarts it through the start
     * overlay.
     */
    private void actionOpenGallery() {

        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(i, RESULT_LOAD_IMAGE);
        stopTimer();
    }

    /**
     * A key already in the cache is never replaced, so the first bitmap stored under a key stays.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {

        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {

        // An empty key always misses without touching the cache.
        if (key.equals("")) {
            return null;
        }
        return mMemoryCache.get(key);
    }

    /**
     * Sets up the names used to find one picture in each storage level. The file prefix depends on
     * custom mode, and the local file name is the prefix plus the URI path with slashes replaced
     * by underscores, so a path like /drawable/name becomes the prefix plus _drawable_name. The
     * thumbnail name adds _thumb, and the memory key is the prefix plus the whole URI. It must run
     * before loadPicture whenever the picture changes.
     */
    private void prepareLoadPicture(Uri uri) {

        // Free Bitmap cache between changes
        mMemoryCache.evictAll();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String key = getResources().getString(R.string.pref_picture_custom);
        boolean bValue = sharedPrefs.getBoolean(key, false);
        GameManager.FILE_PREFIX = bValue ? GameManager.DIR_CUSTOM : GameManager.DIR_APP;

        GameManager.URI = uri.toString();
        GameManager.LOCAL_PICTURE_NAME = GameManager.FILE_PREFIX + uri.getPath().replace("/", "_");
        GameManager.LOCAL_PICTURE_NAME_THUMB = GameManager.LOCAL_PICTURE_NAME + "_thumb";
        GameManager.KEY_MEMORY_PICTURE = GameManager.FILE_PREFIX + uri.toString();

        SharedPreferences sharedPref = getSharedPreferences(GameManager.SHAREDPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(GameManager.SP_URI, GameManager.URI);
        editor.commit();
    }

    /**
     * Shows the prepare overlay, then gets the picture from the fastest place it can: the memory
     * cache, then the downsampled file in app storage, then a new async downsample of the URI. The
     * last path finishes through TaskListener, which saves the file, caches the picture and cuts
     * it.
     */
    public void loadPicture() {

        manageOverlay(OVERLAY_PREPARE);

        // Resets AsyncBitmap's static counter and sets its total to the number of tile views now
        // on the board.
        AsyncBitmap.sCounter = 0;
        AsyncBitmap.sTotal = GameManager.sCustumview.size();

        Bitmap bitmap = getBitmapFromMemCache(GameManager.KEY_MEMORY_PICTURE);

        if (bitmap != null) { // In memory cache

            // Calculate solved picture
            // Cut picture into square with asyncBitmap
            cutBitmap(bitmap);
            setBitmapInImageView(bitmap);

        } else if (isFileExsist(GameManager.LOCAL_PICTURE_NAME)) { // In App memory

            try {
                Bitmap bmp = loadBitmap();

                // Cut picture into square with asyncBitmap
                cutBitmap(bmp);
                setBitmapInImageView(bmp);
                // After loading from file, the memory key becomes the local file name. loadBitmap
                // has already cached the bitmap under the key that was set before.
                GameManager.KEY_MEMORY_PICTURE = GameManager.LOCAL_PICTURE_NAME;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        } else { // Not in memory cache -> CPU power & memory use

            AsyncWorkerBitmap asyncWorkerBitmap = new AsyncWorkerBitmap(mSize, mSize, getApplicationContext(), taskListener);
            asyncWorkerBitmap.execute(Uri.parse(GameManager.URI));
        }
    }

    /**
     * Starts one AsyncBitmap task per tile with the tile's index. The start overlay is posted
     * after CUT_DELAY milliseconds whether or not the tasks have finished.
     */
    public void cutBitmap(Bitmap bitmap) {

        // Cut picture into square with asyncBitmap
        AsyncBitmap asyncBitmap;
        for (ViewCell viewCell : GameManager.sCustumview) {

            asyncBitmap = new AsyncBitmap(bitmap, viewCell, getResources(), mSize);
            asyncBitmap.execute(viewCell.getIndex());
        }

        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                manageOverlay(OVERLAY_START);
            }
        };
        handler.postDelayed(runnable, CUT_DELAY);
    }

    /**
     * Writes the picture under the current local file name; completion comes back to TaskListener
     * as bitmapSaved.
     */
    public void saveBitmap(Bitmap bitmap) {

        AsyncSaveBitmap asyncSaveBitmap = new AsyncSaveBitmap(bitmap,
                getApplicationContext(), GameManager.LOCAL_PICTURE_NAME,
                mSize, taskListener);
        asyncSaveBitmap.execute();
    }

    /**
     * Builds the solved-picture image for the help view in the background. The column count is
     * passed as both width and height in tiles, with the same cell gap as the board.
     */
    public void setBitmapInImageView(Bitmap bitmap) {

        AsyncSolvedPicure asyncSolvedPicure = new AsyncSolvedPicure(mSize, GameManager.NB_COLS, GameManager.NB_COLS, cellSpace, getResources(), (ImageView) mHelpPicture.findViewById(R.id.helpImageView));
        asyncSolvedPicure.execute(bitmap);
    }

    /**
     * Decodes the saved picture from app storage, puts it in the help image directly and caches
     * it. It returns null if the file cannot be opened, with nothing printed, or if closing it
     * fails, with a stack trace printed.
     */
    public Bitmap loadBitmap() throws FileNotFoundException {

        try {
            // Read bitmap resized in thread, we should get only file with desired size
            File filePath = getApplicationContext().getFileStreamPath(GameManager.LOCAL_PICTURE_NAME);
            FileInputStream fi = new FileInputStream(filePath);
            Bitmap bitmap = BitmapFactory.decodeStream(fi);
            fi.close();

            ImageView iv = (ImageView) mHelpPicture.findViewById(R.id.helpImageView);
            iv.setImageDrawable(new BitmapDrawable(getResources(), bitmap));

            // Save bitmap in memory cache
            addBitmapToMemoryCache(GameManager.KEY_MEMORY_PICTURE, bitmap);
            return bitmap;

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks in the app's private files directory, where loadBitmap reads and AsyncSaveBitmap is
     * given the name to write.
     */
    public Boolean isFileExsist(String filename) {

        File file = getBaseContext().getFileStreamPath(filename);
        return file.exists();
    }

    /**
     * Rebuilds the board from the deserialized cells, reading the first NB_COLS squared entries.
     * Each entry holds its own row, column and picture index; index -1 marks the free cell, which
     * gets no view. Positions use the same tile width and gap as drawCells.
     */
    private void resumeDrawCells(int widthParent) {

        int nbCells = (GameManager.NB_COLS * GameManager.NB_COLS);
        int maxColumn = GameManager.NB_COLS;
        int w = (widthParent / maxColumn) - cellSpace;

        int index, column, row;
        float x;
        float y;

        for (int i = 0; i < nbCells; i++) {

            GameManager.StateCell stateCell = mStateCells.get(i);
            column = stateCell.getCol();
            row = stateCell.getRow();
            index = stateCell.getIndex();

            if (index == -1) {
                GameManager.setFreeCell(row, column);
            } else {
                x = (cellSpace + w) * column;
                y = (cellSpace + w) * row;

                ViewCell viewCell = new ViewCell(getApplicationContext(), index, w, row, column, x, y);
                GameManager.sCustumview.add(viewCell);
                mWrapperTaquin.addView(viewCell);
            }
        }
    }

    /**
     * Fills the grid in reading order from the shuffled list of GameManager.mixup. Slot i goes to
     * row i / n and column i % n, and the value in that slot is the tile's picture index. The
     * value n squared minus 1 is the free cell. For example, with 4 columns, slot 6 is row 1,
     * column 2, and value 15 leaves that slot empty.
     */
    private void drawCells(int widthParent) {

        int nbCells = (GameManager.NB_COLS * GameManager.NB_COLS);
        int maxColumn = GameManager.NB_COLS;
        // Each tile is the board width over the column count, less one gap. For example, 800 px
        // and 4 columns with an 8 px gap give 192 px tiles placed 200 px apart.
        int w = (widthParent / maxColumn) - cellSpace;

        int pos, column, row;
        float x;
        float y;
        ArrayList<Integer> randomPosition = GameManager.mixup();

        for (int i = 0; i < nbCells; i++) {
            pos = randomPosition.get(i);
            column = (i) % maxColumn;
            row = (i) / maxColumn;

            if (pos == (nbCells - 1)) {
                GameManager.setFreeCell(row, column);
            } else {
                x = (cellSpace + w) * column;
                y = (cellSpace + w) * row;

                ViewCell viewCell = new ViewCell(getApplicationContext(), pos, w, row, column, x, y);
                GameManager.sCustumview.add(viewCell);
                mWrapperTaquin.addView(viewCell);
            }
        }
    }

    /**
     * After a picture is saved, a thumbnail name that contains the custom directory marker turns
     * custom mode on in the default preferences. Only the name is lower-cased before the check.
     */
    public void updateSharedPreferences() {

        if (GameManager.LOCAL_PICTURE_NAME_THUMB.toLowerCase().contains(GameManager.DIR_CUSTOM)) {

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(getResources().getString(R.string.pref_picture_custom), true);
            editor.commit();
        }
    }

    /**
     * Receives async bitmap results by string tag. A downsampled picture is saved to a file first;
     * once saved it fills the help view, goes into the memory cache and is cut into the tiles.
     * Unknown tags do nothing.
     */
    private class TaskListener implements OnTaskCompleted {

        @Override
        public void onTaskBitmapCompleted(String value, Bitmap bitmap) {

            switch (value) {
                case "bitmapSaved":

                    setBitmapInImageView(bitmap);
                    addBitmapToMemoryCache(GameManager.KEY_MEMORY_PICTURE, bitmap);
                    cutBitmap(bitmap);
                    updateSharedPreferences();
                    break;
                case "downsampleBitmapCreated":
                    saveBitmap(bitmap);
                    break;
                default:
                    break;
            }
        }
    }
}

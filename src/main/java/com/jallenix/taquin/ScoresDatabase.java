/*
 * Stores finished puzzle games in one SQLite table and answers the score queries the game needs.
 * Each public method opens a database handle, runs one query or write, and closes it before
 * returning. Methods that call others (addScore, getAllScoresByLevel) therefore fetch their own
 * handle again after the inner call. Scores are capped per level: addScore inserts until the cap
 * is reached and afterwards overwrites the lowest-scoring row of that level instead. Read methods
 * build Score objects from fixed cursor positions that must follow the table's column order.
 */
package com.jallenix.taquin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

public class ScoresDatabase extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "Taquin";
    // Table Names
    private static final String TABLE_GAMES = "Games";
    // Max Scores per Levels
    private static final int MAX_SCORES_PER_LEVEL = 20;

    //columns
    private static final String ID = "id"; 			// primary key
    /**
     * Stored as INTEGER and read back as a long; the newest-game queries and every sort order here
     * use it as the time order.
     */
    private static final String CREATED = "created";
    private static final String TIMER = "timer";
    private static final String COUNTER = "counter";
    private static final String LEVEL = "level";
    private static final String POINTS = "points";

    //columns specs
    private static final String[] TABLE_GAMES_COLUMNS = new String[]{ID, CREATED, TIMER, COUNTER, LEVEL, POINTS};

    // columns position on cursor
    private static final int _ID = 0;
    /**
     * These positions must stay in step with both TABLE_GAMES_COLUMNS and the column order of
     * SQL_CREATE_TABLE, because getScore reads through the first and the SELECT * queries through
     * the second; reordering one without the others silently swaps fields in every Score.
     */
    private static final int _CREATED = 1;
    private static final int _TIMER = 2;
    private static final int _COUNTER = 3;
    private static final int _LEVEL = 4;
    private static final int _POINTS = 5;

    // Games table create statement
    private static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_GAMES +
                    " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CREATED + " INTEGER, " + TIMER + " INTEGER, "
                    + COUNTER + " INTEGER, " + LEVEL + " INTEGER, " + POINTS
                    + " INTEGER ) ";

    /**
     * Nothing is opened here; SQLiteOpenHelper opens or creates the file on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    public ScoresDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(SQL_CREATE_TABLE);
    }

    /**
     * Raising DATABASE_VERSION makes existing installs come through here, which drops the table,
     * so every stored score is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GAMES);
        // create new tables
        onCreate(db);
    }

    /**
     * Returns the id of the new row, the id of the row that was overwritten, or -1 when nothing
     * was stored. Example with a level already holding 20 rows whose lowest score is 50 points: a
     * new score of 50 overwrites that row and returns its id, while 49 returns -1 and leaves the
     * table unchanged. insert also returns -1 if the write itself fails.
     */
    public long addScore(Score score) {
        // Counted first because the count picks insert or replace; getCountScore closes the
        // database, which is why the writable handle is fetched only after it.
        int nbRows = getCountScore(score.getLevel());

        ContentValues values = new ContentValues();
        values.put(CREATED, score.getCreated());
        values.put(TIMER, score.getTimer());
        values.put(COUNTER, score.getCounter());
        values.put(LEVEL, score.getLevel());
        values.put(POINTS, score.getPoints());

        SQLiteDatabase db = this.getWritableDatabase();

        long last_id = -1;
        // MAX_SCORES_PER_LEVEL caps each level: below it the score is appended, otherwise a row is
        // overwritten or the score dropped, so this method never grows a level past the cap.
        if (nbRows < MAX_SCORES_PER_LEVEL)
            last_id = db.insert(TABLE_GAMES, null, values);
        else {
            // level is full: replace the lowest score if the new one is at least as good
            last_id = findMinPoints(score.getPoints(), score.getLevel());
            // findMinPoints closed the database it shares with this method: open it again.
            db = this.getWritableDatabase();
            if (last_id != -1)
                db.update(TABLE_GAMES, values, ID + "=" + last_id, null);
        }
        db.close();
        return last_id;
    }

    /**
     * Returns the id of the level's lowest-scoring row when points is at least that lowest score,
     * else -1. SQLite fills a bare column beside MIN() from the row that holds the minimum, which
     * is how one query yields both the value and its id. addScore calls this only for a full
     * level.
     */
    public long findMinPoints(int points, int level) {
        String query = "SELECT MIN(" + POINTS + "), " + ID + " FROM " + TABLE_GAMES + " WHERE " + LEVEL + " = " + level + " ORDER BY " + CREATED + " ASC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        long idMin = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Less-or-equal means a tie with the lowest score still takes its slot.
            if (cursor.getInt(0) <= points)
                idMin = cursor.getLong(1);
        }
        cursor.close();
        db.close();
        return idMin;
    }

    /**
     * Counts rows over all levels; addScore relies on the per-level overload below instead.
     */
    public int getCountScore() {
        String query = "SELECT COUNT(*) FROM " + TABLE_GAMES;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        int count = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return count;
    }

    /**
     * The level is an int concatenated into the SQL, so it needs no quoting.
     */
    public int getCountScore(int level) {
        String query = "SELECT COUNT(*) FROM " + TABLE_GAMES + " WHERE " + LEVEL + "=" + level;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        int count = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Looks a row up by primary key through a bound argument. Each column is read as text and
     * parsed, which works because every column is INTEGER; created is parsed as a long, the rest
     * as int.
     */
    public Score getScore(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =
                db.query(TABLE_GAMES, // table
                        TABLE_GAMES_COLUMNS, // column names
                        " id = ?", // selections
                        new String[]{String.valueOf(id)}, // selections args
                        null, // group by
                        null, // having
                        null, // order by
                        null); // limit

        if (cursor != null)
            cursor.moveToFirst();

        Score score = new Score();
        score.setId(Integer.parseInt(cursor.getString(_ID)));
        score.setCreated(Long.parseLong(cursor.getString(_CREATED)));
        score.setTimer(Integer.parseInt(cursor.getString(_TIMER)));
        score.setCounter(Integer.parseInt(cursor.getString(_COUNTER)));
        score.setLevel(Integer.parseInt(cursor.getString(_LEVEL)));
        score.setPoints(Integer.parseInt(cursor.getString(_POINTS)));

        cursor.close();
        db.close();
        return score;
    }

    /**
     * Picks the level's highest points; when several rows share that maximum, ordering by counter
     * ascending and reading only the first row makes the smallest counter win. Example: rows (id
     * 3, 80 points, counter 40) and (id 9, 80 points, counter 25) give 9. Returns -1 for a level
     * with no rows.
     */
    public long getIdBestScore(int level) {
        String query = "SELECT id FROM Games " +
                "WHERE level = " + level + " AND points = (SELECT MAX(points) FROM Games WHERE level = " + level + ") " +
                "ORDER BY counter ASC ";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        long id = -1;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            id = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return id;
    }

    /**
     * Newest row by created across all levels, not within one level; -1 on an empty table.
     */
    public long getIdLastInsert() {
        String query = "SELECT id FROM " + TABLE_GAMES + " ORDER BY " + CREATED + " DESC LIMIT 1";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        long id = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            id = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return id;
    }

    /**
     * Level of the most recently created game, or 1 when the table is empty.
     */
    public int getLastLevelInsert() {
        String query = "SELECT " + LEVEL + " FROM " + TABLE_GAMES + " ORDER BY " + CREATED + " DESC LIMIT 1";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        int level = 1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            level = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return level;
    }

    /**
     * SELECT * returns columns in table order, so the _ID to _POINTS positions apply. Rows come
     * sorted by level, then points, then creation time, each descending.
     */
    public List<Score> getAllScores() {
        List<Score> scores = new LinkedList<Score>();
        String query = "SELECT * FROM " + TABLE_GAMES + " ORDER BY " + LEVEL + " DESC," + POINTS + " DESC," + CREATED + " DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.getCount() > 0) {
            // Places the cursor before the first row so the first moveToNext lands on row 0.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Score score = new Score();
                score.setId(Integer.parseInt(cursor.getString(_ID)));
                score.setCreated(Long.parseLong(cursor.getString(_CREATED)));
                score.setTimer(Integer.parseInt(cursor.getString(_TIMER)));
                score.setCounter(Integer.parseInt(cursor.getString(_COUNTER)));
                score.setLevel(Integer.parseInt(cursor.getString(_LEVEL)));
                score.setPoints(Integer.parseInt(cursor.getString(_POINTS)));
                scores.add(score);
            }
        }
        cursor.close();
        db.close();
        return scores;
    }

    /**
     * Same mapping as getAllScores limited to one level, plus the best and last flags. Both helper
     * queries run before this method fetches its handle, because each of them closes the database
     * when it finishes.
     */
    public List<Score> getAllScoresByLevel(int level) {
        List<Score> scores = new LinkedList<Score>();
        long idBestScore = getIdBestScore(level);
        long idLastInsert = getIdLastInsert();
        String query = "SELECT * FROM " + TABLE_GAMES + " WHERE " + LEVEL + " = " + level + " ORDER BY " + LEVEL + " DESC," + POINTS + " DESC," + CREATED + " DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.getCount() > 0) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Score score = new Score();
                score.setId(Integer.parseInt(cursor.getString(_ID)));
                score.setCreated(Long.parseLong(cursor.getString(_CREATED)));
                score.setTimer(Integer.parseInt(cursor.getString(_TIMER)));
                score.setCounter(Integer.parseInt(cursor.getString(_COUNTER)));
                score.setLevel(Integer.parseInt(cursor.getString(_LEVEL)));
                score.setPoints(Integer.parseInt(cursor.getString(_POINTS)));
                // The parsed int id widens to long for the comparison. Last is the newest game
                // overall, so in a level's list it is flagged only when that newest game belongs
                // to this level.
                score.setBest((Integer.parseInt(cursor.getString(_ID)) == idBestScore) ? true : false);
                score.setLast((Integer.parseInt(cursor.getString(_ID)) == idLastInsert) ? true : false);
                scores.add(score);
            }
        }
        cursor.close();
        db.close();
        return scores;
    }

    /**
     * Each level with at least one stored game, once, in ascending order; an empty table gives an
     * empty list.
     */
    public List<Integer> getLevels() {
        List<Integer> levels = new LinkedList<Integer>();
        String query = "SELECT DISTINCT " + LEVEL + " FROM " + TABLE_GAMES + " ORDER BY " + LEVEL + " ASC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.getCount() > 0) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                levels.add(Integer.parseInt(cursor.getString(0)));
            }
        }
        cursor.close();
        db.close();
        return levels;
    }

}

/*
 * Stores personality records in one SQLite table where the number column is unique, and offers
 * insert-or-update, lookup by number, a similarity update and a full wipe. Each public method
 * opens the database through the helper, does one piece of work and closes it again, so no
 * connection is kept between calls. addOrUpdatePersonality returns the row id that
 * addOrUpdateSimilarity later uses to find the same row. getPersonality turns a row back into a
 * PersonalityModel.
 */
package com.zenrilor.personality;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * A helper class to manage database creation and version management.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {


	// Database Version
    private static final int DATABASE_VERSION = 4;
    // Database Name
    private static final String DATABASE_NAME = "PersonalityDB";
    // Personalities table name
    private static final String TABLE_PERSONALITY = "Personality";
    
    // Personality Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    private static final String KEY_TYPE = "type";
    private static final String KEY_PERSONALITY_DATA = "personality_data";
    private static final String KEY_USER_IS_EDITED = "is_edited";
    private static final String KEY_COMPATIBILITY_IS_CHECKED = "is_compatibility_checked";
    private static final String KEY_SIMILARITY = "similarity";
    
    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on number with ON CONFLICT REPLACE means an insert with an existing number
        // deletes the old row and adds a new one with a fresh id instead of failing; similarity
        // starts at -1 on each new row until addOrUpdateSimilarity writes it.
        String CREATE_PERSONALITY_TABLE = "CREATE TABLE " + TABLE_PERSONALITY + " ( "
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_NUMBER + " TEXT, "+ KEY_NAME + " TEXT," +KEY_TYPE+ " INTEGER," + KEY_PERSONALITY_DATA + " TEXT,"+KEY_USER_IS_EDITED+" BOOLEAN,"+KEY_COMPATIBILITY_IS_CHECKED+" BOOLEAN,"+KEY_SIMILARITY+" INTEGER DEFAULT -1, UNIQUE ("+KEY_NUMBER+") ON CONFLICT REPLACE) ";
        
        db.execSQL(CREATE_PERSONALITY_TABLE);
    }

    /**
     * Runs when DATABASE_VERSION is above the stored version; dropping the table loses every saved
     * row before onCreate rebuilds the empty schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PERSONALITY);
 
        // Create tables again
        onCreate(db);
    }
 
    /*ADD NEW PERSONALITY OR UPDATE PERSONALITY IF TABLE ALREADY CONTAINS THE SAME NUMBER*/
	public int addOrUpdatePersonality(PersonalityModel personality) {
        Log.d("addPersonality", personality.toString());
        
    	// 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
    	Cursor cursor = db.query(TABLE_PERSONALITY, // a. table
                new String[] { KEY_ID, KEY_NUMBER, KEY_NAME,KEY_TYPE, KEY_PERSONALITY_DATA, KEY_USER_IS_EDITED, KEY_COMPATIBILITY_IS_CHECKED }, // b. column names
                KEY_NUMBER + "=?", // c. selections 
                new String[] { String.valueOf(personality.getNumber()) }, // d. selections args
                null, // e. group by
                null, // f. having
                null, // g. order by
                null); // h. limit
        // Stays -1 when the insert or update throws, because the catch below swallows the
        // exception, so callers get -1 on failure.
        long id = -1;
    	
    	try {
    		// 2. build query
            if (cursor != null && !cursor.moveToFirst()){
                // Reached when moveToFirst finds no row with this number; only these five columns
                // are written, so the new row's similarity is -1.
                ContentValues values = new ContentValues();
                values.put(KEY_NUMBER, personality.getNumber());
                values.put(KEY_NAME, personality.getName());
                values.put(KEY_TYPE, personality.getType());
                values.put(KEY_PERSONALITY_DATA, personality.getPersonalityData());
                values.put(KEY_USER_IS_EDITED, personality.isEdited());
                // 3. insert
                id = db.insertOrThrow(TABLE_PERSONALITY, null, values);
            }
            else { //update personality with already exist number
                ContentValues values = new ContentValues();
                values.put(KEY_NUMBER, personality.getNumber());
                values.put(KEY_NAME, personality.getName());
                values.put(KEY_TYPE, personality.getType());
                values.put(KEY_PERSONALITY_DATA, personality.getPersonalityData());
                values.put(KEY_USER_IS_EDITED, personality.isEdited());

                // Updating in place keeps the existing id; an insert here would trip ON CONFLICT
                // REPLACE and give the row a new id, so an id already passed to
                // addOrUpdateSimilarity would no longer match.
                db.update(TABLE_PERSONALITY, values, KEY_NUMBER + " = ?", new String[] { String.valueOf(personality.getNumber()) });
                if (cursor != null) {
                    // The cursor still sits on the matching row, and column 0 is id in the
                    // projection above, so the existing row id is returned.
                    id = cursor.getLong(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
  	  		db.close();
  	  		if(cursor!=null) cursor.close();
  	  	}

        return (int) id;
    }
 
    // Get Personality
    public PersonalityModel getPersonality(String number) {
    	// 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_PERSONALITY, // a. table
                new String[] { KEY_ID, KEY_NUMBER, KEY_NAME,KEY_TYPE, KEY_PERSONALITY_DATA, KEY_USER_IS_EDITED, KEY_COMPATIBILITY_IS_CHECKED }, // b. column names
                KEY_NUMBER + "=?", // c. selections 
                new String[] { number }, // d. selections args
                null, // e. group by
                null, // f. having
                null, // g. order by
                null); // h. limit
        
        PersonalityModel personality = null;
        if (cursor != null && cursor.moveToFirst()) {
            // Indexes follow the projection: 0 id, 1 number, 2 name, 3 type, 4 data, 5 edited
            // flag, 6 compatibility flag; the flags are stored as integers and any value above 0
            // reads as true.
            personality = new PersonalityModel(Integer.parseInt(cursor.getString(0)),
                    cursor.getString(1), cursor.getString(2),cursor.getInt(3),cursor.getString(4),
                    cursor.getInt(5) > 0 ? true : false, cursor.getInt(6) > 0 ? true : false);
        }
        if(cursor!=null)cursor.close();
        db.close();
        return personality;
    }

    public void addOrUpdateSimilarity(int idInTable, int similarity) {
        Log.d(PersonalityActivity.TAG, "Similarity: id=" + idInTable + " val="+similarity);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_SIMILARITY, similarity);
        // check is the number of rows changed; it is 0 when no row has that id, for example the -1
        // failure value, and only the log shows it.
        int check = db.update(TABLE_PERSONALITY, contentValues, KEY_ID+ "= ?", new String[]{String.valueOf(idInTable)});
        Log.d(PersonalityActivity.TAG,"UpdateSimilarity: check="+check);
        db.close();
    }

    public void deleteAllData() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row, but AUTOINCREMENT keeps its counter, so later
        // inserts do not start again from id 1.
        db.delete(TABLE_PERSONALITY,null,null);
        db.close();
    }
}

/*
 * Creates and opens ThreadDB.db, whose one table comes from ThreadSchema, and hands out one shared
 * helper per process through getInstance.
 */
package com.evvira.rnf.avatxt.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ThreadDatabase extends SQLiteOpenHelper {

    private static ThreadDatabase instance;
    private static final int VERSION = 1;
    private static final String DATABASE_NAME = "ThreadDB.db";

    public ThreadDatabase(Context context)
    {
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * Double-checked lazy creation; the context from the first call is kept for the life of the
     * process, and later contexts are ignored.
     */
    public static ThreadDatabase getInstance(Context context){

        if (instance == null){
            synchronized (ThreadDatabase.class){
                if (instance == null)
                {
                    instance = new ThreadDatabase(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(ThreadSchema.ThreadTable.createTableSql);
    }

    /**
     * Any version change drops the thread table and rebuilds it empty, so stored rows do not
     * survive a VERSION bump.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + ThreadContract.ThreadEntry.THREAD_TABLE_NAME);
        onCreate(sqLiteDatabase);

    }
}

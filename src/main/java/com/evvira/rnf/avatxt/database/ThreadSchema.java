/*
 * Holds the CREATE TABLE statement for the thread table. It is built from the ThreadContract
 * column names, so renaming a column there changes the schema too.
 */
package com.evvira.rnf.avatxt.database;

public final class ThreadSchema {

    public static final class ThreadTable{

        /**
         * Expands to "create table thread(_id integer primary key autoincrement, sms_id integer,
         * address text default null, ..., mms_type integer);". Autoincrement keeps ids of deleted
         * rows from being reused. thread_id is declared text while sms_id and mms_id are integers,
         * and date defaults to 0 when an insert omits it. Runs only from ThreadDatabase.onCreate.
         */
        public static final String createTableSql =
                "create table " +
                        ThreadContract.ThreadEntry.THREAD_TABLE_NAME +
                        "(" +
                        ThreadContract.ThreadEntry._ID + " integer primary key autoincrement, " +
                        ThreadContract.ThreadEntry.smsIdColumn[0] + " integer, " +
                        ThreadContract.ThreadEntry.addressColumn[0] + " text default null, " +
                        ThreadContract.ThreadEntry.smsTextBodyColumn[0] + " text default null, " +
                        ThreadContract.ThreadEntry.smsReadColumn[0] + " integer, " +
                        ThreadContract.ThreadEntry.dateColumn[0] + " integer default 0, " +
                        ThreadContract.ThreadEntry.smsTypeColumn[0] + " integer , " +
                        ThreadContract.ThreadEntry.threadIdColumn[0] + " text, " +
                        ThreadContract.ThreadEntry.messageTypeColumn[0] + " text default null, " +
                        ThreadContract.ThreadEntry.mmsImageUriColumn[0] + " text default null, " +
                        ThreadContract.ThreadEntry.mmsAudioUriColumn[0] + " text default null, " +
                        ThreadContract.ThreadEntry.mmsIdColumn[0] + " integer, " +
                        ThreadContract.ThreadEntry.mmsTextBodyColumn[0] + " text default null, " +
                        ThreadContract.ThreadEntry.mmsReadColumn[0] + " integer, " +
                        ThreadContract.ThreadEntry.mmsTypeColumn[0] + " integer" +
                        ");";
    }
}

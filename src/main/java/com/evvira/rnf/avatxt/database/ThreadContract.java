/*
 * Declares the names that the provider, helper and schema share: the provider authority, the base
 * and table content URIs, and every column of the "thread" table. Each column name sits in a
 * one-element array, and callers always read index 0. projection gathers those names in table
 * order.
 */
package com.evvira.rnf.avatxt.database;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ThreadContract implements BaseColumns {

    public static final String CONTENT_AUTHORITY = "com.evvira.rnf.avatxt.database.ThreadContentProvider";
    public static final Uri contentUri = Uri.parse("content://"+CONTENT_AUTHORITY);


    public static final class ThreadEntry implements ThreadColumns {

        public static final String THREAD_TABLE_NAME = "thread";
        public static final Uri contentUri =  Uri.withAppendedPath(ThreadContract.contentUri, THREAD_TABLE_NAME);

        public static final String[] smsIdColumn = {
                "sms_id"
        };

        public static final String[] addressColumn = {
                "address"
        };

        public static final String[] smsTextBodyColumn = {
                "sms_text_body"
        };

        public static final String[] smsReadColumn = {
                "sms_read"
        };

        public static final String[] dateColumn = {
                "date"
        };

        public static final String[] smsTypeColumn = {
                "sms_type"
        };

        public static final String[] threadIdColumn = {
                "thread_id"
        };

        public static final String[] messageTypeColumn = {
                "message_type"
        };

        public static final String[] mmsImageUriColumn = {
                "mms_image_uri"
        };

        public static final String[] mmsAudioUriColumn = {
                "mms_audio_uri"
        };

        public static final String[] mmsIdColumn = {
                "mms_id"
        };

        public static final String[] mmsTextBodyColumn = {
                "mms_text_body"
        };

        public static final String[] mmsReadColumn = {
                "mms_read"
        };

        public static final String[] mmsTypeColumn = {
                "mms_type"
        };

        /**
         * Lists all 14 data columns in the order the create statement declares them. _ID,
         * inherited through ThreadColumns, is left out, so a query with this projection returns no
         * row id.
         */
        public static final String[] projection =  {
                smsIdColumn[0],
                addressColumn[0],
                smsTextBodyColumn[0],
                smsReadColumn[0],
                dateColumn[0],
                smsTypeColumn[0],
                threadIdColumn[0],
                messageTypeColumn[0],
                mmsImageUriColumn[0],
                mmsAudioUriColumn[0],
                mmsIdColumn[0],
                mmsTextBodyColumn[0],
                mmsReadColumn[0],
                mmsTypeColumn[0]
        };
    }
}

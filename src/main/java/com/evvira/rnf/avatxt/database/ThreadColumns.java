/*
 * Adds BaseColumns' _ID and _COUNT names to the thread-table column holder.
 */
package com.evvira.rnf.avatxt.database;

import android.provider.BaseColumns;

public interface ThreadColumns extends BaseColumns {
}

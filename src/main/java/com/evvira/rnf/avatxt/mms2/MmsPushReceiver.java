package com.evvira.rnf.avatxt.mms2;

import com.android.mms.transaction.PushReceiver;

/**
 * Receiver for MMS pushes; all handling is done by the base class.
 */
public class MmsPushReceiver extends PushReceiver {
}

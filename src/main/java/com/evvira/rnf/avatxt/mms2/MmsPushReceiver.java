package com.evvira.rnf.avatxt.mms2;

import com.a.b.b.i;

/**
 * Receiver for MMS pushes; all handling is done by the base class.
 */
public class MmsPushReceiver extends i {
}

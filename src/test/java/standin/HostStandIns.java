// Installs the host stand-ins (stubs/standin) for the phone's SMS/MMS and contacts providers and the
// translator service, and seeds them; called inside a Robolectric test by the tests and the launch command.
package standin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/**
 * Its static methods must run in order: install() registers the providers and the SMS service, and
 * only then can seed() or the add methods write through the ContentResolver, which reaches only
 * registered providers.
 */
public final class HostStandIns {

    /** Thread ids of the seeded conversations. */
    public static final class Seeded {
        /**
         * Thread ids returned by the provider for Alice's, Bob's and the unknown number, so tests
         * can query each conversation.
         */
        public long aliceThread, bobThread, unknownThread;
    }

    public static final long BASE_DATE = 1700000000000L; // 2023-11-14 22:13:20 UTC
    /**
     * Bob's two numbers belong to one contact, while UNKNOWN matches no contact.
     */
    public static final String ALICE = "+15550001", BOB = "+15550002", BOB_HOME = "+15550003", UNKNOWN = "+15559999";

    private HostStandIns() {
    }

    /** Registers one TelephonyProvider under sms, mms and mms-sms, a ContactsProvider, and the translator. */
    public static void install() {
        // The authority string is split at ';', so one TelephonyProvider instance answers sms, mms
        // and mms-sms URIs, and SMS and MMS rows share its thread ids.
        Robolectric.buildContentProvider(TelephonyProvider.class).create(info(TelephonyProvider.class, "sms;mms;mms-sms"));
        Robolectric.buildContentProvider(ContactsProvider.class).create(info(ContactsProvider.class, ContactsContract.AUTHORITY));
        // The translator service is installed together with the providers.
        TranslatorServer.install();
        // the phone's SMS service, which SmsManager.divideMessage asks for the subscription and the MMS
        // library for the carrier config values (none); sending is recorded by Robolectric's ShadowSmsManager
        final ISms defaults = ReflectionHelpers.createNullProxy(ISms.class);
        // A single Binder is kept so asBinder returns the same object on every call.
        final Binder binder = new Binder();
        // Every other method falls back to the null proxy, which answers with default values; only
        // the carrier config call gets an empty Bundle instead.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
            ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
            (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                : method.getName().equals("getCarrierConfigValuesForSubscriber") ? new Bundle() : method.invoke(defaults, args)));
    }

    private static ProviderInfo info(Class<?> provider, String authorities) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authorities;
        // The provider's class name is recorded in the ProviderInfo next to its authorities.
        info.name = provider.getName();
        info.exported = true;
        return info;
    }

    /**
     * Adds Alice Smith (+15550001 mobile) and Bob Jones (+15550002 mobile, +15550003 home), and SMS from
     * Alice, with Bob (received and sent) and from the unknown +15559999, plus one MMS with a text part in
     * Bob's thread. Everything goes through the ContentResolver with the standard APIs.
     */
    public static Seeded seed(Context context) {
        ContentResolver cr = context.getContentResolver();
        addContact(cr, "Alice Smith", ALICE, Phone.TYPE_MOBILE);
        addContact(cr, "Bob Jones", BOB, Phone.TYPE_MOBILE, BOB_HOME, Phone.TYPE_HOME);

        Seeded seeded = new Seeded();
        // Thread ids come from the mms-sms authority, so install() must already have run; they are
        // created before the messages so each conversation exists first.
        seeded.aliceThread = Telephony.Threads.getOrCreateThreadId(context, ALICE);
        seeded.bobThread = Telephony.Threads.getOrCreateThreadId(context, BOB);
        seeded.unknownThread = Telephony.Threads.getOrCreateThreadId(context, UNKNOWN);

        // One minute in milliseconds; for example, Bob's sent reply is dated BASE_DATE + 65 *
        // 60000 = 1700003900000.
        long minute = 60000L;
        addSms(cr, Telephony.Sms.Inbox.CONTENT_URI, ALICE, "Hi, it's Alice. Are you coming tonight?", BASE_DATE, true);
        addSms(cr, Telephony.Sms.Inbox.CONTENT_URI, BOB, "Lunch tomorrow?", BASE_DATE + 60 * minute, true);
        addSms(cr, Telephony.Sms.Sent.CONTENT_URI, BOB, "Sure, noon works", BASE_DATE + 65 * minute, true);
        // Bob's last message and the unknown number's code are left unread, while the others are
        // marked read.
        addSms(cr, Telephony.Sms.Inbox.CONTENT_URI, BOB, "See you at the usual place", BASE_DATE + 70 * minute, false);
        addSms(cr, Telephony.Sms.Inbox.CONTENT_URI, UNKNOWN, "Your code is 123456", BASE_DATE + 120 * minute, false);

        ContentValues mms = new ContentValues();
        mms.put(Telephony.Mms.THREAD_ID, seeded.bobThread);
        // MMS dates are stored in seconds: (1700000000000 + 5400000) / 1000 = 1700005400, which
        // places the MMS between Bob's last SMS and the unknown one.
        mms.put(Telephony.Mms.DATE, (BASE_DATE + 90 * minute) / 1000); // seconds
        mms.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_INBOX);
        mms.put(Telephony.Mms.READ, 0);
        mms.put(Telephony.Mms.MESSAGE_TYPE, 132); // m-retrieve-conf
        mms.put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related");
        // The new MMS row's id is parsed from the returned URI and keys the address and part rows
        // below.
        long mmsId = ContentUris.parseId(cr.insert(Telephony.Mms.Inbox.CONTENT_URI, mms));
        ContentValues addr = new ContentValues();
        addr.put(Telephony.Mms.Addr.ADDRESS, BOB);
        addr.put(Telephony.Mms.Addr.TYPE, 137); // from
        addr.put(Telephony.Mms.Addr.CHARSET, 106);
        cr.insert(Uri.parse("content://mms/" + mmsId + "/addr"), addr);
        ContentValues part = new ContentValues();
        part.put(Telephony.Mms.Part.CONTENT_TYPE, "text/plain");
        part.put(Telephony.Mms.Part.TEXT, "Photo from the trip is coming");
        part.put(Telephony.Mms.Part.CHARSET, 106);
        cr.insert(Uri.parse("content://mms/" + mmsId + "/part"), part);
        return seeded;
    }

    /** Adds a contact with a name and numbers given as number, type pairs; returns its contact id. */
    public static long addContact(ContentResolver cr, String name, Object... numbersAndTypes) {
        ContentValues raw = new ContentValues();
        raw.putNull(RawContacts.ACCOUNT_NAME);
        // A raw contact with a null account is inserted first, and its id links the name row and
        // every phone row.
        long rawId = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, raw));
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawId);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        cr.insert(Data.CONTENT_URI, v);
        // Arguments are read as number and type pairs, so Bob's four arguments give i = 0 and 2.
        // An unpaired last argument is skipped, and a number that is not a String or a type that
        // is not an Integer throws ClassCastException.
        for (int i = 0; i + 1 < numbersAndTypes.length; i += 2) {
            v = new ContentValues();
            v.put(Data.RAW_CONTACT_ID, rawId);
            v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, (String) numbersAndTypes[i]);
            v.put(Phone.TYPE, (Integer) numbersAndTypes[i + 1]);
            cr.insert(Data.CONTENT_URI, v);
        }
        // The aggregate contact id is assigned by the provider, so it is read back from the raw
        // contact's row.
        android.database.Cursor c = cr.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
            new String[]{RawContacts.CONTACT_ID}, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            // The cursor is closed even when reading it throws.
            c.close();
        }
    }

    /** Adds an SMS to a box URI (Telephony.Sms.Inbox/Sent.CONTENT_URI); its thread follows its address. */
    public static Uri addSms(ContentResolver cr, Uri box, String address, String body, long date, boolean read) {
        ContentValues v = new ContentValues();
        v.put(Telephony.Sms.ADDRESS, address);
        v.put(Telephony.Sms.BODY, body);
        v.put(Telephony.Sms.DATE, date);
        // DATE_SENT repeats the date, and SEEN follows READ, so an unread message is also unseen.
        v.put(Telephony.Sms.DATE_SENT, date);
        v.put(Telephony.Sms.READ, read ? 1 : 0);
        v.put(Telephony.Sms.SEEN, read ? 1 : 0);
        return cr.insert(box, v);
    }
}

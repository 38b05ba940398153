// Stand-in for the contacts query library, whose obfuscated names the app calls; reads ContactsContract.
package com.github.b.a;

import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** One contact row from ContactsContract.Contacts with its phone numbers. */
public final class b_2 {

    /** Fields a query can filter on. */
    public enum b_3 {
        DisplayName(ContactsContract.Contacts.DISPLAY_NAME);

        final String column;

        b_3(String column) {
            this.column = column;
        }
    }

    private final Long id;
    private final String displayName;
    private final String alternativeName;
    private final String photoUri;
    private final String photoThumbnailUri;
    private final String lookupKey;
    private final String ringtone;
    private final String status;
    private final List<g> phoneNumbers;

    b_2(Long id, String displayName, String alternativeName, String photoUri, String photoThumbnailUri,
        String lookupKey, String ringtone, String status, List<g> phoneNumbers) {
        this.id = id;
        this.displayName = displayName;
        this.alternativeName = alternativeName;
        this.photoUri = photoUri;
        this.photoThumbnailUri = photoThumbnailUri;
        this.lookupKey = lookupKey;
        this.ringtone = ringtone;
        this.status = status;
        this.phoneNumbers = phoneNumbers;
    }

    /** Contact id (Contacts._ID). */
    public Long a() {
        return id;
    }

    /** Display name (Contacts.DISPLAY_NAME). */
    public String b() {
        return displayName;
    }

    /** Alternative display name, e.g. "Last, First" (Contacts.DISPLAY_NAME_ALTERNATIVE). */
    public String c() {
        return alternativeName;
    }

    /** Full-size photo URI (Contacts.PHOTO_URI), or null. */
    public String d() {
        return photoUri;
    }

    /** Phone numbers of the contact; a new list on each call. */
    public List<g> e() {
        return new ArrayList<g>(phoneNumbers);
    }

    /** Thumbnail photo URI (Contacts.PHOTO_THUMBNAIL_URI), or null; the app shows it as the avatar. */
    public String f() {
        return photoThumbnailUri;
    }

    /** Lookup key (Contacts.LOOKUP_KEY). */
    public String g() {
        return lookupKey;
    }

    /** Custom ringtone URI (Contacts.CUSTOM_RINGTONE), or null. */
    public String h() {
        return ringtone;
    }

    /** Latest status update text (Contacts.CONTACT_STATUS), or null. */
    public String i() {
        return status;
    }
}

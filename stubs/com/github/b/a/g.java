// Stand-in for the contacts query library, whose obfuscated names the app calls; reads ContactsContract.
package com.github.b.a;

import android.provider.ContactsContract.CommonDataKinds.Phone;

/** A phone number of a contact with its type; equal when number and type are equal. */
public final class g {

    /** Phone number type, from Phone.TYPE. */
    public enum a_2 {
        CUSTOM, HOME, MOBILE, WORK, FAX_WORK, FAX_HOME, PAGER, MAIN, OTHER;

        static a_2 of(int type) {
            switch (type) {
                case Phone.TYPE_CUSTOM: return CUSTOM;
                case Phone.TYPE_HOME: return HOME;
                case Phone.TYPE_MOBILE: return MOBILE;
                case Phone.TYPE_WORK: return WORK;
                case Phone.TYPE_FAX_WORK: return FAX_WORK;
                case Phone.TYPE_FAX_HOME: return FAX_HOME;
                case Phone.TYPE_PAGER: return PAGER;
                case Phone.TYPE_MAIN: return MAIN;
                default: return OTHER;
            }
        }
    }

    private final String number;
    private final a_2 type;

    g(String number, a_2 type) {
        this.number = number;
        this.type = type;
    }

    /** The number as stored (Phone.NUMBER). */
    public String a() {
        return number;
    }

    /** The number's type. */
    public a_2 b() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof g)) {
            return false;
        }
        g other = (g) o;
        return number.equals(other.number) && type == other.type;
    }

    @Override
    public int hashCode() {
        return 31 * number.hashCode() + type.hashCode();
    }
}

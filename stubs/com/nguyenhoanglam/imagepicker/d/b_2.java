// Stand-in for the image picker library, whose obfuscated names the app calls; picks images from MediaStore.
package com.nguyenhoanglam.imagepicker.d;

import android.os.Parcel;
import android.os.Parcelable;

/** A picked image: MediaStore id, display name and file path. */
public class b_2 implements Parcelable {

    private final long id;
    private final String name;
    private final String path;

    public b_2(long id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    /** The image's file path. */
    public String a() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(path);
    }

    public static final Creator<b_2> CREATOR = new Creator<b_2>() {
        @Override
        public b_2 createFromParcel(Parcel in) {
            return new b_2(in.readLong(), in.readString(), in.readString());
        }

        @Override
        public b_2[] newArray(int size) {
            return new b_2[size];
        }
    };
}

package ru.weldalix.chat.chatsdk.chatapi.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Who the visitor is in the host app: a user name and its attributes. The server answers with the
 * same data and the visitor id that it gave them.
 */
public class AuthData implements Parcelable {
    private final String username;
    private final HashMap<String, String> attributes = new HashMap<>();
    private long visitorId;

    public AuthData(String username) {
        this.username = username;
    }

    public void put(String key, String value) {
        attributes.put(key, value);
    }

    public long getVisitorId() {
        return visitorId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeMap(attributes);
        dest.writeLong(visitorId);
    }

    public static final Creator<AuthData> CREATOR = new Creator<AuthData>() {
        @Override
        public AuthData createFromParcel(Parcel in) {
            AuthData authData = new AuthData(in.readString());
            in.readMap(authData.attributes, String.class.getClassLoader());
            authData.visitorId = in.readLong();
            return authData;
        }

        @Override
        public AuthData[] newArray(int size) {
            return new AuthData[size];
        }
    };
}

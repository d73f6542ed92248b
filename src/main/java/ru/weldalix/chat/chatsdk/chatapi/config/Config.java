/*
 * Holds the three connection settings of the chat server and carries them between Android
 * components as a Parcelable. The fields are final and set only in the constructor, so a Config
 * never changes after it is built.
 */
package ru.weldalix.chat.chatsdk.chatapi.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where the chat server is: the REST host, the web-socket address and the showcase (widget) id.
 */
public class Config implements Parcelable {
    private final String apiHost;
    private final String wsHost;
    private final long showcaseId;

    public Config(String apiHost, String wsHost, long showcaseId) {
        this.apiHost = apiHost;
        this.wsHost = wsHost;
        this.showcaseId = showcaseId;
    }

    public String getApiHost() {
        return apiHost;
    }

    public String getWsHost() {
        return wsHost;
    }

    public long getShowcaseId() {
        return showcaseId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order apiHost, wsHost, showcaseId must match the read order in
        // createFromParcel, or the two strings swap or the long is read from the wrong place.
        dest.writeString(apiHost);
        dest.writeString(wsHost);
        dest.writeLong(showcaseId);
    }

    public static final Creator<Config> CREATOR = new Creator<Config>() {
        @Override
        public Config createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString fills apiHost and
            // the second fills wsHost, matching writeToParcel.
            return new Config(in.readString(), in.readString(), in.readLong());
        }

        @Override
        public Config[] newArray(int size) {
            return new Config[size];
        }
    };
}

/*
 * Describes one background download (source URL, destination path, a temporary path, creation
 * time, network policy and request headers) and carries it across a Parcel or as Base64 text.
 * object2String writes the fields through writeToParcel, marshalls the parcel and Base64-encodes
 * the bytes. The static unmarshall reverses this and hands the parcel to CREATOR, which calls the
 * Parcel constructor. That constructor reads fields in exactly the order writeToParcel writes
 * them, so the two must change together.
 */
package com.tortatix.zhuxian.backgrounddownload;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.tortatix.zhuxian.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class BackgroundDownloadConfig  implements Parcelable {
    private String url;
    private String filePath;
    private String tempFilePath;
    private long startTime;
    /**
     * Only the three-argument constructor keeps this default; the policy constructor and the
     * Parcel constructor overwrite it.
     */
    private int policy = BackgroundDownloadPolicy.AlwaysAllow;
    /**
     * Maps a header name to all its values, so one name can be sent several times.
     */
    private Map<String, List<String>> requestHeaders = new HashMap<>();


    private static final String TEMP_FILE_SUFFIX = ".part";
    
    public static final Creator<BackgroundDownloadConfig> CREATOR = new Creator<BackgroundDownloadConfig>() {
        @Override
        public BackgroundDownloadConfig createFromParcel(Parcel in) {
            return new BackgroundDownloadConfig(in);
        }

        @Override
        public BackgroundDownloadConfig[] newArray(int size) {
            return new BackgroundDownloadConfig[size];
        }
    };


    public BackgroundDownloadConfig(@NonNull Context context, @NonNull String url, @NonNull String filePath) {
        this.url = url;
        this.filePath = filePath;
        // getDestName reads filePath, so filePath must be assigned before this line; the temp file
        // sits in the external cache dir with ".part" appended, and requireNonNull throws
        // NullPointerException when getExternalCacheDir returns null.
        this.tempFilePath = Objects.requireNonNull(context.getExternalCacheDir()).getAbsolutePath() + File.separator + getDestName() + TEMP_FILE_SUFFIX;
        this.startTime = System.currentTimeMillis();
    }

    public BackgroundDownloadConfig(@NonNull Context context, @NonNull String url, @NonNull String filePath, int policy) {
        this.url = url;
        this.filePath = filePath;
        this.tempFilePath = Objects.requireNonNull(context.getExternalCacheDir()).getAbsolutePath() + File.separator + getDestName() + TEMP_FILE_SUFFIX;
        this.startTime = System.currentTimeMillis();
        this.policy = policy;
    }

    /**
     * Reads in writeToParcel's order: url, filePath, tempFilePath, startTime, policy, then the
     * header count and that many name/list pairs.
     */
    protected BackgroundDownloadConfig(Parcel in) {
        this.url = in.readString();
        this.filePath = in.readString();
        this.tempFilePath = in.readString();
        this.startTime = in.readLong();
        this.policy = in.readInt();

        // The count written first in writeToParcel tells how many name/list pairs follow.
        int size = in.readInt();
        this.requestHeaders = new HashMap<>(size);
        for(int i=0; i<size;++i)
        {
            requestHeaders.put(in.readString(), in.createStringArrayList());
        }
    }

    /**
     * Appends to an existing name's list instead of replacing it, so adding "Accept" twice yields
     * two values; requireNonNull throws if a name is mapped to a null list.
     */
    public void AddRequestHeader(String name, String val) {
        if(requestHeaders.containsKey(name)) {
            Objects.requireNonNull(requestHeaders.get(name)).add(val);
        }
        else {
            List<String> vallist = new ArrayList<String>();
            vallist.add(val);
            requestHeaders.put(name, vallist);
        }
    }

    public String getUrl() {
        return url;
    }

    public Uri getDownloadUri() {
        return Uri.parse(url);
    }

    public String getDestPath() {
        return filePath;
    }

    public String getDestName() {
        return Utilities.getFileName(filePath);
    }

    public Uri getTempUri() {
        return Uri.parse("file://" + tempFilePath);
    }

    public String getTempPath() {
        return tempFilePath;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getPolicy() {
        return policy;
    }

    /**
     * Returns the live map, so callers that change it change this config.
     */
    public Map<String, List<String>> getRequestHeaders() {
        return requestHeaders;
    }


    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.url);
        parcel.writeString(this.filePath);
        parcel.writeString(this.tempFilePath);
        parcel.writeLong(this.startTime);
        parcel.writeInt(this.policy);

        // The size goes first so the Parcel constructor knows how many pairs to read back.
        parcel.writeInt(this.requestHeaders.size());
        for (Map.Entry<String, List<String>> entry : requestHeaders.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeStringList(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String object2String() {
        // Fields are written in parcel order, then the raw bytes are taken and the pooled parcel
        // recycled before encoding.
        Parcel p = Parcel.obtain();
        this.writeToParcel(p, 0);
        byte[] bytes = p.marshall();
        p.recycle();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    private static Parcel unmarshall(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the read position at the end of the data; resetting to 0 lets
        // createFromParcel read from the first field.
        parcel.setDataPosition(0);
        return parcel;
    }

    public static <T> T unmarshall(String strObj, Parcelable.Creator<T> creator) {
        // Decodes with the same Base64.DEFAULT flag that object2String encodes with.
        return creator.createFromParcel(unmarshall(Base64.decode(strObj, Base64.DEFAULT)));
    }


    /**
     * Network policy values; BackgroundDownloadManager turns them into metered and roaming
     * permissions.
     */
    final static class BackgroundDownloadPolicy {
        public static final int Default = 0;
        public static final int UnrestrictedOnly = 1;
        public static final int AllowMetered = 2;
        public static final int AlwaysAllow = 3;
    }
}

/*
 * Holds what was learned about su binaries, PATH entries, uid/gid text, su version, access, owner
 * and SELinux policy text, and a UnixUtils handle, and turns them into display strings. Setters
 * fill it in. Getters turn nulls into empty strings and join lists with a separator. As a
 * Parcelable it can cross Android components, so writeToParcel and the Parcel constructor must
 * handle the same fields in the same order.
 */
package org.norberix.root_checker.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CheckResult implements Parcelable {
    public boolean mAccess;
    private String mAccessString;
    private String mUtilVersionString;
    private String mPathString;
    private String mUidgidString;
    private List<String> mPath;
    /**
     * Null means no su path was recorded. suAvailable checks only this, so even an empty list
     * counts as su being present.
     */
    private List<String> mSuPath = null;
    private String mUidgid;
    private String mUtilVersion;
    private String mSuVersion;
    private String mSuAccess;
    private UnixUtils mUnixUtils;
    private String mSePolicy;
    private String mSuOwner;

    /**
     * The id is not used, so every field starts null and mAccess starts false until the setters
     * run.
     */
    public CheckResult(@SuppressWarnings("UnusedParameters") String id) {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Each list follows a presence byte, where 1
     * means a list follows and anything else means null. Reordering one side shifts every later
     * read.
     */
    protected CheckResult(Parcel in) {
        mAccessString = in.readString();
        mUtilVersionString = in.readString();
        mPathString = in.readString();
        mUidgidString = in.readString();
        mSuVersion = in.readString();
        mAccess = in.readByte() != 0;
        if (in.readByte() == 1) {
            mPath = new ArrayList<>();
            in.readList(mPath, String.class.getClassLoader());
        } else {
            mPath = null;
        }
        if (in.readByte() == 1) {
            mSuPath = new ArrayList<>();
            in.readList(mSuPath, String.class.getClassLoader());
        } else {
            mSuPath = null;
        }
        mUidgid = in.readString();
        mUtilVersion = in.readString();
    }

    public static final Creator<CheckResult> CREATOR = new Creator<CheckResult>() {
        @Override
        public CheckResult createFromParcel(Parcel in) {
            return new CheckResult(in);
        }

        @Override
        public CheckResult[] newArray(int size) {
            return new CheckResult[size];
        }
    };

    /**
     * getSuVersion, getSuAccess, getSePolicy and getSuOwner map null to "", while getUidgid and
     * getUtilVersion can return null.
     */
    public String getSuVersion() {
        return mSuVersion != null ? mSuVersion : "";
    }

    public void setSuVersion(String suVersion) {
        mSuVersion = suVersion;
    }

    public List<String> getPath() {
        return mPath;
    }

    public void setPath(List<String> path) {
        mPath = path;
    }


    public String getUidgid() {
        return mUidgid;
    }

    public void setUidgid(String uidgid) {
        mUidgid = uidgid;
    }

    public String getUtilVersion() {
        return mUtilVersion;
    }

    public void setUtilVersion(String utilVersion) {
        mUtilVersion = utilVersion;
    }

    public String getSuAccess() {
        return mSuAccess != null ? mSuAccess : "";
    }

    public void setSuAccess(String suAccess) {
        mSuAccess = suAccess;
    }

    public String getSePolicy() {
        return mSePolicy != null ? mSePolicy : "";
    }

    public void setSePolicy(String sePolicy) {
        mSePolicy = sePolicy;
    }

    /**
     * Puts sep only between items: ["/sbin", "/system/bin"] with ':' gives "/sbin:/system/bin". A
     * null or empty list gives "".
     */
    private String toString(List<String> list, char sep) {
        if (list == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Iterator<String> iter = list.iterator();
        while (iter.hasNext()) {
            sb.append(iter.next());
            if (iter.hasNext()) {
                sb.append(sep);
            }
        }
        return sb.toString();
    }

    public String getEnvPath() {
        return mPath != null ? toString(mPath, ':') : "";
    }

    public String getSuPath() {
        return mSuPath != null ? toString(mSuPath, '\n') : "";
    }

    public void setSuPath(List<String> suPath) {
        mSuPath = suPath;
    }

    /**
     * Puts each space-separated part on its own line, so "uid=0(root) gid=0(root)" becomes two
     * lines.
     */
    public String getUid() {
        if (mUidgid == null || mUidgid.isEmpty()) {
            return "";
        }
        return mUidgid.replace(' ', '\n');
    }

    public String getSuOwner() {
        return mSuOwner != null ? mSuOwner : "";
    }

    public void setSuOwner(String suOwner) {
        mSuOwner = suOwner;
    }

    /**
     * True if any su field was set, even when no su path was found.
     */
    public boolean suDetailsAvailable() {
        return mSuPath != null
                || mSuAccess != null
                || mSuOwner != null
                || mSuVersion != null;
    }

    public boolean suAvailable() {
        return mSuPath != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * mSuAccess, mSePolicy, mSuOwner and mUnixUtils are not written, so a copy rebuilt from a
     * parcel has them null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccessString);
        dest.writeString(mUtilVersionString);
        dest.writeString(mPathString);
        dest.writeString(mUidgidString);
        dest.writeString(mSuVersion);
        dest.writeByte((byte) (mAccess ? 1 : 0));
        if (mPath == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(mPath);
        }
        if (mSuPath == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(mSuPath);
        }
        dest.writeString(mUidgid);
        dest.writeString(mUtilVersion);
    }

    public void setUnixUtils(UnixUtils unixUtils) {
        mUnixUtils = unixUtils;
    }

    /**
     * Returns null until setUnixUtils has attached a UnixUtils.
     */
    public UtilityBox getBox(int id) {
        return mUnixUtils != null ? mUnixUtils.getBox(id) : null;
    }

    public String getUtils() {
        return mUnixUtils == null ? "" : mUnixUtils.getUtilsStr();
    }
}

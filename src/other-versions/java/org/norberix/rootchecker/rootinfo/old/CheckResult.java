/*
 * Holds the outcome of su and environment checks as strings, string lists and one flag. The fields
 * are filled through setters and read back through getters that turn null into "" and join lists
 * with ':'. An instance can cross process boundaries as an Android Parcel. writeToParcel writes
 * its fields in a fixed order and the Parcel constructor, reached through CREATOR, reads them back
 * in that same order, so the two must always change together.
 */
package org.norberix.rootchecker.rootinfo.old;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CheckResult implements Parcelable
{
	private String accessString;
	private String utilVersionString;
	private String pathString;
	private String uidgidString;
	private String sePolicy;
    private String suVersion;
	private boolean mAccess;
	private String suAccess;
	/**
	 * Entries that getEnvPath joins into one colon-separated string.
	 */
	private List<String> path;
	private List<String> suPathList;
	private String uidgid;
	private String utilVersion;
	private String suOwner;
	private UnixUtils unixUtils;

	public CheckResult(String notAvailable)
	{
		suPathList = null;
	}

    /**
     * Reads five strings, the access byte, each list behind its presence byte, then uidgid and
     * utilVersion. This mirrors writeToParcel exactly, since a parcel carries no field names.
     */
    protected CheckResult(Parcel in) {
        accessString = in.readString();
        utilVersionString = in.readString();
        pathString = in.readString();
        uidgidString = in.readString();
        suVersion = in.readString();
		mAccess = in.readByte() != 0;
		// A presence byte of 1 means a list follows; any other value leaves the list null.
		if (in.readByte() == 1) {
			path = new ArrayList<String>();
			in.readList(path, String.class.getClassLoader());
		} else {
			path = null;
		}
		if (in.readByte() == 1) {
			suPathList = new ArrayList<String>();
			in.readList(suPathList, String.class.getClassLoader());
		} else {
			suPathList = null;
		}
		uidgid = in.readString();
		utilVersion = in.readString();
    }

    /**
     * Joins items with sep and no trailing separator, e.g. ["/sbin", "/system/bin"] with ':' gives
     * "/sbin:/system/bin". A null or empty list gives "".
     */
    private String toString(final List<String> list, final char sep)
	{
		if (list == null)
			return "";
		StringBuilder sb = new StringBuilder();
		final Iterator<String> it = list.iterator();
		while (it.hasNext())
		{
			sb.append(it.next());
			if (it.hasNext())
			{
				sb.append(sep);
			}
		}
		return sb.toString();
	}

	public boolean getMAccess() {
		return mAccess;
	}

	public void setMAccess(boolean access) {
		mAccess = access;
	}

	public List<String> getSuPathList() {
		return suPathList;
	}

	public void setSuPathList(List<String> suPathList) {
		this.suPathList = suPathList;
	}

	public List<String> getPath() {
		return path;
	}

	public void setPath(List<String> path) {
		this.path = path;
	}

	public String getSuVersion() {
		return suVersion;
	}

	public void setSuVersion(String suVersion) {
		this.suVersion = suVersion;
	}

	public String getUidgid() {
		return uidgid;
	}

	public void setUidgid(String uidgid) {
		this.uidgid = uidgid;
	}

	public String getUtilVersion() {
		return utilVersion;
	}

	public void setUtilVersion(String utilVersion) {
		this.utilVersion = utilVersion;
	}

	public String getSuAccess() {
		return suAccess;
    }

	public void setSuAccess(String suAccess) {
		this.suAccess = suAccess;
	}

	public void setSePolicy(String sePolicy) {
		this.sePolicy = sePolicy;
    }

	public String getSePolicy() {
		// A missing policy is reported as "" so callers need no null check.
		return sePolicy == null? "" : sePolicy;
	}

	public String getSuOwner() {
		return suOwner;
    }

	public void setSuOwner(String suOwner) {
		this.suOwner = suOwner;
	}

	public UnixUtils getUnixUtils() {
		return unixUtils;
	}

	public void setUnixUtils(UnixUtils unixUtils) {
		this.unixUtils = unixUtils;
	}

	public String getEnvPath()
	{
		return path != null ? toString(path, ':') : "";
	}

	public String getSuPath()
	{
		return suPathList != null ? toString(suPathList, ':') : "";
	}

	/**
	 * Each space becomes a newline, so "uid=0 gid=0" gives "uid=0\ngid=0", one id per line.
	 */
	public String getUid() {
        // A null or empty uidgid yields "" without calling replace.
        return uidgid != null  && uidgid.length() > 0  ?
                uidgid.replace(' ', '\n') : "";
	}

	/**
	 * Gives "" both when no unixUtils is set and when it has no text.
	 */
	public String getUtils()
	{
		if (unixUtils != null) {
			String s = unixUtils.getUtils();
			if (s != null) {
				return s;
			}
		}
		return "";
    }

	private String getUtilVersionString() {
		return utilVersionString == null ? "" : utilVersionString;
    }

	/**
	 * whether any details of su are known, i.e. path, access, owner or version
	 * @return true if details are available
	 */
	public boolean suDetailsAvailable()
	{
		// Any one known detail is enough. A non-null path list or access string counts even if
		// empty, while owner and version must also be non-empty; with all four null or empty it
		// gives false.
		return suPathList != null || suAccess != null || ((suOwner != null && suOwner.length() != 0) || (suVersion != null && suVersion.length() != 0));
	}

	/**
	 * get su path
	 * @return true if found
	 */
	public boolean suAvailable()
	{
		// Only the su path list decides this, so an empty non-null list still reports su as
		// available.
		return suPathList != null;
	}

	@Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessString);
        // The getter writes null as "", so a null utilVersionString comes back as "" after
        // unparceling.
        dest.writeString(getUtilVersionString());
        dest.writeString(pathString);
        dest.writeString(uidgidString);
        dest.writeString(suVersion);
		// The reader treats any non-zero byte as true.
		dest.writeByte((byte) (mAccess ? 1 : 0));
		// The presence byte lets the reader restore null as distinct from an empty list.
		if (path == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeList(path);
		}
		if (suPathList == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeList(suPathList);
		}
		dest.writeString(uidgid);
		dest.writeString(utilVersion);
    }

    @SuppressWarnings("unused")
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

	public Box getBox(final int type) {
		// Without unixUtils this gives null for every type; otherwise type is passed through
		// unchanged.
		return unixUtils != null ? unixUtils.getBox(type) : null;
	}

	@Override
    public int describeContents() {
        // 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }
}

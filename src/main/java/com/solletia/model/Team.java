package com.solletia.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A team of users that messages can be sent to. PersonalGroup extends it.
 * Two teams are equal when they are of the same class and have the same id, so a team and a
 * personal group that happen to share an id stay apart in lists.
 */
public class Team extends Row {

    private long id;
    private String name;

    public Team() {
    }

    protected Team(Parcel in) {
        id = in.readLong();
        name = in.readString();
    }

    public static final Parcelable.Creator<Team> CREATOR = new Parcelable.Creator<Team>() {
        public Team createFromParcel(Parcel in) {
            return new Team(in);
        }

        public Team[] newArray(int size) {
            return new Team[size];
        }
    };

    /**
     * Boxed, because callers use it both as a number and as a Long (longValue()).
     */
    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The order must match Team(Parcel): id, then name.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Orders by name ignoring case, against a Team's name or a User's display name, the same way
     * User.compareTo does.
     */
    @Override
    public int compareTo(Row another) {
        String otherName = null;
        if (another instanceof Team) {
            otherName = ((Team) another).getName();
        } else if (another instanceof User) {
            otherName = ((User) another).getDisplayName();
        }
        String ownName = name == null ? "" : name;
        if (otherName == null) {
            otherName = "";
        }
        return ownName.compareToIgnoreCase(otherName);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null || obj.getClass() != getClass())
            return false;
        return id == ((Team) obj).id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    /**
     * The name, as shown in lists, tokens and titles.
     */
    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}

package com.solletia.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device or address the server can send a verification code to (two-factor login and account
 * recovery). The server names it in {@code <ContactMethod id="n" name="..."/>} and in the JSON
 * {@code "contactMethod"} object of the send-code response; both carry an int id and a label.
 * The id goes back to the server with the send-code request, the name is what the user sees.
 */
public class ContactMethod implements Parcelable {

    private static final String TAG = "ContactMethod";

    static final String KEY_ID = "id";
    static final String KEY_NAME = "name";

    private final int id;
    private final String name;

    public ContactMethod(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads the object that {@link #toJSON()} writes (and the server sends): {"id":n,"name":"..."}.
     * The id may come as a number or as a numeric string; a missing name reads as "".
     */
    public ContactMethod(JSONObject object) throws JSONException {
        this.id = object.getInt(KEY_ID);
        this.name = object.optString(KEY_NAME, "");
    }

    private ContactMethod(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The stored form of this contact method. Never throws: a failure to build the object is
     * logged and whatever was written so far is returned.
     */
    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_ID, id);
            object.put(KEY_NAME, name == null ? "" : name);
        } catch (JSONException e) {
            Log.e(TAG, "toJSON: " + e.getMessage());
        }
        return object;
    }

    /** The label a spinner row shows. */
    @Override
    public String toString() {
        return name == null ? "" : name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContactMethod)) {
            return false;
        }
        ContactMethod other = (ContactMethod) o;
        return id == other.id && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return 31 * id + (name == null ? 0 : name.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
    }

    public static final Parcelable.Creator<ContactMethod> CREATOR = new Parcelable.Creator<ContactMethod>() {
        @Override
        public ContactMethod createFromParcel(Parcel in) {
            return new ContactMethod(in);
        }

        @Override
        public ContactMethod[] newArray(int size) {
            return new ContactMethod[size];
        }
    };
}

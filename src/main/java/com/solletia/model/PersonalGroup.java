/*
 * A Team subtype that also carries a list of member rows, which can be users or teams, and travels
 * between components as a Parcelable. writeToParcel writes the ID, the name and the members, and
 * the Parcel constructor reads them back in that same order.
 */
package com.solletia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PersonalGroup extends Team {
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(getId());
		out.writeString(getName());
		// writeList records each element's type, and this works because every Row is Parcelable.
		out.writeList(groupMembers);
	}
	
	/**
	 * Leaves groupMembers null until setGroupMembers is called.
	 */
	public PersonalGroup() {
		
	}

	public static final Parcelable.Creator<PersonalGroup> CREATOR = new Parcelable.Creator<PersonalGroup>() {
	        public PersonalGroup createFromParcel(Parcel in) {
	            return new PersonalGroup(in);
	        }

	        public PersonalGroup[] newArray(int size) {
	            return new PersonalGroup[size];
	        }
	    };
	
	
	public PersonalGroup(Parcel in){
		setId(in.readLong());
		setName(in.readString());
		// The Row class loader lets Parcelable subclasses such as User be resolved when the list
		// is read back.
		groupMembers = in.readArrayList(Row.class.getClassLoader());
	}
	
	private ArrayList<Row> groupMembers;

	/**
	 * @return the groupMembers
	 */
	public ArrayList<Row> getGroupMembers() {
		return groupMembers;
	}

	/**
	 * @param groupMembers the groupMembers to set
	 */
	public void setGroupMembers(ArrayList<Row> groupMembers) {
		this.groupMembers = groupMembers;
	}

	@Override
	public int describeContents() {
		return 0;
	}

}

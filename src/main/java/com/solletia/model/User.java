/*
 * A contact that sits in the same lists as teams. It carries a name, role, device info, an ID and
 * a presence code, and can be written to a Parcel. equals and hashCode identify a user by ID, and
 * compareTo sorts by display name against both users and teams. The two status-icon methods map
 * the presence code to a drawable. First they subtract 6 from codes above 5 when the user is
 * cloud-reachable. The choice then depends on the user type and, for type 4, on whether a SIP
 * extension is set.
 */
package com.solletia.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.solletia.appearcrew.R;
import com.solletia.mmessanger.ServiceSMAP;

public class User extends Row{

	private final static String TAG = "User";
	private String firstName;
	private String lastName;
	private String position;
	private String department ;
	private String appType;
	private String deviceType;

	private long userID;
	/**
	 * Position, department, transfer and readRequired are not written to the parcel, so they are
	 * lost after a parcel round trip.
	 */
	private User transfer;
	private int type;
	private boolean readRequired;
	private boolean cloudReachable;
	private String sipExt;
	private boolean isConferenceUser;
	
	public int getCurrentStatus() {
		return currentStatus;
	}
	public void setStatus(int currentStatus) {
		this.currentStatus = currentStatus;
		Log.i(TAG, "Setting big status from user class");
	}
	private int currentStatus;
	
	
	public User() {
	}
	
	public String getFirstName() {
		return firstName;
	}
	/**
	 * A null name becomes the localized unknown string, fetched through the running ServiceSMAP. A
	 * name that is blank after trimming becomes a single space; for example, "  " trims to "" and
	 * is stored as " ".
	 */
	public void setFirstName(String firstName) {
		if(firstName == null)
			this.firstName = ServiceSMAP.getService().getString(R.string.unknown);
		else
			this.firstName = firstName.trim();
		
		if(this.firstName.isEmpty())
			this.firstName = " ";
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		if(lastName == null)
			this.lastName = ServiceSMAP.getService().getString(R.string.unknown);
		else
			this.lastName = lastName.trim();
		
		if(this.lastName.isEmpty())
			this.lastName = " ";
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	
	public long getUserID() {
		return userID;
	}
	public void setUserID(long userID) {
		this.userID = userID;
	}
	
	public User getTransfer() {
		return transfer;
	}
	public void setTransfer(User transfer) {
		this.transfer = transfer;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Type 0 always gets the logout icon. Otherwise, status 8 while cloud-reachable becomes 2 and
	 * shows online, but status 8 while unreachable, or any negative status, falls to the cloud
	 * icon.
	 */
	public int getUserStatusImgSrcId() {	
		if (this.type == 0){
			return R.drawable.logouticon;
		}
		
		// statuses above 5 are shifted down by 6 while cloud reachable
		int presence = currentStatus;
		if(presence>5 && cloudReachable)
			presence = presence-6;
		
		int imgID;
		switch (presence) {
		case 0:
			imgID = R.drawable.statusabsent;
			break;
		case 1:
		case 2:
			imgID = R.drawable.contactonline;
			break;
		case 3:
			imgID = R.drawable.contactbusy;
			break;
		case 4:
			imgID = R.drawable.contactaway;
			break;
		case 5:
			imgID = R.drawable.contacttransfer;
			break;
		default:
			imgID = R.drawable.status_cloud1;
			break;
		
		}
		
		return imgID;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (!(obj instanceof User))
			return false;
		
		User rhs = (User) obj;
		// Only userID counts, so two objects for the same user are equal whatever their names.
		return this.userID == rhs.userID;
	}
	
	@Override
	public int hashCode() {
		// The cast binds before the division, so this computes (int) userID / 10. Equal IDs give
		// equal hashes, and IDs 0 to 9 all hash to 0.
		return (int)this.userID/10;
	}


	/**
	 * The field order must match User(Parcel), which reads it back one for one.
	 */
	@Override
	public void writeToParcel(Parcel out, int arg1) {
	
		out.writeString(firstName);
		out.writeString(lastName);
		out.writeString(appType);
		out.writeString(deviceType);
		out.writeLong(userID);
		out.writeInt(type);
		out.writeByte((byte) (cloudReachable ? 1 : 0));
		out.writeString(sipExt);
		out.writeByte((byte) (isConferenceUser ? 1 : 0));
		out.writeInt(currentStatus);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	private User(Parcel in) {
		firstName = in.readString();
		lastName = in.readString();
		appType = in.readString();
		deviceType = in.readString();
		userID = in.readLong();
		type = in.readInt();
		cloudReachable = in.readByte() != 0;
		sipExt = in.readString();
		isConferenceUser = in.readByte() != 0;
		currentStatus = in.readInt();
	}

	/**
	 * Compares against another user's display name or a team's name, and PersonalGroup counts as a
	 * team. Any other Row subtype leaves name null, and compareToIgnoreCase then throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(Row another) {
		String name = null;
		if(another instanceof User){
			User anotherUser = (User)another;
			name = anotherUser.getDisplayName();
		}else if(another instanceof Team){
			Team team = (Team)another;
			name = team.getName();
		}
		
		return this.getDisplayName().compareToIgnoreCase(name);
	}
	
	public String toString(){
		return this.getDisplayName();
	}
	
	/**
	 * Uses the raw fields, so a user whose name setters were never called shows "null null".
	 */
	public String getDisplayName(){
		return getFirstName() + " " +getLastName();
	}
	
	public void setReadRequired(boolean readRequired) {
		this.readRequired = readRequired;
	}
	
	public boolean isReadRequired() {
		// Every call is logged at debug level.
		Log.d(TAG, "AABBAA isReq "+this.readRequired);
		return this.readRequired;
	}
	
	public void setCloudReachable(boolean cloudReachable) {
		this.cloudReachable = cloudReachable;
	}
	public boolean isCloudReachable() {
		return cloudReachable;
	}
	
	public void setSipExt(String sipExt) {
		this.sipExt = sipExt;
	}
	public String getSipExt() {
		return sipExt;
	}

	public void setIsConferenceUser(boolean isConferenceUser) {
		this.isConferenceUser = isConferenceUser;
	}
	public boolean isConferenceUser() {
		return isConferenceUser;
	}


	/**
	 * The shift by 6 is applied before the type check. Type 4 uses its own icon set, with SIP
	 * variants when the extension is non-empty; for example, type 4 with an extension and status 9
	 * while reachable becomes 3 and gives busy_sip. Types other than 0 and 4 get the same icons as
	 * getUserStatusImgSrcId.
	 */
	public int getStatusResourceID() {

			// statuses above 5 are shifted down by 6 while cloud reachable
			int presence = this.currentStatus;
			if(presence>5 && this.cloudReachable)
				presence = presence-6;
			
			boolean validSipExt = (this.getSipExt() != null && !this.getSipExt().isEmpty());
			
			if (this.type == 0) {
				return R.drawable.logouticon;
			}
			
			if (this.type == 4) {
				if (validSipExt) {
					switch (presence) {
					case 0:
						return R.drawable.absent_sip;
					case 1:
					case 2:
						return R.drawable.online_sip;
					case 3:
						return R.drawable.busy_sip;
					case 4:
						return R.drawable.oncall_sip;
					case 5:
						return R.drawable.transfer_sip;
					default:
						return R.drawable.cloud_sip;
					}
				}
				
				switch (presence) {
				case 0:
					return R.drawable.absent;
				case 1:
				case 2:
					return R.drawable.online;
				case 3:
					return R.drawable.busy;
				case 4:
					return R.drawable.oncall;
				case 5:
					return R.drawable.transfer;
				default:
					return R.drawable.cloud;
				}
			}
			
			switch (presence) {
			case 0:
				return R.drawable.statusabsent;
			case 1:
			case 2:
				return R.drawable.contactonline;
			case 3:
				return R.drawable.contactbusy;
			case 4:
				return R.drawable.contactaway;
			case 5:
				return R.drawable.contacttransfer;
			default:
				return R.drawable.status_cloud1;
			}
	}
	public void setAppType(String appType) {
		// A null app type becomes "", and deviceType is handled the same way. The Parcel
		// constructor bypasses both setters and stores whatever was written.
		this.appType = appType == null ? "" : appType;
	}
	public String getAppType() {
		return appType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType == null ? "" : deviceType;
	}
	public String getDeviceType() {
		return deviceType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

}

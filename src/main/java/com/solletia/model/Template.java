/*
 * A message template holding a heading, body text, a quick-reply flag, a server-origin flag, a
 * target string and optional recorded audio, and passed between components as a Parcelable. equals
 * and hashCode identify a template only by its ID, while compareTo orders by heading, ignoring
 * case.
 */
package com.solletia.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Template implements Comparable<Template>,Parcelable{
	
	/**
	 * The field order here must match Template(Parcel). The audio length is always written, the audio only when present.
	 */
	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeString(heading);
		out.writeString(contentText);
		out.writeByte((byte)(this.quickReply ? 1 : 0));
		out.writeLong(templateID);
		out.writeByte((byte)(this.isFromServer ? 1 : 0));
		out.writeString(targetStr);
		// A null audio array and an empty one are both written as length 0, so an empty array
		// comes back as null after a parcel round trip.
		if(audioInBytes!= null && audioInBytes.length > 0){
			out.writeInt(audioInBytes.length);
			out.writeByteArray(audioInBytes);
		}else{
			out.writeInt(0);
		}
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel wrote them.
	 */
	private Template (Parcel in){
		heading = in.readString();
		contentText = in.readString();
		quickReply = in.readByte() != 0;
		templateID = in.readLong();
		isFromServer = in.readByte() != 0;
		targetStr = in.readString();
		int len = 0;
		// The length is read first so the array can be sized before readByteArray, which needs an
		// array of the written length. Any failure is logged and leaves audioInBytes null.
		try{
			len = in.readInt();
			if(len > 0){
				audioInBytes = new byte[len];
				in.readByteArray(audioInBytes);
			}
		}catch(Exception e){
			Log.e(TAG, "we had exception with audio. len "+len);
			e.printStackTrace();
		}
	}
	public Template() {
	}
	
	public static final Parcelable.Creator<Template> CREATOR = new Parcelable.Creator<Template>() {
        public Template createFromParcel(Parcel in) {
            return new Template(in);
        }

        public Template[] newArray(int size) {
            return new Template[size];
        }
    };
	
	@Override
	public int describeContents() {
		return 0;
	}


	private static final String TAG = "Template";

	private long templateID;
	private String heading;
	private String contentText;
	private boolean quickReply;
	private boolean isFromServer;
	private byte[] audioInBytes; 
	private String targetStr;

	
	
	public long getTemplateID() {
		return templateID;
	}
	public void setTemplateID(long templateID) {
		this.templateID = templateID;
	}

	public String getHeading() {
		return heading;
	}
	public void setHeading(String heading) {
		this.heading = heading;
	}
	public String getContentText() {
		return contentText;
	}
	public void setContentText(String contentText) {
		this.contentText = contentText;
	}
	public boolean isQuickReply() {
		return quickReply;
	}
	public void setQuickReply(boolean quickReply) {
		this.quickReply = quickReply;
	}


	public boolean isFromServer() {
		return isFromServer;
	}
	public void setFromServer(boolean isFromServer) {
		this.isFromServer = isFromServer;
	}

	@Override
	public boolean equals(Object another) {
		if(!(another instanceof Template)){
			return false;
		}
		// Only the ID counts. Two templates with the same ID but different headings are equal.
		return this.templateID == ((Template)another).templateID;
	}
	
	@Override
	public int hashCode() {
		// Folds the high 32 bits into the low 32, the same way Long.hashCode does, which keeps it
		// consistent with equals.
		return (int)(templateID ^ (templateID >>> 32));
	}
	
	@Override
	public int compareTo(Template another) {
		// Sort order and equality can disagree: two templates with different IDs but headings that
		// differ only in case compare as 0. A null heading on either side throws
		// NullPointerException.
		return this.heading.compareToIgnoreCase(another.heading);
	}
	/**
	 * @return the audioInBytes
	 */
	public byte[] getAudioInBytes() {
		return audioInBytes;
	}
	/**
	 * @param audioInBytes the audioInBytes to set
	 */
	public void setAudioInBytes(byte[] audioInBytes) {
		this.audioInBytes = audioInBytes;
	}
	public void setTargetStr(String targetStr) {
		this.targetStr = targetStr;
	}
	public String getTargetStr() {
		return targetStr;
	}

}

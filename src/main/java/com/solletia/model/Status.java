/*
 * Converts a task status between three forms: an int code, a protocol string, and a localized
 * label read through AppContext. The codes and strings are constants in two nested interfaces, and
 * REQUESTED and NOT_RESPONDED share the value -1.
 */
package com.solletia.model;

import com.solletia.appearcrew.R;
import com.solletia.mmessanger.AppContext;

public abstract class Status {

	public interface StatusInt {
		int REQUESTED = -1;
		int NOT_RESPONDED = REQUESTED;
		int ACCEPTED = 0;
		int IN_PROGRESS = 1;
		int COMPLETED = 2;
		int DECLINED = 3;
		int CANCELLED = 4;	
	}
	
	public interface StatusStr {
		String REQUESTED = "Requested";
		/**
		 * Matching in getStatusFromString is exact and case-sensitive, so "Accept" would not match
		 * "ACCEPT".
		 */
		String ACCEPTED = "ACCEPT";
		String IN_PROGRESS = "In Progress";
		String COMPLETED = "Completed";
		String DECLINED = "DECLINE";
		String CANCELLED = "Cancelled";
	}
	
	/**
	 * Any string without a case, "Requested" included, falls through to NOT_RESPONDED (-1). That
	 * equals REQUESTED, so the round trip still holds. A null argument throws
	 * NullPointerException, because a switch on a String calls hashCode.
	 */
	public static int getStatusFromString(String statusStr){
		
		switch (statusStr) {
		case StatusStr.ACCEPTED:
			return StatusInt.ACCEPTED;
		case StatusStr.COMPLETED:
			return StatusInt.COMPLETED;
		case StatusStr.IN_PROGRESS:
			return StatusInt.IN_PROGRESS;
		case StatusStr.DECLINED:
			return StatusInt.DECLINED;
		case StatusStr.CANCELLED:
			return StatusInt.CANCELLED;
		}
		
		return StatusInt.NOT_RESPONDED;
	}
	
	/**
	 * The reverse of getStatusFromString. Any code outside -1 to 4 returns null; for example, 5
	 * gives null.
	 */
	public static String getStatusStrFromStatus(int status){
		
		switch (status) {
		case StatusInt.REQUESTED:
			return StatusStr.REQUESTED;
		case StatusInt.ACCEPTED:
			return StatusStr.ACCEPTED;
		case StatusInt.COMPLETED:
			return StatusStr.COMPLETED;
		case StatusInt.IN_PROGRESS:
			return StatusStr.IN_PROGRESS;
		case StatusInt.DECLINED:
			return StatusStr.DECLINED;
		case StatusInt.CANCELLED:
			return StatusStr.CANCELLED;
		}
		
		return null;
	}
	
	/**
	 * Uses the same codes as getStatusStrFromStatus but returns a localized label. REQUESTED shows
	 * the new-task label, and an unknown code returns null.
	 */
	public static String getLocaleStrFromStatus(int status){
		
		switch (status) {
		case StatusInt.REQUESTED:
			return AppContext.getAppContext().getString(R.string.status_new_task);
		case StatusInt.ACCEPTED:
			return AppContext.getAppContext().getString(R.string.status_accepted);
		case StatusInt.COMPLETED:
			return AppContext.getAppContext().getString(R.string.status_completed);
		case StatusInt.IN_PROGRESS:
			return AppContext.getAppContext().getString(R.string.status_in_progress);
		case StatusInt.DECLINED:
			return AppContext.getAppContext().getString(R.string.status_declined);
		case StatusInt.CANCELLED:
			return AppContext.getAppContext().getString(R.string.status_cancelled);
		}
		
		return null;
	}
	
}

/*
 * Common parent type for list rows that sort and travel as parcels.
 */
package com.solletia.model;

import android.os.Parcelable;

public abstract class Row implements Comparable<Row>,Parcelable{

}

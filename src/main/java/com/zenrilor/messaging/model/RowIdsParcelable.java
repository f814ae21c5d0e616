/*
 * Carries a set of row ids through an Android Parcel. writeToParcel writes the count and then the
 * ids as a long array. The Parcel constructor, reached through CREATOR, reads them back in the
 * same order into a new HashSet.
 */
package com.zenrilor.messaging.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Set;

public class RowIdsParcelable implements Parcelable
{
	private final Set<Long> rowIds;
	
	public RowIdsParcelable(Set<Long> rowIds) {
		this.rowIds = rowIds;
	}

	/**
	 * The reads must match the order in writeToParcel: the size first, then an array of exactly
	 * that length for readLongArray to fill.
	 */
	public RowIdsParcelable(Parcel in) {
		int size = in.readInt();
		long[] parcelFileHandles = new long[size];
		in.readLongArray(parcelFileHandles);
		this.rowIds = toObjects(size, parcelFileHandles);
	}
	
	private Set<Long> toObjects(int size, long[] parcelFileHandles)
	{
		Set<Long> rowsIdToPost = new HashSet<Long>();
		for(int i=0; i<size; i++) {
			rowsIdToPost.add(parcelFileHandles[i]);
		}
		return rowsIdToPost;
	}

	/**
	 * Returns the held set itself rather than a copy, and it is a Set despite the method name.
	 */
	public Set<Long> asList()
	{
		return rowIds;
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(rowIds.size());
		dest.writeLongArray(toPrimitives(rowIds));
	}

	public static final Creator CREATOR = new Creator() {
		public RowIdsParcelable createFromParcel(Parcel in)
		{
			return new RowIdsParcelable(in);
		}
		public RowIdsParcelable[] newArray(int size)
		{
			return new RowIdsParcelable[size];
		}
	};
	
	private static long[] toPrimitives(Set<Long> list)
	{
		return toPrimitives(list.toArray(new Long[0]));
	}

	public static long[] toPrimitives( Long... objects )
	{
		long[] primitives = new long[objects.length];
		for ( int i = 0; i < objects.length; i++ )
		{
			// Auto-unboxing here throws NullPointerException if any element is null.
			primitives[i] = objects[i];
		}

		return primitives;
	}
}

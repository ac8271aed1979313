/*
 * Names a group of bookmarked Verses, carries a deletion mark, and can be passed as a Parcel. The
 * Parcel constructor reads the name, the bookmark array and the mark in the same order that
 * writeToParcel writes them. getDisplayName swaps one reserved name for a localized string.
 */
package de.dravofen.bible.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import de.dravofen.bible.R;

import java.util.Vector;

/**
 * Label object
 */
public class Label implements Parcelable {

	// Fields of the Label
	private String mName;
	/**
	 * Each constructor starts this non-null, but setBookMarks can replace it with any vector.
	 */
	private Vector<Verse> mBookMarks;

	/**
	 * Deletion mark, set through markAsDeleted and carried through the Parcel as one byte.
	 */
	private boolean mMarkedAsDeleted = false;

	public Label(Parcel source) {
		this.mBookMarks = new Vector<>();
		this.mName = source.readString();

		Verse[] bookMarks = source.createTypedArray(Verse.CREATOR);
		for(int i = 0; i < bookMarks.length; i++) {
			this.mBookMarks.add(bookMarks[i]);
		}

		// Written as 1 or 0, so any nonzero byte reads as deleted.
		this.mMarkedAsDeleted = (source.readByte() != 0);
	}

	/**
	 * Copies the name and a new vector holding the same Verse objects. Adding or removing
	 * bookmarks here leaves the source alone, but editing a Verse changes both. The deletion mark
	 * is not copied and starts false.
	 */
	public Label(Label label) {
		this.mBookMarks = new Vector<>();
		if(label.getName() != null) this.mName = label.getName();
		this.mBookMarks = new Vector<>(label.getBookMarks());
	}

	public Label(String labelName) {
		this.mBookMarks = new Vector<>();
		this.mName = labelName;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getDisplayName(Context context) {
		// Requires a non-null name. The reserved "_label_general" maps to the localized default
		// group name, and any other name is returned as it is.
		if(mName.equals("_label_general")) {
			return context.getString(R.string.bookmarks_default_group_name);
		}
		return mName;
	}

	public Vector<Verse> getBookMarks() {
		return mBookMarks;
	}

	/**
	 * Stores the given vector itself, without copying it.
	 */
	public void setBookMarks(Vector<Verse> bookMarks) {
		this.mBookMarks = bookMarks;
	}

	public int size() {
		return mBookMarks.size();
	}

	/**
	 * Zero-based index into the bookmark vector.
	 */
	public Verse getBookMark(int index) {
		return mBookMarks.get(index);
	}

	public void addBookMark(Verse bookMark) {
		mBookMarks.add(bookMark);
	}

	/**
	 * Method for marking the {@link Label} as deleted or not deleted.
	 *
	 * @param markLabelAsDeleted Specifies whether the {@link Label} should be marked as deleted or not.
	 */
	public void markAsDeleted(boolean markLabelAsDeleted) {
		mMarkedAsDeleted = markLabelAsDeleted;
	}

	/**
	 * Checks whether the {@link Label} has been marked as deleted or not
	 *
	 * @return True or false
	 */
	public boolean isMarkedAsDeleted() {
		return mMarkedAsDeleted;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.mName);

		Verse[] bookMarks = new Verse[this.mBookMarks.size()];
		for(int i = 0; i < this.mBookMarks.size(); i++) {
			bookMarks[i] = this.mBookMarks.get(i);
		}
		dest.writeTypedArray(bookMarks, flags);

		// The boolean goes out as a single byte, 1 for true and 0 for false.
		dest.writeByte((byte) (this.mMarkedAsDeleted ? 1 : 0));
	}

	public static final Creator<Label> CREATOR = new Parcelable.Creator<Label>() {
		public Label createFromParcel(Parcel source) {
			return new Label(source);
		}

		public Label[] newArray(int size) {
			return new Label[size];
		}
	};
}

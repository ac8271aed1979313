/*
 * Holds one book of a bible, with its bible id, book number, name and chapter count, and writes it
 * to a Parcel so Android can pass it between components. CREATOR rebuilds a Book through the
 * Parcel constructor, which must read the four fields in the same order that writeToParcel writes
 * them.
 */
package de.dravofen.bible.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Book object. Its size is the number of chapters.
 */
public class Book implements Parcelable {

	private long bibleId;
	private int number;
	private String name;
	private int size;

	public Book(long bibleId, int number, String name, int size) {
		this.bibleId = bibleId;
		this.number = number;
		this.name = name;
		this.size = size;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	public Book(Parcel source) {
		this.bibleId = source.readLong();
		this.number = source.readInt();
		this.name = source.readString();
		this.size = source.readInt();
	}

	public String getName() {
		return name;
	}

	public int getNumber() {
		return number;
	}

	public int size() {
		return size;
	}

	/**
	 * The only field that can change after construction; writeToParcel sends whatever value it
	 * holds at that moment.
	 */
	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.bibleId);
		dest.writeInt(this.number);
		dest.writeString(this.name);
		dest.writeInt(this.size);
	}

	public static final Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
		public Book createFromParcel(Parcel source) {
			return new Book(source);
		}

		public Book[] newArray(int size) {
			return new Book[size];
		}
	};
}

/*
 * Holds a translation's id, name, short name, language and its Books, and can be passed between
 * Android components as a Parcel. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, with the books sent last as a typed array of Book.
 */
package de.dravofen.bible.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

/**
 * Bible object
 */
public class Bible implements Parcelable {

	public static final String TAG = "Bible";

	private long id;
	private String name;
	private String shortname;
	private String language;
	private Vector<Book> books;

	public Bible(long id, String name, String shortname, String language) {
		this.books = new Vector<>();
		this.id = id;
		this.name = name;
		this.shortname = shortname;
		this.language = language;
	}

	/**
	 * The reading order here must match writeToParcel, or every later field is read from the wrong
	 * position.
	 */
	public Bible(Parcel source) {
		this.books = new Vector<>();
		this.id = source.readLong();
		this.name = source.readString();
		this.shortname = source.readString();
		this.language = source.readString();

		// Book.CREATOR rebuilds each element, and an empty book list comes back as a zero-length
		// array.
		Book[] books = source.createTypedArray(Book.CREATOR);
		for(int i = 0;i < books.length;i++) {
			this.books.add(books[i]);
		}
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortname;
	}

	public String getLanguage() {
		return language;
	}

	public Vector<Book> getBooks() {
		return books;
	}

	/**
	 * Keeps the given vector itself, so later changes made by the caller show up here.
	 */
	public void setBooks(Vector<Book> books) {
		this.books = books;
	}

	/**
	 * Zero-based index; an index out of range throws ArrayIndexOutOfBoundsException.
	 */
	public Book getBook(int bookIndex) {
		return books.get(bookIndex);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeString(this.shortname);
		dest.writeString(this.language);

		// The vector is copied into an array because writeTypedArray takes an array, not a List.
		Book[] books = new Book[this.books.size()];
		for(int i=0;i < this.books.size();i++) {
			books[i] = this.books.get(i);
		}

		dest.writeTypedArray(books,flags);
	}

	public static final Creator<Bible> CREATOR = new Parcelable.Creator<Bible>() {
		public Bible createFromParcel(Parcel source) {
			return new Bible(source);
		}

		public Bible[] newArray(int size) {
			return new Bible[size];
		}
	};
}

package de.dravofen.bible.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

/**
 * Chapter object
 */
public class Chapter implements Parcelable {

	// Fields of the chapter
	private int number;
	private int bookNumber;
	private Vector<Verse> verses;

	/**
	 * Constructor for the {@link Chapter} class.
	 */
	public Chapter(int number, int bookNumber) {
		this.verses = new Vector<>();
		this.number = number;
		this.bookNumber = bookNumber;
	}

	/**
	 * Constructor for the {@link Chapter} class.
	 */
	public Chapter(int number, int bookNumber, Vector<Verse> verses) {
		this.number = number;
		this.bookNumber = bookNumber;
		this.verses = verses;
	}

	/**
	 * Constructor for the {@link Chapter} class.
	 */
	public Chapter(Parcel source) {
		this.verses = new Vector<>();
		this.number = source.readInt();
		this.bookNumber = source.readInt();

		Verse[] verses = source.createTypedArray(Verse.CREATOR);
		for(int i = 0;i < verses.length;i++) {
			this.verses.add(verses[i]);
		}
	}

	/**
	 * Returns the chapter number
	 *
	 * @return Chapter number
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * Returns the number of the book this chapter belongs to
	 *
	 * @return Book number
	 */
	public int getBookNumber() {
		return bookNumber;
	}

	public Vector<Verse> getVerses() {
		return verses;
	}

	public int size() {
		return verses.size();
	}

	public Verse getVerse(int verseIndex) {
		return verses.get(verseIndex);
	}

	public void addVerse(Verse verse) {
		verses.add(verse);
	}

	/**
	 * Checks which verses of this chapter are already bookmarked and then copies the bookmarked
	 * verses information to this chapters verses
	 *
	 * @param bookmarkedVerses Verses that are bookmarked
	 */
	public synchronized void setBookMarkedVerse(Vector<Verse> bookmarkedVerses) {

		for(int i=0;i < verses.size();i++) {
			Verse currentVerse = verses.get(i);

			for(int j=0;j < bookmarkedVerses.size();j++) {
				Verse currentBookmarkedVerse = bookmarkedVerses.get(j);

				if(currentVerse.getBibleId() == currentBookmarkedVerse.getBibleId() && currentVerse.getId() == currentBookmarkedVerse.getId()) {
					currentVerse.setBookMarkId(currentBookmarkedVerse.getBookMarkId());
					currentVerse.setBibleShortName(currentBookmarkedVerse.getBibleShortName());
					// Appends the bookmark's labels to the ones the verse already holds, so
					// repeated calls add them again. A null string from an unlabeled bookmark adds
					// nothing.
					currentVerse.addCommaSeparatedLabels(currentBookmarkedVerse.getCommaSeparatedLabels());
					currentVerse.setHighLightColor(currentBookmarkedVerse.getHighLightColor());
				}
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.number);
		dest.writeInt(this.bookNumber);

		Verse[] verses = new Verse[this.verses.size()];
		for(int i=0;i < this.verses.size();i++) {
			verses[i] = this.verses.get(i);
		}

		// Written as a typed array so the Parcel constructor can read it back with Verse.CREATOR.
		dest.writeTypedArray(verses, flags);
	}

	public static final Creator<Chapter> CREATOR = new Parcelable.Creator<Chapter>() {
		public Chapter createFromParcel(Parcel source) {
			return new Chapter(source);
		}

		public Chapter[] newArray(int size) {
			return new Chapter[size];
		}
	};
}

package de.dravofen.bible.models;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.util.ArrayList;

import de.dravofen.bible.utilities.BibleProviderUtils;

/**
 * Verse object
 */
public class Verse implements Parcelable {

	// Fields of the verse
	private long id;
	private long bibleId;
	/**
	 * Stays -1 until a bookmark id is set; both parceling and the copy constructor carry it over.
	 */
	private long bookMarkId = BibleProviderUtils.ID_NONE;
	private String bibleShortName;
	private int bookNumber;
	private String bookName;
	private int chapterNumber;
	private int number;
	private String text;
	private ArrayList<String> labels = new ArrayList<>();
	/**
	 * Stays 0 until a highlight color is set.
	 */
	private int mHighLightColor = 0;

	public static class DuplicateLabelException extends Exception {

		private static final long serialVersionUID = 1L;

		public DuplicateLabelException(String detailMsg) {
			super(detailMsg);
		}
	}

	public static class IllegalLabelFormatException extends Exception {

		private static final long serialVersionUID = 2L;

		public IllegalLabelFormatException(String detailMsg) {
			super(detailMsg);
		}
	}

	/**
	 * Constructor for the {@link Verse} class.
	 */
	public Verse(long id, long bibleId, int bookNumber, String bookName, int chapterNumber, int number, String text) {
		this.id = id;
		this.bibleId = bibleId;
		this.bookNumber = bookNumber;
		this.bookName = bookName;
		this.chapterNumber = chapterNumber;
		this.number = number;
		this.text = text;
	}

	/**
	 * Constructor for the {@link Verse} class.
	 */
	public Verse(Parcel source) {
		this.id = source.readLong();
		this.bibleId = source.readLong();
		this.bookMarkId = source.readLong();
		this.bibleShortName = source.readString();
		this.bookNumber = source.readInt();
		this.bookName = source.readString();
		this.chapterNumber = source.readInt();
		this.number = source.readInt();
		this.text = source.readString();
		// Fills the list created at the field declaration.
		source.readStringList(this.labels);
		this.mHighLightColor = source.readInt();
	}

	/**
	 * Is a copy Constructor for Verse.
	 */
	public Verse(Verse verse) {
		this.id = verse.getId();
		this.bibleId = verse.getBibleId();
		this.bookMarkId = verse.getBookMarkId();
		if(verse.getBibleShortName() != null) this.bibleShortName = new String(verse.getBibleShortName());
		this.bookNumber = verse.getBookNumber();
		if(verse.getBookName() != null) this.bookName = new String(verse.getBookName());
		this.chapterNumber = verse.getChapterNumber();
		this.number = verse.getNumber();
		if(verse.getText() != null) this.text = new String(verse.getText());
		this.labels = new ArrayList<>(verse.getLabels());
		this.mHighLightColor = verse.getHighLightColor();
	}

	/**
	 * Returns the id of the verse
	 *
	 * @return Verse id
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the id of the verse
	 *
	 * @param id New verse id
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns the id of the bible translation
	 *
	 * @return Bible id
	 */
	public long getBibleId() {
		return bibleId;
	}

	/**
	 * Sets the id of the bible translation
	 *
	 * @param id Bible id
	 */
	public void setBibleId(long id) {
		this.bibleId = id;
	}

	/**
	 * Returns the id of the bookmark
	 *
	 * @return Bookmark id
	 */
	public long getBookMarkId() {
		return bookMarkId;
	}

	/**
	 * Sets the id of the bookmark
	 *
	 * @param id New bookmark id
	 */
	public void setBookMarkId(long id) {
		this.bookMarkId = id;
	}

	/**
	 * Returns the short name of the bible translation
	 *
	 * @return Bible short name
	 */
	public String getBibleShortName() {
		return this.bibleShortName;
	}

	/**
	 * Sets the short name of the bible translation
	 *
	 * @param name Bible short name
	 */
	public void setBibleShortName(String name) {
		this.bibleShortName = name;
	}

	/**
	 * Returns the chapter number
	 *
	 * @return Chapter number
	 */
	public int getChapterNumber() {
		return chapterNumber;
	}

	/**
	 * Returns the book number
	 *
	 * @return Book number
	 */
	public int getBookNumber() {
		return bookNumber;
	}

	/**
	 * Returns the book name
	 *
	 * @return Book name
	 */
	public String getBookName() {
		return bookName;
	}

	/**
	 * Returns the verse number
	 *
	 * @return Verse number
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * Returns the verse text
	 *
	 * @return Verse text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Returns a list of labels
	 *
	 * @return Labels
	 */
	public ArrayList<String> getLabels() {
		return this.labels;
	}

	/**
	 * Replaces this Verses labels by the given list.
	 *
	 * @param labels The new list of labels.
	 */
	public void setLabels(ArrayList<String> labels) {
		this.labels = labels;
	}

	/**
	 * Returns the number of labels
	 */
	public int getLabelCount() {
		return labels != null ? labels.size() : 0;
	}

	/**
	 * Adds the String 'newLabel' to the current labels list.
	 *
	 * @param newLabel New label that should be added.
	 */
	public void addLabel(String newLabel) throws DuplicateLabelException, IllegalLabelFormatException {
		// Checks the new label to be added for any improper use of the comma ','
		if(newLabel.contains(",")) throw new IllegalLabelFormatException("Illegal character ',' in Label: '" + newLabel + "'");

		// Checks labels for any duplicates
		for(String checkLabel : labels) {
			if(checkLabel.equals(newLabel)) {
				throw new DuplicateLabelException("Verse already contains label: '" + newLabel + "'");
			}
		}

		labels.add(newLabel);
	}

	/**
	 * Splits the comma separated String 'commaSeparatedLabels' using ',' as a delimiter and appends the parts to the current labels list.
	 *
	 * @param commaSeparatedLabels This should be a concatenated String e.g. "test,test,test,test".
	 */
	public void addCommaSeparatedLabels(String commaSeparatedLabels) {
		if(commaSeparatedLabels != null) {
			String[] array = commaSeparatedLabels.split(",");
			for(int i = 0; i < array.length; i++) {
				this.labels.add(array[i]);
			}
		}
	}

	/**
	 * Removes only the first equal entry; returns false if none is found.
	 */
	public boolean removeLabel(String labelToRemove) {
		return labels.remove(labelToRemove);
	}

	/**
	 * Returns null for a null or empty list, never "". Example: ["a", "b"] gives "a,b".
	 */
	public String getCommaSeparatedLabels() {
		String commaSeparatedLabels = null;

		if(labels != null && labels.size() != 0) {
			commaSeparatedLabels = labels.get(0);

			for(int i = 1; i < labels.size(); i++) {
				commaSeparatedLabels = commaSeparatedLabels + ',' + labels.get(i);
			}
		}

		return commaSeparatedLabels;
	}

	public boolean containsLabel(Label label) {
		return containsLabel(label.getName());
	}

	/**
	 * Compares with equals, so a null labelToSearch returns false.
	 */
	public boolean containsLabel(String labelToSearch) {

		if(labels != null && labels.size() != 0) {

			for(int i = 0; i < labels.size(); i++) {
				String currentLabelName = labels.get(i);

				if(currentLabelName.equals(labelToSearch)) {
					return true;
				}
			}
		}

		return false;
	}

	public int getHighLightColor() {
		return mHighLightColor;
	}

	public void setHighLightColor(int color) {
		mHighLightColor = color;
	}

	/**
	 * Returns a verse locator
	 *
	 * @return Verse locator
	 */
	public String getLocator() {
		// Format example: book "Genesis", chapter 1, verse 3 gives "Genesis 1, 3".
		return bookName + " " + chapterNumber + ", " + number;
	}

	/**
	 * Returns a short verse locator
	 *
	 * @return Verse locator
	 */
	public String getShortLocator() {
		// Uses the first three characters of the book name, so "Genesis" gives "Gen 1, 3". A book
		// name shorter than three characters throws StringIndexOutOfBoundsException.
		return bookName.substring(0, 3) + " " + chapterNumber + ", " + number;
	}

	/**
	 * Returns the verse as a {@link Spannable}
	 *
	 * @return Verse as a {@link Spannable}
	 */
	public Spannable getSpannable() {
		Spannable spannable = new SpannableString(getLocator() + " " + text);
		// The bold span covers only the locator. The space and the verse text after it stay
		// regular.
		spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, getLocator().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * The locator goes only into the subject; the body carries just the verse text.
	 */
	public Intent getShareIntent() {
		Intent sendIntent = new Intent();

		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getLocator());
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);

		return sendIntent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeLong(this.bibleId);
		dest.writeLong(this.bookMarkId);
		dest.writeString(this.bibleShortName);
		dest.writeInt(this.bookNumber);
		dest.writeString(this.bookName);
		dest.writeInt(this.chapterNumber);
		dest.writeInt(this.number);
		dest.writeString(this.text);
		dest.writeStringList(this.labels);
		dest.writeInt(this.mHighLightColor);
	}

	public static final Creator<Verse> CREATOR = new Parcelable.Creator<Verse>() {
		public Verse createFromParcel(Parcel source) {
			return new Verse(source);
		}

		public Verse[] newArray(int size) {
			return new Verse[size];
		}
	};
}

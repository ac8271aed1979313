/*
 * Shows bookmarked verses grouped by label in an expandable list, and lets the user remove a label
 * from one verse, or delete a whole label, either by swiping or through a contextual action mode
 * opened by a long press. A swipe removes the label at once and saves the change through
 * BibleProviderUtils, but the row stays in mLabels. It is drawn shifted aside with an undo button
 * until removeDismissedItemsAndNotify purges it when the undo rows collapse. A verse row counts as
 * dismissed when the verse no longer contains its group's label, and a group counts as dismissed
 * when its label is marked as deleted. Deleting from the action mode instead drops the row from
 * mLabels right away. The action-mode fields hold the long-pressed row from onItemLongClick until
 * onDestroyActionMode resets them.
 */
package de.dravofen.bible.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.dravofen.bible.R;
import de.dravofen.bible.activities.MainActivity;
import de.dravofen.bible.interfaces.OnLabelCountChangedListener;
import de.dravofen.bible.models.Label;
import de.dravofen.bible.models.Verse;
import de.dravofen.bible.utilities.BibleLog;
import de.dravofen.bible.utilities.BibleProviderUtils;
import de.dravofen.bible.utilities.BookmarkSwipeDismissListViewTouchListener;
import de.dravofen.bible.utilities.ResourceUtils;
import de.dravofen.bible.utilities.Settings;

import java.util.Iterator;
import java.util.Vector;

public class BookmarksExpandableListAdapter extends BaseExpandableListAdapter implements ActionMode.Callback, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, AdapterView.OnItemLongClickListener, BookmarkSwipeDismissListViewTouchListener.DismissCallbacks {
  public static final String TAG = "BookmarksExpandableListAdapter";

  /**
   * Group data shared by every callback; each group's children are the label's bookmark list,
   * which still holds swiped verses until the purge.
   */
  private Vector<Label> mLabels = new Vector<Label>();
  /**
   * Child index of the long-pressed verse, or -1 when a group is selected or no action mode is
   * active; delete, share and background restore all branch on it.
   */
  private int mActionModeVerseIndex = -1;
  private int mActionModeLabelIndex = -1;
  /**
   * Foreground view of the long-pressed row, kept so onPrepareActionMode and onDestroyActionMode
   * can select it and restore its background.
   */
  private View mActionModeView;
  private AppCompatActivity mAppCompatActivity;
  private ActionMode mActionMode;
  /**
   * Created only when a verse is long-pressed, because onCreateActionMode installs it only when a
   * child index is set.
   */
  private ShareActionProvider mShareActionProvider;
  private OnLabelCountChangedListener mOnLabelCountChangedListener;

  public BookmarksExpandableListAdapter(AppCompatActivity activity, Vector<Label> labels, OnLabelCountChangedListener callback) {
    super();
    mAppCompatActivity = activity;
    // The given vector is kept by reference, so the purge and removals below change the caller's
    // vector too.
    mLabels = labels;
    mOnLabelCountChangedListener = callback;
  }

  @Override
  public Verse getChild(int groupPosition, int childPosition) {
    return mLabels.get(groupPosition).getBookMarks().get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // Ids are plain positions, which is consistent with hasStableIds returning false.
    return childPosition;
  }

  @Override
  public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) mAppCompatActivity
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater
          .inflate(R.layout.bookmark_child_undo_list_item, null);
    }

    final View foreGroundContainer = convertView.findViewById(R.id.bookmark_undo_list_item_foreground);
    TextView locatorTv = convertView.findViewById(R.id.includable_bookmark_item_locator_tv);
    TextView bibleTv = convertView.findViewById(R.id.includable_bookmark_item_bible_tv);
    TextView textTv = convertView.findViewById(R.id.includable_bookmark_item_text_tv);

    Verse verse = getChild(groupPosition, childPosition);

    locatorTv.setText(verse.getLocator());
    bibleTv.setText(verse.getBibleShortName());
    textTv.setText(verse.getText());

    final View backGroundView = convertView.findViewById(R.id.includable_undo_list_item_background_container);

    // Recycled views may carry the other state, so both branches set position, alpha and
    // background visibility. Shifting the foreground by the parent's width moves it off screen and
    // uncovers the undo background.
    if (verse.containsLabel(getGroup(groupPosition))) {
      foreGroundContainer.setX(0);
      foreGroundContainer.setAlpha(1);
      backGroundView.setVisibility(View.GONE);
    }
    else {
      foreGroundContainer.setX(parent.getWidth());
      foreGroundContainer.setAlpha(0.5f);
      backGroundView.setVisibility(View.VISIBLE);

      Button undoButton = convertView.findViewById(R.id.includable_undo_list_item_background_button);
      // The listener captures the positions at bind time, so it acts on whatever row sits there
      // when the button is pressed.
      undoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          boolean restored = onUndoChild(groupPosition, childPosition);
          if (restored) {
            BookmarkSwipeDismissListViewTouchListener.animateUndo(foreGroundContainer, backGroundView, mAppCompatActivity);
          }
          else {
            removeDismissedItemsAndNotify();
          }
        }
      });
    }
    return convertView;
  }

  @Override
  public boolean onChildClick(ExpandableListView parent, View v,
                              int groupPosition, int childPosition, long id) {
    // Clicks are ignored while an action mode is open and on swiped rows, which only offer undo.
    if (mActionMode == null && !isChildDismissed(groupPosition, childPosition)) {
      Verse verse = getChild(groupPosition, childPosition);
      Intent readerIntent = new Intent(mAppCompatActivity, MainActivity.class);
      readerIntent.putExtra("KEY_BIBLE_ID", verse.getBibleId());
      // The reader expects zero-based indices: for example, book 1, chapter 3, verse 16 are sent
      // as 0, 2 and 15.
      readerIntent.putExtra("KEY_BOOK_INDEX", verse.getBookNumber() - 1);
      readerIntent.putExtra("KEY_CHAPTER_INDEX", verse.getChapterNumber() - 1);
      readerIntent.putExtra("KEY_VERSE_INDEX", verse.getNumber() - 1);
      readerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      mAppCompatActivity.startActivity(readerIntent);
      return true;
    }
    return false;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    Label label = mLabels.get(groupPosition);
    // A label marked as deleted still holds its bookmarks for undo, but it reports zero children
    // so none of them are drawn.
    return (label.isMarkedAsDeleted() ? 0 : label.size());
  }

  @Override
  public Label getGroup(int groupPosition) {
    return mLabels.get(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return mLabels.size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) mAppCompatActivity
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater
          .inflate(R.layout.bookmark_group_undo_list_item, null);
    }

    Label label = mLabels.get(groupPosition);
    final TextView foreGroundTv = convertView.findViewById(R.id.bookmark_undo_list_item_foreground);
    foreGroundTv.setText(label.getDisplayName(mAppCompatActivity));

    final View backGroundView = convertView.findViewById(R.id.includable_undo_list_item_background_container);

    if (!label.isMarkedAsDeleted()) {
      foreGroundTv.setX(0);
      foreGroundTv.setAlpha(1);
      backGroundView.setVisibility(View.GONE);
    }
    else {
      foreGroundTv.setX(parent.getWidth());
      foreGroundTv.setAlpha(0.5f);
      backGroundView.setVisibility(View.VISIBLE);

      Button undoButton = convertView.findViewById(R.id.includable_undo_list_item_background_button);
      undoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          boolean restored = onUndoGroup(groupPosition);
          if (restored) {
            BookmarkSwipeDismissListViewTouchListener.animateUndo(foreGroundTv, backGroundView, mAppCompatActivity);
          }
          else {
            removeDismissedItemsAndNotify();
          }
        }
      });
    }
    return convertView;
  }

  @Override
  public boolean onGroupClick(ExpandableListView parent, View v,
                              int groupPosition, long id) {
    // Returning true consumes the click, so the group neither expands nor collapses during an
    // action mode or while it waits for undo.
    return mActionMode != null || isGroupDismissed(groupPosition) || getGroup(groupPosition).isMarkedAsDeleted();
  }

  // onItemLongClick only gets called when the item is selectable, see
  // isChildSelectable()
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view,
                                 int position, long id) {

    if (mActionMode == null) {
      mActionModeView = view.findViewById(R.id.bookmark_undo_list_item_foreground);
      // The id is decoded as a packed position, which gives the group and, for children, the child
      // index.
      mActionModeLabelIndex = ExpandableListView.getPackedPositionGroup(id);
      int positionType = ExpandableListView.getPackedPositionType(id);
      switch (positionType) {
        case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
          mActionModeVerseIndex = -1;
          break;
        case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
          mActionModeVerseIndex = ExpandableListView
              .getPackedPositionChild(id);
          break;
        default:
          // Other position types leave the long press unconsumed.
          return false;
      }
      // This returns null when onCreateActionMode refuses, so mActionMode is null afterwards and
      // no share intent is set.
      mActionMode = mAppCompatActivity.startSupportActionMode(this);

      // the action mode is refused while dismissed items are pending
      if (positionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD && mActionMode != null) {
        Verse actionModeVerse = getGroup(mActionModeLabelIndex).getBookMark(mActionModeVerseIndex);
        // The share provider exists here because the child index was set before the mode was
        // started.
        mShareActionProvider.setShareIntent(actionModeVerse.getShareIntent());
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    // The action mode is refused while any swiped row is pending, since the purge would shift the
    // indices the mode stores.
    if (mActionMode == null && !hasDismissedItems()) {
      // Set status bar color
      ResourceUtils.setStatusBarColorActionMode(mAppCompatActivity);

      // Inflate resources
      mode.getMenuInflater().inflate(R.menu.menu_bookmars_contextual, menu);

      // Set visibilities
      MenuItem shareMenuItem = menu.findItem(R.id.bookmarks_menu_item_share);
      // Only a single verse can be shared; a group selection loses the share item.
      if (mActionModeVerseIndex != -1) {
        mShareActionProvider = new ShareActionProvider(mAppCompatActivity);
        MenuItemCompat.setActionProvider(shareMenuItem, mShareActionProvider);
      }
      else {
        menu.removeItem(shareMenuItem.getItemId());
      }

      return true; 
    }
    return false;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // Highlights the long-pressed row; returning false means the menu was not changed.
    mActionModeView.setSelected(true);
    return false;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case R.id.bookmarks_menu_item_delete:
        // deleteVerse reads the verse through getChild, so it must run before removeChild takes it
        // out of the list. The same order applies to deleteLabel and removeGroup.
        if (mActionModeVerseIndex != -1) {
          deleteVerse(mActionModeLabelIndex, mActionModeVerseIndex);
          removeChild(mActionModeLabelIndex, mActionModeVerseIndex);
        }
        else {
          deleteLabel(mActionModeLabelIndex);
          removeGroup(mActionModeLabelIndex);
        }

        if (mOnLabelCountChangedListener != null)
          mOnLabelCountChangedListener.onItemDeleted();

            this.notifyDataSetChanged();
            // finish() leads to onDestroyActionMode, which clears the selection indices.
            mActionMode.finish();

            return true;
      default:
        return false;
    }
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    // Restores the row background from the current theme: attribute 0 for a verse row, 1 for a
    // group row, with 0 returned if the attribute is missing.
    int themeId = Settings.getThemeId(mAppCompatActivity);
    TypedArray a = mAppCompatActivity.getTheme().obtainStyledAttributes(themeId,
        new int[]{R.attr.bookmarkChildListItemForeground, R.attr.bookmarkGroupListItemForeground});
    if (mActionModeVerseIndex != -1) {
      mActionModeView.setBackgroundResource(a.getResourceId(0, 0));
    }
    else {
      mActionModeView.setBackgroundResource(a.getResourceId(1, 0));
    }
    // A TypedArray has to be recycled once it has been read.
    a.recycle();

    // Set status bar color
    ResourceUtils.setStatusBarColorDefault(mAppCompatActivity);

    // reset adapter state for another selection
    mActionModeView.setSelected(false);
    mActionMode = null;
    mActionModeLabelIndex = -1;
    mActionModeVerseIndex = -1;
    mActionModeView = null;

    // The hosting MainActivity also holds a reference to the mode and is told to drop it.
    if (mAppCompatActivity instanceof MainActivity) {
      ((MainActivity)mAppCompatActivity).clearActionMode();
    }
  }

  @Override
  public boolean canDismiss(int position) {
    // Every row, group or child, may be swiped.
    return true;
  }

  @Override
  public void onDismiss(ExpandableListView expandableListView, int flatPosition) {
    // The touch listener works in flat list rows, which are converted here to a group and child
    // pair.
    long packedPosition = expandableListView.getExpandableListPosition(flatPosition);
    int type = ExpandableListView.getPackedPositionType(packedPosition);
    if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
      int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
      int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
      // If the dismissed verse is the selected one, or one before it under the same label, the
      // action mode is finished so its indices no longer refer to the wrong row.
      if (mActionMode != null && groupPosition == mActionModeLabelIndex && childPosition == mActionModeVerseIndex) {
        mActionMode.finish();
      }
      else if (groupPosition == mActionModeLabelIndex && childPosition < mActionModeVerseIndex){
        mActionMode.finish();
      }
      // Only the label is taken off the verse and saved; the verse stays in the label's list, so
      // the row becomes a dismissed row with undo.
      deleteVerse(groupPosition, childPosition);
    }
    else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
      int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
      // The selected label, or one after it, would shift when this label is purged.
      if (mActionMode != null && groupPosition <= mActionModeLabelIndex) {
        mActionMode.finish();
      }
      // The label is deleted in the database right away; only the in-memory mark and the verses'
      // bookmark lists let undo rebuild it.
      deleteLabel(groupPosition);
      // Collapsing hides the children of the deleted label while it waits for undo.
      expandableListView.collapseGroup(groupPosition);
    }

    if (mOnLabelCountChangedListener != null) {
      mOnLabelCountChangedListener.onItemDeleted();
    }
  }

  @Override
  public boolean onUndo(ExpandableListView expandableListView, int flatPosition) {
    // Dispatches to the child or group undo by the row's packed type; other types report nothing
    // restored.
    long packedPosition = expandableListView.getExpandableListPosition(flatPosition);
    int type = ExpandableListView.getPackedPositionType(packedPosition);
    boolean restored = false;
    if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
      int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
      int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
      restored = onUndoChild(groupPosition, childPosition);
    }
    else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
      int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
      restored = onUndoGroup(groupPosition);
    }
    return restored;
  }

  /**
   * Adds the group's label back to the verse and saves its bookmarks. If addLabel throws, the save
   * is skipped because it sits in the same try, and the exception is only printed. The method
   * returns true in every case.
   */
  private boolean onUndoChild(int groupPosition, int childPosition) {
    BibleLog.d(TAG, "onUndoChild()");
    Verse verse = getChild(groupPosition, childPosition);
    String labelName = getGroup(groupPosition).getName();
    try {
      verse.addLabel(labelName);
      BibleProviderUtils.setBookmarks(verse, mAppCompatActivity);
    } catch (Verse.DuplicateLabelException e) {
      e.printStackTrace();
    } catch (Verse.IllegalLabelFormatException e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Returns false for a label that was not marked deleted, and the undo button then purges
   * instead. Otherwise it re-adds the label name to each bookmarked verse and saves that verse,
   * then clears the mark.
   */
  private boolean onUndoGroup(int groupPosition) {
    BibleLog.d(TAG, "onUndoGroup(" + String.valueOf(groupPosition) + ")");
    Label label = getGroup(groupPosition);
    if (!label.isMarkedAsDeleted()) {
      BibleLog.w(TAG, "group with groupPosition " + String.valueOf(groupPosition) + " was not deleted beforehand");
      return false;
    }
    else {
      // Each verse is saved even if addLabel threw for it, since the save sits outside the try.
      for (Verse verse : label.getBookMarks()) {
        try {
          verse.addLabel(label.getName());
        } catch (Verse.DuplicateLabelException e) {
          e.printStackTrace();
        } catch (Verse.IllegalLabelFormatException e) {
          e.printStackTrace();
        }
        BibleLog.i(TAG, verse.getLocator() + " contains labels : " + verse.getCommaSeparatedLabels());

        BibleProviderUtils.setBookmarks(verse, mAppCompatActivity);
      }
      label.markAsDeleted(false);
      return true;
    }
  }

  @Override
  public void onItemsCollapsed() {
    // Collapsing the swiped rows is the point where pending dismissals become final.
    removeDismissedItemsAndNotify();
  }

  /**
   * Purges in memory only, since the database was already updated at swipe time. It removes labels
   * marked deleted or left empty, and from the other labels it removes verses that no longer carry
   * the label. Iterator.remove avoids a ConcurrentModificationException while looping.
   */
  private void removeDismissedItemsAndNotify() {
    Iterator<Label> labels = mLabels.iterator();
    while (labels.hasNext()) {
      Label label = labels.next();
      if (label.isMarkedAsDeleted() || label.size() == 0) {
        labels.remove();
      }
      else {
        for (Iterator<Verse> verses = label.getBookMarks().iterator(); verses.hasNext();) {
          Verse verse = verses.next();
          if (!verse.containsLabel(label)) {
            verses.remove();
          }
        }
      }
    }
    // Refreshes the list, then reports the new group count.
    notifyDataSetChanged();

    if (mOnLabelCountChangedListener != null) {
      mOnLabelCountChangedListener.onLabelCountChanged(mLabels.size());
    }
  }

  @Override
  public Vector<Integer> getDismissPositions(ExpandableListView expandableListView) {
    BibleLog.d(TAG, "getDismissPositions()");
    Vector<Integer> dismissPositions = new Vector<Integer>();
    int position = -1;
    for (int groupPos = 0; groupPos < mLabels.size(); groupPos++) {
      Label label = mLabels.get(groupPos);
      position++;
      if (label.isMarkedAsDeleted()) {
        BibleLog.d(TAG, "Adding Label '" + label.getName() + "' to list of dismissed positions");
        dismissPositions.add(position);
      }

      if (expandableListView.isGroupExpanded(groupPos)) {
        for (Verse verse : label.getBookMarks()) {
          position++;
          if (!verse.containsLabel(label)) {
            BibleLog.d(TAG, "Adding Verse '" + verse.getShortLocator() + "' to list of dismissed positions");
            dismissPositions.add(position);
          }
        }
      }
    }
    return dismissPositions;
  }

  /**
   * Uses the same tests as getDismissPositions but ignores expansion, so swiped verses in
   * collapsed groups also count.
   */
  private boolean hasDismissedItems() {
    for (int groupPos = 0; groupPos < mLabels.size(); groupPos++) {
      Label label = mLabels.get(groupPos);
      if (label.isMarkedAsDeleted()) {
        return true;
      }

      for (Verse verse : label.getBookMarks()) {
        if (!verse.containsLabel(label)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean isDismissed(ExpandableListView expandableListView, int flatPosition) {
    long packedPosition = expandableListView.getExpandableListPosition(flatPosition);
    int type = ExpandableListView.getPackedPositionType(packedPosition);
    if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
      int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
      int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
      return isChildDismissed(groupPosition, childPosition);
    }
    else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
      int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
      return isGroupDismissed(groupPosition);
    }
    return false;
  }

  private boolean isGroupDismissed(int groupPosition) {
    Label label = getGroup(groupPosition);
    return label.isMarkedAsDeleted();
  }

  private boolean isChildDismissed(int groupPosition, int childPosition) {
    Label label = getGroup(groupPosition);
    Verse verse = getChild(groupPosition, childPosition);
    // A verse stays in its label's list after a swipe, so the missing label is what marks it as
    // dismissed.
    return !verse.containsLabel(label);
  }

  /**
   * Removes the group's label name from the verse and saves the verse's bookmarks; the verse keeps
   * its place in the label's list.
   */
  private void deleteVerse(int groupPosition, int childPosition) {
    Verse verse = getChild(groupPosition, childPosition);
    verse.removeLabel(getGroup(groupPosition).getName());
    BibleProviderUtils.setBookmarks(verse, mAppCompatActivity);
  }

  /**
   * Drops the verse row, and the label too once it has no bookmarks left, then reports the new
   * label count.
   */
  private void removeChild(int groupPosition, int childPosition) {
    Label label = getGroup(groupPosition);
    label.getBookMarks().remove(childPosition);
    if (getGroup(groupPosition).size() == 0) {
      // the label has no bookmarks left;
      // delete it from the labels/groups list
      mLabels.remove(groupPosition);

      if (mOnLabelCountChangedListener != null) {
        mOnLabelCountChangedListener.onLabelCountChanged(mLabels.size());
      }
    }
  }

  /**
   * The verses stay in the label's bookmark list, so undo can find them to add the label back.
   */
  private void deleteLabel(int groupPosition) {
    Label label = getGroup(groupPosition);
    // first remove the label from verses
    for (Verse verse : label.getBookMarks()) {
      verse.removeLabel(label.getName());
    }
    // then delete it in the DB
    BibleProviderUtils.deleteLabel(label, mAppCompatActivity);
    // and last mark it internally as deleted
    label.markAsDeleted(true);
  }

  /**
   * Removes the group at once and reports the smaller label count.
   */
  private void removeGroup(int groupPosition) {
    mLabels.remove(groupPosition);
    if (mOnLabelCountChangedListener != null) {
      mOnLabelCountChangedListener.onLabelCountChanged(mLabels.size());
    }
  }
}

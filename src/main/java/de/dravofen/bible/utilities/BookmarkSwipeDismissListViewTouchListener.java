package de.dravofen.bible.utilities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.util.Collections;
import java.util.Vector;

/**
 * Touch listener for an ExpandableListView that slides a row's foreground view aside to reveal a
 * background view with an undo button. Which positions count as dismissed is decided entirely by
 * DismissCallbacks.
 */
public class BookmarkSwipeDismissListViewTouchListener implements View.OnTouchListener {
    public static final String TAG = "BookmarkSwipeDismissListViewTouchListener";
    // This is initialized as one to ensure that we never divide by zero
    private int mViewWidth = 1; // 1 and not 0 to prevent dividing by zero

    private ExpandableListView mListView;
    private DismissCallbacks mCallbacks;
    private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAnimationTime;
    private int mDownPosition;

    // Member variables for swipe movement
    private float mDownX;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    private boolean mPaused;
    private boolean mCollapsing;
    private View mParentView;
    private View mForeGroundView;
    private int mForeGroundViewResId;
    private int mBackGroundViewResId;
    private int mUnDoButtonResId;

    public interface DismissCallbacks {
        boolean canDismiss(int position);
        /**
         * Return true if the item was restored, which animates the row back into place. Return
         * false to collapse every dismissed row instead.
         */
        boolean onUndo(ExpandableListView listView, int position);
        /**
         * Called when the collapse animation of the highest dismissed position ends. It is not
         * called when there were no dismissed positions.
         */
        void onItemsCollapsed();
        /**
         * Called to determine whether the given position has already been dismissed
         */
        boolean isDismissed(ExpandableListView listView, int position);
        /**
         * Called once the dismiss animation of an item has finished
         *
         * @param listView The originating {@link ExpandableListView}.
         * @param position The position of the dismissed item.
         */
        void onDismiss(ExpandableListView listView, int position);

        /**
         * Retrieve all positions that are currently dismissed.
         *
         * @param listView The originating {@link ExpandableListView}
         * @return All dismissed positions
         */
        Vector<Integer> getDismissPositions(ExpandableListView listView);
    }

    public BookmarkSwipeDismissListViewTouchListener(ExpandableListView listView, DismissCallbacks callbacks,
                                                     int foreGroundViewResId, int backGroundViewResId, int unDoButtonResId) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // A fling must reach 16 times the system minimum fling velocity to dismiss, so slow flicks
        // fall back to the half-width distance rule.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = getAnimationTime(listView.getContext());
        mListView = listView;
        mCallbacks = callbacks;
        mForeGroundViewResId = foreGroundViewResId;
        mBackGroundViewResId = backGroundViewResId;
        mUnDoButtonResId = unDoButtonResId;
    }

    /**
     * Enables or disables (pauses or resumes) watching for swipe-to-dismiss gestures.
     *
     * @param enabled Whether or not to watch for gestures.
     */
    private void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    public static long getAnimationTime(Context context) {
        return context.getResources().getInteger(
                android.R.integer.config_shortAnimTime);
    }

    /**
     * Hides the background view and animates the foreground view back into its original place.
     * @param animationTime Duration of the animation.
     */
    public static void animateUndo(final View foreGroundView, final View backGroundView, long animationTime) {
        BibleLog.d(TAG, "animateUndo() called with animationTime");
        if (backGroundView != null) {
            backGroundView.setVisibility(View.GONE);
        } else {
            BibleLog.w(TAG, "animateUndo() - The supplied backGroundView is null");
        }
        if (foreGroundView != null) {
            // animate() returns the view's shared ViewPropertyAnimator, which keeps its listener.
            // Clearing it stops a dismiss listener left from animateDismiss from firing onDismiss
            // again when this animation ends.
            foreGroundView.animate()
                    .translationX(0)
                    .alpha(1)
                    .setDuration(animationTime)
                    .setListener(null);
        } else {
            BibleLog.w(TAG, "animateUndo() - The supplied foreGroundView is null");
        }
    }

    /**
     * Hides the background view and animates the foreground view back into its original place.
     * @param context For getting the animation time with
     *                BookmarkSwipeDismissListViewTouchListener.getAnimationTime(Context context).
     */
    public static void animateUndo(final View foreGroundView, final View backGroundView, Context context) {
        BibleLog.d(TAG, "animateUndo() called with Context");
        // With a null context nothing is hidden or animated; only a warning is logged.
        if (context != null) {
            BookmarkSwipeDismissListViewTouchListener.animateUndo(foreGroundView, backGroundView, BookmarkSwipeDismissListViewTouchListener.getAnimationTime(context));
        } else {
            BibleLog.w(TAG, "animateUndo() - The supplied context is null");
        }
    }

    /**
     * Returns an {@link android.widget.AbsListView.OnScrollListener} to be added to the {@link
     * android.widget.AbsListView} using {@link android.widget.AbsListView#setOnScrollListener(android.widget.AbsListView.OnScrollListener)}.
     * If a scroll listener is already assigned, the caller should still pass scroll changes through
     * to this listener. This will ensure that this {@link BookmarkSwipeDismissListViewTouchListener} is
     * paused during list view scrolling.
     *
     * @see BookmarkSwipeDismissListViewTouchListener
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Swipes are paused only while the finger is dragging the list. Flinging and idle
                // states re-enable them.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The width is re-read on every touch until it is at least 2, because the list may not
        // have been laid out when the listener was created.
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Returning false on DOWN leaves the event to the list, so clicks and scrolling
                // keep working until a swipe is recognised.
                if (mPaused) {
                    return false;
                }

                // Find the child view that was touched (perform a hit test)
                mParentView = getListViewChild(motionEvent);
                if (mParentView != null) {
                    // Prepare for dragging
                    mDownX = motionEvent.getRawX();
                    mDownPosition = mListView.getPositionForView(mParentView);
                    // Leaving mVelocityTracker null marks this gesture as "not a swipe". MOVE then
                    // treats it like scrolling, and UP ignores it.
                    if (!mCallbacks.canDismiss(mDownPosition) ||
                            mCallbacks.isDismissed(mListView, mDownPosition)) {
                        // This item is already dismissed or can't be dismissed
                        mParentView = null;
                        mForeGroundView = null;
                    } else {
                        mForeGroundView = mParentView.findViewById(mForeGroundViewResId);
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(motionEvent);
                    }
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                // No swipe was started on DOWN (paused, no row hit, or row not dismissible).
                if (mVelocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                // Velocities are in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // A drag past half the width dismisses in the drag direction, whatever the speed.
                // Example: width 1080, drag +600 gives a dismiss to the right (integer half is
                // 540).
                if (Math.abs(deltaX) > mViewWidth / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX) {
                    // A fast, mostly horizontal fling only dismisses if it points the same way as
                    // the total drag. A fling back towards the origin snaps the row back.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = mVelocityTracker.getXVelocity() > 0;
                }
                if (dismiss) {
                    // dismiss
                    animateDismiss(mParentView, dismissRight, mDownPosition);
                } else if (!mCallbacks.isDismissed(mListView, mDownPosition)) {
                    // Not dismissed and not already dismissed: hide the background and slide the
                    // foreground back to 0.
                    final View backGroundView = mParentView.findViewById(mBackGroundViewResId);
                    BookmarkSwipeDismissListViewTouchListener.animateUndo(mForeGroundView, backGroundView, mAnimationTime);
                }

                resetSwipeState();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                // The parent took the gesture: the row slides back and the swipe state is reset
                // as on UP.
                if (mVelocityTracker == null) {
                    break;
                }
                if (mSwiping) {
                    BookmarkSwipeDismissListViewTouchListener.animateUndo(mForeGroundView, mParentView.findViewById(mBackGroundViewResId), mAnimationTime);
                }
                resetSwipeState();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Any movement that is not a tracked swipe, such as scrolling or touching another
                // row, collapses all rows currently showing undo.
                if (mVelocityTracker == null || mPaused) {
                    // collapse items which are currently dismissed
                    int nbrOfItemsToBeCollapsedBeforeCollapseAll = mCallbacks.getDismissPositions(mListView).size();
                    if (nbrOfItemsToBeCollapsedBeforeCollapseAll > 0) {
                        BibleLog.d(TAG, "MotionEvent.ACTION_MOVE triggers collapseAllItems(); dismiss position count: " + String.valueOf(nbrOfItemsToBeCollapsedBeforeCollapseAll));
                        collapseAllItems();
                    }
                    break;
                }

                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                // Past the touch slop, the gesture becomes a swipe. The parent is stopped from
                // intercepting, and the list gets a synthetic CANCEL so it drops its pressed state
                // and does not scroll.
                if (Math.abs(deltaX) > mSlop) {
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // Cancel ListView's touch (un-highlighting the item)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // Keep the pointer index bits of the original event so the cancel refers to
                    // the same pointer.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (mSwiping) {
                    mForeGroundView.setTranslationX(deltaX);
                    // Fades linearly with distance, clamped to [0.5, 1]. Width 1000: drag 300
                    // gives 0.7, and drag 800 or more gives 0.5.
                    mForeGroundView.setAlpha(Math.max(0.5f, Math.min(1f, 1f - Math.abs(deltaX) / mViewWidth)));
                    // Consuming the move stops the list from handling it as a scroll.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Resets the swipe state. Every exit path from a tracked swipe must clear these fields.
     * Otherwise the next MOVE would translate a stale view.
     */
    private void resetSwipeState() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownX = 0;
        mParentView = null;
        mForeGroundView = null;
        mDownPosition = AbsListView.INVALID_POSITION;
        mSwiping = false;
    }

    /**
     * Returns the visible row under the touch, or null if the touch falls between or outside rows.
     */
    private View getListViewChild(MotionEvent motionEvent) {
        Rect rect = new Rect();
        // get absolute position of current listView
        int[] listViewCoords = new int[2];
        mListView.getLocationOnScreen(listViewCoords);
        // getHitRect is in the list's coordinates, so the raw screen point is shifted by the
        // list's on-screen location first.
        int x = (int) motionEvent.getRawX() - listViewCoords[0];
        int y = (int) motionEvent.getRawY() - listViewCoords[1];
        View child;
        for (int i = 0; i < mListView.getChildCount(); i++) {
            child = (mListView.getChildAt(i));
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }

        return null;
    }

    /**
     * Slides the foreground a full width off screen at half alpha. After that the dismiss is
     * reported and the undo button is wired to this position.
     */
    private void animateDismiss(final View parentView, final boolean dismissRight, final int downPosition) {
        BibleLog.d(TAG, "animateDismiss() - downPosition: " + String.valueOf(downPosition));
        final View foreGroundView = parentView.findViewById(mForeGroundViewResId);
        final View backGroundView = parentView.findViewById(mBackGroundViewResId);
        final Button undoButton = backGroundView.findViewById(mUnDoButtonResId);
        // Listener for running code after animator ends
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onDismiss runs only after the slide ends, so the callbacks see the item as
                // dismissed only once the background is about to show.
                mCallbacks.onDismiss(mListView, downPosition);
                if (backGroundView != null) {
                    backGroundView.setVisibility(View.VISIBLE);
                    undoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the position captured at dismiss time, not mDownPosition, which
                            // is reset on every UP.
                            boolean restored = mCallbacks.onUndo(mListView, downPosition);
                            if (restored) {
                                BookmarkSwipeDismissListViewTouchListener.animateUndo(foreGroundView, backGroundView, mAnimationTime);
                            } else {
                                // undo not possible -> collapse all items again
                                collapseAllItems();
                            }
                        }
                    });
                }
            }
        };

        foreGroundView.animate()
                .translationX(dismissRight ? mViewWidth : -mViewWidth)
                .alpha(0.5f)
                .setDuration(mAnimationTime)
                .setListener(listener);
    }

    /**
     * Collapses all list items at the positions reported as dismissed by the callbacks and
     * calls onItemsCollapsed() once the last collapse animation has finished.
     */
    private void collapseAllItems() {
        // With no dismissed positions the loop does nothing and onItemsCollapsed is never called.
        // While a collapse runs, a second one would take the shrinking heights as original.
        BibleLog.d(TAG, "collapseAllItems()");
        if (mCollapsing) {
            return;
        }
        final Vector<Integer> dismissPositions = mCallbacks.getDismissPositions(mListView);
        mCollapsing = !dismissPositions.isEmpty();
        // Sorting ascending makes the last loop iteration the highest position. That iteration is
        // the one that reports onItemsCollapsed.
        Collections.sort(dismissPositions);
        for (int i = 0; i < dismissPositions.size(); i++) {
            final int currentDismissPosition = dismissPositions.get(i);
            // Children are counted from the first visible row. If no child exists at that index,
            // an IllegalStateException is thrown.
            final View parentView = mListView.getChildAt(
                    currentDismissPosition - mListView.getFirstVisiblePosition());
            if (parentView == null) {
                BibleLog.d(TAG, "ListView contains " + String.valueOf(mListView.getChildCount()) + " childs");
                throw new IllegalStateException("ListView child for position " + String.valueOf(currentDismissPosition) + " doesn't exist");
            }
            // hide backGround view before collapsing
            View backGroundView = parentView.findViewById(mBackGroundViewResId);
            if (backGroundView != null) {
                backGroundView.setVisibility(View.GONE);
            }
            final ViewGroup.LayoutParams lp = parentView.getLayoutParams();
            final int originalHeight = parentView.getHeight();
            // Shrinks the row from its current height down to 1 pixel. onAnimationEnd then
            // restores the original height.
            ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1);
            animator.setDuration(mAnimationTime);
            final boolean isLastDismissPosition = (i == dismissPositions.size() - 1);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // set list view item height back to original height when
                    // animation is finished to leave the item in the correct
                    // state (note: the same list view items are used for
                    // different bookmarks)
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    lp.height = originalHeight;
                    parentView.setLayoutParams(lp);
                    View foreGroundView = parentView.findViewById(mForeGroundViewResId);
                    // if list view item gets reused for a different bookmark -> the translation
                    // of the swipe gesture might apply to the next item -> hence the necessity to reset
                    if (foreGroundView != null) {
                        foreGroundView.setAlpha(1);
                        foreGroundView.setTranslationX(0);
                    }

                    if (isLastDismissPosition) {
                        mCollapsing = false;
                        mCallbacks.onItemsCollapsed();
                    }
                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    lp.height = (Integer) valueAnimator.getAnimatedValue();
                    parentView.setLayoutParams(lp);
                }
            });
            // start animation
            animator.start();
        }
    }
}

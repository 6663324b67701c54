/*
 * A vertically scrolling view that draws a list of items through a BasePainter and turns two- and
 * three-finger gestures into actions. notifyChanges is the main refresh path: it sorts, rebuilds
 * the painter's draw items for the current width, resizes the content child, redraws, and then
 * posts the runnables queued for the data set. Work that needs a width is held in a second queue
 * by executeNowOrLater and posted from onSizeChanged. A two-finger pinch steps the column count
 * through updateNumberOfColumns, and a three-finger downward swipe sends a local broadcast. In
 * this class getItems returns null and sortItems and updateNumberOfColumns do nothing, so item
 * data and column logic come from subclasses.
 */
package com.dordavio.quicksimplegallery.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.AdapterItem;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.drawing.DrawItem;
import com.dordavio.quicksimplegallery.drawing.HeaderDrawItem;
import com.dordavio.quicksimplegallery.interfaces.ListOfImagesProcessor;
import com.dordavio.quicksimplegallery.painters.BasePainter;

import java.util.ArrayList;

public class ListOfSomethingView extends FastScrollView {
	/**
	 * Drained at the end of each notifyChanges pass, so runnables added here run only after the
	 * draw items and content height have been rebuilt.
	 */
	public final ArrayList<Runnable> mListOfRunnablesToRunOnDataSet = new ArrayList<>();
	/**
	 * Filled by executeNowOrLater while the view still has zero width, and drained by
	 * onSizeChanged.
	 */
	final ArrayList<Runnable> mListOfRunnablesToRunOnSizeChanged = new ArrayList<>();
	Handler mHandler = new Handler();
	public ListOfImagesProcessor mActivity;
	/**
	 * The item under the pinch center, captured at the first column step of a pinch and cleared on
	 * ACTION_UP.
	 */
	AdapterItem mObjectBehindFingerWhenPinchingColumns;
	BasePainter mPainter;
	/**
	 * Two-finger spacing at the last column step; the next step is measured from here, not from
	 * the first touch.
	 */
	public double mStartDistance;
	GestureType mGestureType = GestureType.NONE;
	/**
	 * Scroll offset applied once, after the next layout that setSize triggers; -1 means nothing is
	 * pending, and the initial 0 makes the first update scroll to the top.
	 */
	public int mScrollToOnNextUpdate = 0;
	/**
	 * Pixel distance, from 20dp, that a three-finger swipe must move downward before it fires.
	 */
	int mThreeFingerSwipeDownGestureTriggerDistance;
	/**
	 * Coordinates of the first pointer at the moment the third finger goes down.
	 */
	public Point mStartPosition = new Point();

	public ListOfSomethingView(Context context) {
		super(context);
		init(context);
	}

	public ListOfSomethingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ListOfSomethingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * A zero width means the view has not been laid out yet, so the runnable waits for
	 * onSizeChanged and is then posted to the handler; otherwise it runs at once on the calling
	 * thread.
	 */
	public void executeNowOrLater(Runnable r) {
		if (this.getWidth() == 0) {
			synchronized (mListOfRunnablesToRunOnSizeChanged) {
				mListOfRunnablesToRunOnSizeChanged.add(r);
			}
		} else {
			r.run();
		}
	}

	void executeRunnablesOnDataSet() {
		// Runnables are posted, not run, so they execute after the current pass returns; the list
		// is cleared under the same lock, so each one runs only once.
		synchronized (mListOfRunnablesToRunOnDataSet) {
			for (Runnable r : mListOfRunnablesToRunOnDataSet) {
				mHandler.post(r);
			}
			mListOfRunnablesToRunOnDataSet.clear();
		}
	}

	void executeRunnablesOnSizeChanged() {
		synchronized (mListOfRunnablesToRunOnSizeChanged) {
			for (Runnable r : mListOfRunnablesToRunOnSizeChanged) {
				mHandler.post(r);
			}
			mListOfRunnablesToRunOnSizeChanged.clear();
		}
	}

	public void fixScrollPercentage(float scrollPercentage) {
		// The inverse of getScrollPercentage: 0.5 on a child 4000px tall scrolls to y = 2000.
		scrollTo(0, (int) (scrollPercentage * this.getChildAt(0).getHeight()));
	}

	/**
	 * Scans every draw item except headers and keeps the one whose center gives the smallest
	 * getSpacingSquare value to the point. The numItemsChecked == 0 test seeds the minimum with
	 * the first non-header item, and on a tie the earlier item wins. The result is null when there
	 * is no painter, no items, or only headers.
	 */
	public DrawItem getDrawItemClosestToThePointInternal(Point centerPoint, BasePainter p) {
		if (p == null) {
			return null;
		}
		int listSize = p.mDrawItems.size();
		DrawItem closestDrawItem = null;
		float distanceToTheClosestDrawItem = 0.0f;
		int numItemsChecked = 0;
		for (int i = 0; i < listSize; i++) {
			DrawItem item = p.mDrawItems.get(i);
			if (item instanceof HeaderDrawItem) {
				continue;
			}
			// The center is the midpoint of the bounds, e.g. left 10 and right 110 give 60.
			float itemXCenter = item.bounds.left + (item.bounds.right - item.bounds.left) / 2.0f;
			float itemYCenter = item.bounds.top + (item.bounds.bottom - item.bounds.top) / 2.0f;

			float distance = CommonFunctions.getSpacingSquare(centerPoint.x, centerPoint.y, itemXCenter, itemYCenter);
			if (numItemsChecked == 0 || distance < distanceToTheClosestDrawItem) {
				distanceToTheClosestDrawItem = distance;
				closestDrawItem = item;
			}
			numItemsChecked++;
		}

		if (closestDrawItem == null) {
			return null;
		}
		return closestDrawItem;
	}

	public ArrayList<?> getItems() {
		// Null here means "no items"; every item loop below checks for it before iterating.
		return null;
	}

	public int getNeededHeight() {
		if (mPainter == null) {
			return 0;
		}
		// Content height is the painter's height plus 3dp; it is 0 until a painter is set.
		return mPainter.getHeight() + (int) CommonFunctions.getPixelsFromDip(3);
	}

	public int getNumSelectedItems() {
		if (getItems() == null) {
			return 0;
		}
		int result = 0;
		int c = getItems().size();
		for (int i = 0; i < c; i++) {
			// Every element is cast to AdapterItem, so subclasses must return lists of
			// AdapterItem.
			AdapterItem r = (AdapterItem) getItems().get(i);
			if (r.isSelected) {
				result++;
			}
		}
		return result;
	}

	public AdapterItem getObjectClosestToThePoint(Point p) {
		return getObjectClosestToThePointInternal(p, mPainter);
	}

	/**
	 * Maps the nearest draw item back to its adapter item, returning null when no draw item is
	 * found.
	 */
	public AdapterItem getObjectClosestToThePointInternal(Point p, BasePainter painter) {
		DrawItem closestDrawItem = getDrawItemClosestToThePointInternal(p, painter);
		if (closestDrawItem == null) {
			return null;
		}
		return closestDrawItem.getAdapterItem();
	}

	public BasePainter getPainter() {
		return mPainter;
	}

	public float getScrollPercentage() {
		float childHeight = this.getChildAt(0).getHeight();
		// Scroll offset as a fraction of the content child's height, e.g. scrollY 1000 on a 4000px
		// child gives 0.25.
		return this.getScrollY() / childHeight;
	}

	public ArrayList<?> getSelectedItems() {
		// Always returns a new list, which is empty when there are no items.
		ArrayList<AdapterItem> result = new ArrayList<>();
		if (getItems() == null) {
			return result;
		}
		int c = getItems().size();
		for (int i = 0; i < c; i++) {
			AdapterItem r = (AdapterItem) getItems().get(i);
			if (r.isSelected) {
				result.add(r);
			}
		}

		return result;
	}

	public void init(Context context) {
		mThreeFingerSwipeDownGestureTriggerDistance = (int)CommonFunctions.getPixelsFromDip(20);
	}

	public void notifyChanges() {
		// The work is deferred until the view has a width, because recreateDrawItems lays items
		// out with getWidth. The order matters: draw items are built from the sorted list, setSize
		// reads its height from the rebuilt painter, and the data-set runnables come last so they
		// see the new layout.
		executeNowOrLater(new Runnable() {
			@Override
			public void run() {
				if (mPainter == null) {
					return;
				}
				sortItems();
				recreateDrawItems();
				setSize();
				invalidate();
				executeRunnablesOnDataSet();
			}
		});
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (mPainter == null) {
			return;
		}
		// The reordering flag is set on the painter only for this draw call and then reset. The
		// visible band passed to the painter runs from scrollY down to scrollY + height +
		// getDrawingOffset().
		mPainter.mIsCustomReordering = mActivity.isCustomReordering();
		mPainter.draw(canvas, getScrollY(), getScrollY() + this.getHeight() + getDrawingOffset());
		mPainter.mIsCustomReordering = false;

		super.drawDragHandler(canvas);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Releases the runnables that executeNowOrLater deferred while the width was zero.
		executeRunnablesOnSizeChanged();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Lifting the last finger ends any gesture, and a pinch also drops its anchor item.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (mGestureType == GestureType.PINCHING) {
				mObjectBehindFingerWhenPinchingColumns = null;
			}
			mGestureType = GestureType.NONE;
		} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {

			if (mGestureType == GestureType.PINCHING) {
				double currentDistance = CommonFunctions.getTwoFingerSpacing(event);
				// A negative spacing is treated as "not available": the event is consumed without
				// reaching super.
				if (currentDistance < 0) {
					return true;
				}
				// Columns change only after the spacing has moved more than 80dp from
				// mStartDistance, in either direction. Each step then rebases mStartDistance, so
				// one long pinch can produce several steps.
				if (Math.abs(currentDistance - mStartDistance) > CommonFunctions.getPixelsFromDip(80)) {

					// Get the point between the two fingers, in content coordinates:

					Point centerPoint = CommonFunctions.getMiddlePoint(event);
					if (centerPoint == null) {
						return true;
					}
					// Only y is shifted by the scroll offset, because the list scrolls only
					// vertically.
					centerPoint.y = centerPoint.y + getScrollY();
					// The anchor is taken only on the first step, so it stays the same item for
					// the whole pinch.
					if (mObjectBehindFingerWhenPinchingColumns == null) {
						mObjectBehindFingerWhenPinchingColumns = getObjectClosestToThePoint(centerPoint);
					}

					updateNumberOfColumns(mStartDistance, currentDistance);
					notifyChanges();
					invalidate();
					mStartDistance = currentDistance;
				}
			} else if (mGestureType == GestureType.FINISHED) {
				// After the three-finger broadcast has fired, moves are consumed until ACTION_UP
				// resets the state.
				return true;
			}  else if (mGestureType == GestureType.THREE_FINGER_SWIPE_DOWN) {
				// Only downward travel counts, and the gesture becomes FINISHED so the broadcast
				// is sent once per swipe.
				if (event.getY() > mStartPosition.y) {
					if (Math.abs(event.getY() - mStartPosition.y) > mThreeFingerSwipeDownGestureTriggerDistance) {
						Intent intent = new Intent("com.dordavio.quicksimplegallery.threeFingersSwipeDown");
						LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(intent);
						mGestureType = GestureType.FINISHED;
					}
				}
			}
		} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
			// Starting a pinch turns off swipe-to-refresh so the pinch is not read as a pull; this
			// method does not turn it back on.
			if (event.getPointerCount() == 2) {
				mGestureType = GestureType.PINCHING;
				mStartDistance = CommonFunctions.getTwoFingerSpacing(event);
				if (mActivity.getSwipeRefreshLayout() != null) {
					mActivity.getSwipeRefreshLayout().setEnabled(false);
					mActivity.getSwipeRefreshLayout().setRefreshing(false);
				}
			} else if (event.getPointerCount() == 3) {
				mStartPosition.set((int)event.getX(), (int)event.getY());
				mGestureType = GestureType.THREE_FINGER_SWIPE_DOWN;
			}
		}

		// All paths except the early returns also pass the event to super.
		return super.onTouchEvent(event);
	}

	void recreateDrawItems() {
		mPainter.recreateDrawItems(getItems(), this.getWidth(), getContext());
	}

	public void selectOrDeselectAllItems(boolean select) {
		if (getItems() == null) {
			return;
		}
		int c = getItems().size();
		for (int i = 0; i < c; i++) {
			AdapterItem r = (AdapterItem) getItems().get(i);
			// Select-all skips recycle-bin folders, but deselect-all clears them as well.
			if (select && r instanceof FolderAdapterItem && ((FolderAdapterItem) r).mIsRecycleBin) {
				continue;
			}
			r.isSelected = select;
		}
	}

	public void setPainter(BasePainter p) {
		mPainter = p;
	}

	public void setSize() {
		// The first child must be a MyViewForGrid; its height and layout params both become the
		// needed height.
		MyViewForGrid v = (MyViewForGrid) getChildAt(0);
		v.setHeight(getNeededHeight());

		v.setLayoutParams(new FrameLayout.LayoutParams(getMeasuredWidth(), getNeededHeight()));
		if (mScrollToOnNextUpdate != -1) {
			// A one-shot global-layout listener applies the pending scroll after the new height
			// has been laid out, and then sets it back to -1.
			v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					scrollTo(0, mScrollToOnNextUpdate);
					mScrollToOnNextUpdate = -1;
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}

		this.requestLayout();
	}

	/**
	 * Hook called by notifyChanges before the draw items are rebuilt; empty here.
	 */
	public void sortItems() {
	}

	/**
	 * Hook called for each pinch step with the old and new spacing; empty here.
	 */
	public void updateNumberOfColumns(double startDistance, double currentDistance) {
	}

	/**
	 * FINISHED swallows moves until ACTION_UP, which brings the state back to NONE.
	 */
	public enum GestureType {NONE, PINCHING, THREE_FINGER_SWIPE_DOWN, FINISHED}
}

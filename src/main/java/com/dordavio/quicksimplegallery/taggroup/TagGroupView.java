/*
 * Lays out and paints a list of TagGroupItem chips, either flowing left to right with wrapping or
 * in a fixed number of equal-width columns. getRecalculatedHeight does the layout: it writes each
 * item's boxBounds, isMultiLine and additionalVerticalOffset and returns the total height, so it
 * must run, through onMeasure or resetHeight, before onDraw paints from those stored boxes.
 * onTouchEvent records where a touch ends, and the click listener set up in init hit-tests that
 * point against the boxes to report the tapped tag. setTags stamps the view's colors onto each
 * item, then triggers relayout and redraw.
 */
package com.dordavio.quicksimplegallery.taggroup;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;

import java.util.ArrayList;

public class TagGroupView extends View {
	/**
	 * onDraw uses gtCurrentTags and gtAllTags to decide which chips get a dashed border.
	 */
	public enum GroupType {gtNone, gtCurrentTags, gtGroup, gtAllTags};
	public GroupType mGroupType = GroupType.gtNone;
	public interface OnTagClickListener {
		void onClick(TagGroupItem assignedTag);
	}

	/**
	 * Each column constant is its column count plus one, and layout takes mViewType - 1 as the
	 * count; for example, VIEW_TYPE_COLUMN_3 = 4 gives 3 columns.
	 */
	public static final int VIEW_TYPE_FLOW = 1;
	public static final int VIEW_TYPE_COLUMN_1 = 2;
	public static final int VIEW_TYPE_COLUMN_2 = 3;
	public static final int VIEW_TYPE_COLUMN_3 = 4;
	public static final int VIEW_TYPE_COLUMN_4 = 5;

	int mTextColor;
	int mBackground;
	/**
	 * Shared by reference with the caller through setTags and getTags; layout writes geometry
	 * straight into these items.
	 */
	public ArrayList<TagGroupItem> mListOfTags = new ArrayList<TagGroupItem>();
	Paint mPaint;
	Rect mTextPadding = new Rect();
	Rect mPadding = new Rect();
	int mItemHorizontalSpacing;
	int mItemVerticalSpacing;
	Paint.FontMetrics mFontMetrics;
	/**
	 * Set on ACTION_UP and read by the click listener to find the tapped chip.
	 */
	PointF mLastTouchPos = new PointF();
	OnTagClickListener mOnTagClickListener = null;
	/**
	 * View-level colors; setTags copies them into each item, and drawing reads the item's copies.
	 */
	int normalTextColor = Color.BLACK;
	int normalBackgroundColor = Color.WHITE;
	int mixedTextColor = Color.BLACK;
	int mixedBackgroundColor = 0xFFFF0000;
	int checkedTextColor = Color.WHITE;
	int checkedBackgroundColor = 0xFF0000FF;
	int mViewType = VIEW_TYPE_FLOW;
	int borderColor;
	int textSize;

	public TagGroupView(Context context) {
		super(context);
		// Set before init, because init applies textSize to the paint and captures the font
		// metrics from it.
		textSize = (int) CommonFunctions.getPixelsFromDip(13);
		init();
	}


	public TagGroupView(Context context, AttributeSet attrs) {
		// The three-argument constructor also calls init, so init runs a second time here and
		// replaces the Paint and click listener.
		this(context, attrs, R.attr.tagGroupStyle);
		init();
	}

	public TagGroupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Reads colors and text size by index from the TagGroup styleable, using the defaults
		// shown when an attribute is absent; the finally block recycles the array even if a read
		// throws.
		TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.TagGroup, defStyle, R.style.TagGroup);
		try {
			borderColor = a.getColor(3, 0xFFAAAAAA);
			normalTextColor = a.getColor(6, Color.BLACK);
			normalBackgroundColor = a.getColor(0, 0xFFFFFFFF);
			checkedTextColor = a.getColor(7, 0xFFFFFFFF);
			checkedBackgroundColor = a.getColor(1, 0xFF468DC6);
			mixedTextColor = a.getColor(8, Color.BLACK);
			mixedBackgroundColor = a.getColor(2, 0xFFF5BA74);
			textSize = (int) a.getDimension(9, CommonFunctions.getPixelsFromDip(13));
		} finally {
			a.recycle();
		}
		init();
	}

	/**
	 * Returns 0 without touching any item when there are no tags or the width is 0.
	 */
	public float getRecalculatedHeight(int pRowWidth) {
		if (mListOfTags.size() == 0)
			return 0;

		if (pRowWidth == 0)
			return 0;

		mPaint.setTextSize(textSize);
		// Height of a single-line chip: the font's full top-to-bottom extent plus the vertical
		// text padding.
		float lTextHeight = mFontMetrics.bottom - mFontMetrics.top + mTextPadding.top + mTextPadding.bottom;
		float lNextY = mPadding.top;
		float lNextX = mPadding.left;
		// Distance from the current row's top to the next row's top (row height plus vertical
		// spacing), added to lNextY when a new row starts.
		float lNextRowItemHeightOffset = 0;
		float lMaxRowItemHeight = 0;
		int lNumPassedColumns = 0;
		int lNumTotal = mViewType - 1;
		ArrayList<TagGroupItem> lRowItems = new ArrayList<TagGroupItem>();

		int lTagSize = mListOfTags.size();
		for (int i=0; i<lTagSize; ++i) {
			TagGroupItem lTagGroupItem = mListOfTags.get(i);
			lTagGroupItem.isMultiLine = false;
			TextPaint lTextPaint;

			float lTextWidth = mPaint.measureText(lTagGroupItem.text);
			if (mViewType == VIEW_TYPE_FLOW)
			{
				// Flow mode adds the horizontal spacing only when the chip is not the first in its
				// row.
				float lItemWidth = mTextPadding.left + lTextWidth + mTextPadding.right + ((lNumPassedColumns > 0) ? mItemHorizontalSpacing : 0);
				float lRowMaxWidth = pRowWidth - mPadding.right;
				lNextX += lItemWidth;

				// The chip overruns the right edge, so it starts a new row.
				if (lRowMaxWidth < lNextX) {
					// Only a chip too wide even for an empty row is wrapped; for example, with
					// pRowWidth 300, 1px view padding and 7px text padding, text wider than 284px
					// wraps at lWrapWidth 300 - 16 = 284.
					if (pRowWidth < mTextPadding.left + lTextWidth + mTextPadding.right + mPadding.left + mPadding.right) {
						lTextPaint = new TextPaint(mPaint);
						int lWrapWidth = pRowWidth - ((mTextPadding.left + mTextPadding.right) + (mPadding.left + mPadding.right));
						StaticLayout l = new StaticLayout(lTagGroupItem.text, lTextPaint, lWrapWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
						int lMultiLineHeight = l.getHeight() + mTextPadding.top + mTextPadding.bottom;
						lNextX = mPadding.right;
						lNextY += lNextRowItemHeightOffset;
						lNextRowItemHeightOffset = mItemVerticalSpacing + lMultiLineHeight;
						lTagGroupItem.boxBounds.set(mPadding.left, lNextY,
													mPadding.left+lWrapWidth+mTextPadding.left+mTextPadding.right, lNextY + lMultiLineHeight);
						lTagGroupItem.isMultiLine = true;
						// With the count at 0, the next chip that fits advances lNextY, so a
						// wrapped chip always sits alone on its row.
						lNumPassedColumns = 0;
					}
					else {
						lNextX = mPadding.left + lTextWidth + mTextPadding.left + mTextPadding.right;
						lNextY += lNextRowItemHeightOffset;
						lNextRowItemHeightOffset = mItemVerticalSpacing + lTextHeight;
						lTagGroupItem.boxBounds.set(mPadding.left, lNextY,
													mPadding.left+lTextWidth+mTextPadding.left+mTextPadding.right, lNextY + lTextHeight);
						// Count 1 makes the next chip on this row include the horizontal spacing.
						lNumPassedColumns = 1;
					}
				} else {
					// Only a row's first chip moves down; for the very first tag the offset is
					// still 0, so the first row stays at mPadding.top.
					if (lNumPassedColumns == 0) {
						lNextY += lNextRowItemHeightOffset;
					}
					lNumPassedColumns++;
					// The box is placed so that it ends at the advanced lNextX.
					lTagGroupItem.boxBounds.set(lNextX - lTextWidth - mTextPadding.left - mTextPadding.right, lNextY,
												lNextX, lNextY + lTextHeight);
					lNextRowItemHeightOffset = mItemVerticalSpacing + lTextHeight;
				}
			}
			else {
				// Queued so the whole row can be given equal heights once it is full.
				lRowItems.add(lTagGroupItem);
				float lItemWidth = mTextPadding.left + lTextWidth + mTextPadding.right;
				lTextPaint = new TextPaint(mPaint);
				// Inner width minus the gaps between columns, split evenly with integer division;
				// for example, width 300, 1px padding, 8px spacing and 3 columns give (300 - 2 -
				// 16) / 3 = 94.
				int lItemsWidth = pRowWidth - mPadding.left - (mPadding.right) - (mItemHorizontalSpacing * (lNumTotal-1));
				int lEachColumnWidth = lItemsWidth / lNumTotal;

				if (lNumPassedColumns == 0) {
					lNextY += lNextRowItemHeightOffset;
					// Reset so this row's offset can be built up as the maximum over its items.
					lNextRowItemHeightOffset = 0;
				}

				// Text wider than the column is wrapped at the column width minus text padding,
				// and the row offset grows to fit the tallest wrapped item.
				if (lEachColumnWidth < lItemWidth) {
					StaticLayout lStaticLayout = new StaticLayout(lTagGroupItem.text, lTextPaint, lEachColumnWidth-(mTextPadding.left+mTextPadding.right),
							Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
					float lMultiLineHeight = lStaticLayout.getHeight() + mTextPadding.top + mTextPadding.bottom;
					float lComingOffset = lMultiLineHeight + mItemVerticalSpacing;
					if (lComingOffset > lNextRowItemHeightOffset) lNextRowItemHeightOffset = lComingOffset;

					lTagGroupItem.isMultiLine = true;
					lTagGroupItem.boxBounds.set(lNextX , lNextY,
							lNextX + lEachColumnWidth, lNextY + lMultiLineHeight);
				}
				else {
					if (lNumPassedColumns == 0)
						lNextY += lNextRowItemHeightOffset;

					lTagGroupItem.boxBounds.set(lNextX	, lNextY,
							lNextX + lEachColumnWidth, lNextY + lTextHeight);
					float lComingOffset = lTextHeight + mItemVerticalSpacing;
					if (lComingOffset > lNextRowItemHeightOffset) lNextRowItemHeightOffset = lComingOffset;
					lTagGroupItem.isMultiLine = false;

				}
				// Tracks the tallest box in the current row, used when the row is finished.
				if (lMaxRowItemHeight < lTagGroupItem.boxBounds.height())
					lMaxRowItemHeight = lTagGroupItem.boxBounds.height();

				lNextX += (lEachColumnWidth + mItemHorizontalSpacing);
				lNumPassedColumns++;
				// When the row is full, every box is stretched to the row's height, and half the
				// gap is stored as additionalVerticalOffset; for example, in a 60px row a 30px
				// item gets 15, which onDraw subtracts from the text baseline to center it.
				if (lNumPassedColumns == lNumTotal) {
					lNextX = mPadding.left;
					// center every item of the finished row vertically within the tallest one
					for (TagGroupItem each : lRowItems) {
						each.additionalVerticalOffset = (lMaxRowItemHeight - each.boxBounds.height()) / 2;
						each.boxBounds.bottom = each.boxBounds.top + lMaxRowItemHeight;
					}
					lRowItems.clear();
					lNumPassedColumns = 0;
					lMaxRowItemHeight = 0;
				}


			}
		}
		// Top of the last row, plus its height and spacing, plus the bottom padding.
		return lNextY + lNextRowItemHeightOffset + mPadding.bottom;
	}


	/**
	 * Linear search by id; returns null if no tag has that id.
	 */
	public TagGroupItem getTagById(int id) {
		int lSize = mListOfTags.size();
		for (int i = 0; i < lSize; ++i) {
			TagGroupItem lTagView = mListOfTags.get(i);
			if (lTagView.id == id)
				return lTagView;
		}
		return null;
	}

	public ArrayList<TagGroupItem> getTags() {
		// Returns the live list, so changes to it affect what this view lays out and draws.
		return mListOfTags;
	}

	public void init() {
		setClickable(true);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		// Spacing of 8dp between chips, 7dp of text padding on every side and 1dp of view padding;
		// the font metrics are taken once here at the current textSize.
		mItemHorizontalSpacing = (int) CommonFunctions.getPixelsFromDip(8);
		mItemVerticalSpacing = (int) CommonFunctions.getPixelsFromDip(8);
		int padding = (int) CommonFunctions.getPixelsFromDip(1);
		int paddingleftright = (int) CommonFunctions.getPixelsFromDip(7);
		mTextPadding.set(paddingleftright, paddingleftright, paddingleftright, paddingleftright);
		mPadding.set(padding, padding, padding, padding);
		mPaint.setTextSize(textSize);
		mFontMetrics = mPaint.getFontMetrics();

		// Only the strict interior of a box counts as a hit, the first match in list order wins,
		// and the listener is optional.
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int lSize = mListOfTags.size();
				for (int i=0;i<lSize;++i) {
					TagGroupItem lTagView = mListOfTags.get(i);
					if ((mLastTouchPos.x > lTagView.boxBounds.left) && (mLastTouchPos.x < lTagView.boxBounds.right) &&
						(mLastTouchPos.y > lTagView.boxBounds.top) && (mLastTouchPos.y < lTagView.boxBounds.bottom)
							) {
						if (mOnTagClickListener != null)
							mOnTagClickListener.onClick(lTagView);
						break;
					}
				}
			}
		});
	}

	@Override
	public void onDraw(Canvas canvas) {
		int lTagSize = mListOfTags.size();
		for (int i=0; i<lTagSize; ++i) {
			TagGroupItem lTagGroupItem = mListOfTags.get(i);
			mPaint.setStyle(Paint.Style.FILL);
			setBackgroundColorByTag(lTagGroupItem);
			// Each chip is drawn in order: rounded fill, then optional border, then text.
			canvas.drawRoundRect(lTagGroupItem.boxBounds, 3, 3, mPaint);

			mPaint.setColor(borderColor);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(CommonFunctions.getPixelsFromDip(1));
			boolean lShouldDrawDash = false;
			// Dashed border for tags not originally tagged in a current-tags group, or for new
			// tags in an all-tags group; a dashed border is drawn whatever the tag's state.
			if (!lTagGroupItem.isTaggedOriginally && mGroupType == GroupType.gtCurrentTags)
				lShouldDrawDash = true;
			else if (lTagGroupItem.isNewTag && mGroupType == GroupType.gtAllTags)
				lShouldDrawDash = true;

			if (lTagGroupItem.tagState == TagGroupItem.TagState.tsNormal || lShouldDrawDash) {
				if (lShouldDrawDash) mPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
				canvas.drawRoundRect(lTagGroupItem.boxBounds, 3, 3, mPaint);
			}
			// Clears the dash so the next chip's border starts solid.
			mPaint.setPathEffect(null);

			mPaint.setStyle(Paint.Style.FILL);
			setTextColorByTag(lTagGroupItem);
			// Single-line baseline: box bottom minus the font's descent and the bottom padding,
			// raised by additionalVerticalOffset so the text is centered in a stretched row.
			if (!lTagGroupItem.isMultiLine)
				canvas.drawText(lTagGroupItem.text, lTagGroupItem.boxBounds.left + mTextPadding.left,
					lTagGroupItem.boxBounds.bottom - mFontMetrics.bottom - mTextPadding.bottom - lTagGroupItem.additionalVerticalOffset, mPaint);
			else {
				// Translates to the inner top-left and rebuilds the layout at box width minus
				// horizontal padding, which matches the wrap width chosen during layout in both
				// modes; save and restore undo the translation.
				canvas.save();
				canvas.translate(lTagGroupItem.boxBounds.left + mTextPadding.left, lTagGroupItem.boxBounds.top + mTextPadding.top);
				TextPaint lTextPaint = new TextPaint(mPaint);
				StaticLayout lStaticLayout;
				if (mViewType == VIEW_TYPE_FLOW)
					lStaticLayout = new StaticLayout(lTagGroupItem.text, lTextPaint, (int)lTagGroupItem.boxBounds.width()-(mTextPadding.left+mTextPadding.right),
						Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
				else
					lStaticLayout = new StaticLayout(lTagGroupItem.text, lTextPaint, (int)lTagGroupItem.boxBounds.width()-(mTextPadding.left+mTextPadding.right),
						Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

				lStaticLayout.draw(canvas);
				canvas.restore();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height comes from the layout pass at the spec's width, so measuring also lays out
		// every chip.
		setMeasuredDimension(widthMeasureSpec, (int)getRecalculatedHeight(MeasureSpec.getSize(widthMeasureSpec)));
	}

	@Override
	public void onSizeChanged(int width, int height, int oldw, int oldh) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Recorded before super handles the event, which is when the click fires, so the click
			// listener sees this position.
			mLastTouchPos.set(event.getX(), event.getY());
		}
		return super.onTouchEvent(event);
	}

	public void resetHeight()
	{
		// Runs only once the view has a width; it pins the layout params to the computed height
		// and current width, and setLayoutParams requests a new layout.
		if (getWidth() > 0) {
			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			layoutParams.height = (int) getRecalculatedHeight(getWidth());
			layoutParams.width = getWidth();
			setLayoutParams(layoutParams);
		}
	}

	protected void setBackgroundColorByTag(TagGroupItem pTagGroupItem) {
		// Chooses the fill color from the item's own copy of the color for its state.
		switch (pTagGroupItem.tagState) {
		case tsMixed:
			mPaint.setColor(pTagGroupItem.mixedBackgroundColor);
			break;
		case tsChecked:
			mPaint.setColor(pTagGroupItem.checkedBackgroundColor);
			break;
		case tsNormal:
			mPaint.setColor(pTagGroupItem.normalBackgroundColor);
			break;
		}
	}

	/**
	 * Color setters change only the view defaults; items pick them up at the next setTags, and
	 * nothing is redrawn here.
	 */
	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	public void setCheckedBackgroundColor(int checkedBackgroundColor) {
		this.checkedBackgroundColor = checkedBackgroundColor;
	}

	public void setCheckedTextColor(int checkedTextColor) {
		this.checkedTextColor = checkedTextColor;
	}

	public void setMixedBackgroundColor(int mixedBackgroundColor) {
		this.mixedBackgroundColor = mixedBackgroundColor;
	}

	public void setMixedTextColor(int mixedTextColor) {
		this.mixedTextColor = mixedTextColor;
	}

	public void setNormalBackgroundColor(int normalBackgroundColor) {
		this.normalBackgroundColor = normalBackgroundColor;
	}

	public void setNormalTextColor(int normalTextColor) {
		this.normalTextColor = normalTextColor;
	}

	public void setOnTagClickListener(OnTagClickListener p_onTagClickListener) {
		mOnTagClickListener = p_onTagClickListener;
	}

	/**
	 * Keeps the caller's list by reference and overwrites each item's colors with the view's
	 * current ones before relayout and redraw.
	 */
	public void setTags(ArrayList<TagGroupItem> tagViews) {
		mListOfTags = tagViews;
		for (TagGroupItem each : tagViews) {
			each.normalTextColor = normalTextColor;
			each.normalBackgroundColor = normalBackgroundColor;
			each.checkedTextColor = checkedTextColor;
			each.checkedBackgroundColor = checkedBackgroundColor;
			each.mixedTextColor = mixedTextColor;
			each.mixedBackgroundColor = mixedBackgroundColor;
		}
		resetHeight();
		invalidate();
	}

	protected void setTextColorByTag(TagGroupItem pTagGroupItem) {
		switch (pTagGroupItem.tagState) {
		case tsMixed:
			mPaint.setColor(pTagGroupItem.mixedTextColor);
			break;
		case tsChecked:
			mPaint.setColor(pTagGroupItem.checkedTextColor);
			break;
		case tsNormal:
			mPaint.setColor(pTagGroupItem.normalTextColor);
			break;
		}
	}


	/**
	 * Does not relayout; call it before setTags or resetHeight so the new mode takes effect.
	 */
	public void setViewType(int pViewType) {
		mViewType = pViewType;
	}
}

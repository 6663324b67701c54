/*
 * Shows a dialog where the user picks a sort mode with its direction, a view style, two option
 * checkboxes and a date grouping, and reports the choices to a listener when OK is pressed. The
 * host passes the available sorts, view styles and initial values through the setters, and
 * onCreateDialog reads them to build the layout. The two grids size their columns from the
 * dialog's measured width, so their adapters are built in a one-time global-layout callback that
 * runs after the spinner is set up. The OK handler reads the selected item of each adapter, the
 * checkboxes and the spinner, and passes them to the listener.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.adapters.ViewPropertiesItemAdapter;
import com.dordavio.quicksimplegallery.adapters.ViewPropertiesItemAdapter.SortChangedListener;
import com.dordavio.quicksimplegallery.adapters.ViewPropertiesItemAdapter.ViewPropertiesItem;
import com.dordavio.quicksimplegallery.adapters.ViewPropertiesItemAdapter.ViewPropertiesItem.ViewPropertiesType;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.interfaces.ViewPropertiesDialogListener;

import java.util.ArrayList;

public class ViewPropertiesDialogFragment extends DialogFragment {

	/**
	 * Spinner entry that pairs a grouping code with its label. toString returns the label because
	 * ArrayAdapter displays each item's toString, and value is the code that OK reports.
	 */
	public class SpinnerValue {
		String text;
		int value;
		public SpinnerValue(String _text, int _value) {
			text = _text;
			value = _value;
		}
		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Sort ids to offer, in display order. setupRecyclerViews turns ids 1 to 7 into items and
	 * skips any other id, and it iterates this list, so it has to be set before the first layout
	 * pass.
	 */
	private ArrayList<Integer> mListOfAvailableSorts;
	/**
	 * View-style ids to offer, in display order, handled the same way as the sort list: ids 1 to 7
	 * become items and other ids are skipped.
	 */
	private ArrayList<Integer> mListOfAvailableViewStyles;
	/**
	 * When false, onCreateDialog hides the options frame that holds the checkboxes.
	 */
	private boolean mShowOptions = true;
	private int mInitialSortOrder;
	private boolean mInitialIsAscending;
	private int mInitialViewType;
	private boolean mInitialOnlyThisFolder = true;
	private boolean mInitialShowGroups = false;
	/**
	 * Grouping code matched against the spinner entries 1 to 5. Any other value, including the
	 * default 0, leaves the last entry selected.
	 */
	private int mInitialGrouping;
	/**
	 * Both adapters are created only in setupRecyclerViews after the first layout pass, and the
	 * selection getters read their items.
	 */
	private ViewPropertiesItemAdapter mSortAdapter;
	private ViewPropertiesItemAdapter mViewStyleAdapter;
	private ViewPropertiesDialogListener mViewPropertiesDialogListener;
	private CheckBox mOnlyThisFolderCheckbox;
	private CheckBox mShowGroupsCheckbox;
	/**
	 * Visible only while sort 4 or 6 is selected. It is assigned in onCreateDialog before
	 * setupSpinner runs, because setupSpinner sets its visibility.
	 */
	Spinner mDateHeaderTypesSpinner;

	/**
	 * Returns the direction stored on the first selected sort item, or false when no item is
	 * selected.
	 */
	private boolean getSelectedIsAscending() {
		for(ViewPropertiesItem item : mSortAdapter.mItems) {
			if (item.isSelected) {
				return item.isAscending;
			}
		}
		return false;
	}

	/**
	 * Returns the id of the first selected sort item, or 0 when none is selected.
	 */
	private int getSelectedSortType() {
		for(ViewPropertiesItem item : mSortAdapter.mItems) {
			if (item.isSelected) {
				return item.id;
			}
		}
		return 0;
	}

	/**
	 * Returns the id of the first selected view-style item, or 0 when none is selected.
	 */
	private int getSelectedViewStyle() {
		for(ViewPropertiesItem item : mViewStyleAdapter.mItems) {
			if (item.isSelected) {
				return item.id;
			}
		}
		return 0;
	}

	public static ViewPropertiesDialogFragment newInstance() {
		return new ViewPropertiesDialogFragment();
	}

	/**
	 * Fills the grouping spinner with five labelled codes and preselects the entry whose code
	 * equals mInitialGrouping.
	 */
	private void setupSpinner(View layout) {
		Spinner spinner = layout.findViewById(R.id.dateHeaderTypesSpinner);
		ArrayList<SpinnerValue> spinnerArray = new ArrayList<>();
		spinnerArray.add(new SpinnerValue(CommonFunctions.getString(R.string.viewProperties_groupByDay),1));
		spinnerArray.add(new SpinnerValue(CommonFunctions.getString(R.string.viewProperties_groupByWeek),2));
		spinnerArray.add(new SpinnerValue(CommonFunctions.getString(R.string.viewProperties_groupByMonth),3));
		spinnerArray.add(new SpinnerValue(CommonFunctions.getString(R.string.viewProperties_groupByYear),4));
		spinnerArray.add(new SpinnerValue(CommonFunctions.getString(R.string.viewProperties_groupMixed),5));
		// The counter is incremented before the test, so it stops at the matching entry's
		// position: grouping 3 gives index 2. With no match the loop runs out and leaves 4, which
		// selects the last entry.
		int selectedIndex = -1;
		for (SpinnerValue sv : spinnerArray) {
			selectedIndex++;
			if (sv.value == mInitialGrouping)
				break;

		}

		ArrayAdapter<SpinnerValue> adapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, spinnerArray);

		adapter.setDropDownViewResource
				(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(selectedIndex);
		// grouping only applies to the date based sorts (4 and 6)
		mDateHeaderTypesSpinner.setVisibility((mInitialSortOrder == 4) || (mInitialSortOrder == 6) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so the values given through the
		// setters are still there when the dialog is recreated.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated without a parent because the AlertDialog supplies the container through
		// setView.
		View layout = inflater.inflate(R.layout.view_properties_dialog, null);

		mOnlyThisFolderCheckbox = layout.findViewById(R.id.onlyThisFolderCheckbox);
		mShowGroupsCheckbox = layout.findViewById(R.id.showGroupsCheckbox);
		mDateHeaderTypesSpinner = layout.findViewById(R.id.dateHeaderTypesSpinner);
		mOnlyThisFolderCheckbox.setChecked(mInitialOnlyThisFolder);
		mShowGroupsCheckbox.setChecked(mInitialShowGroups);
		if (!mShowOptions)
			((LinearLayout) layout.findViewById(R.id.optionsFrameLayout)).setVisibility(View.GONE);

		// The column count depends on the dialog's width, which is known only after measurement,
		// so the grids are filled in the first global layout callback.
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener first makes the setup run once. Without it, every later
				// layout pass would build new adapters and discard the user's current selection.
				layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int viewWidth = layout.getMeasuredWidth();
				setupRecyclerViews(layout, viewWidth);
			}
		});
		// Must come after mDateHeaderTypesSpinner is assigned above, because setupSpinner sets
		// that field's visibility.
		setupSpinner(layout);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
			.setCancelable(false)
			.setView(layout);
		dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (mViewPropertiesDialogListener != null) {
					// The grouping value is reported even while the spinner is hidden because a
					// non-date sort is chosen.
					SpinnerValue selectedSpinnerValue = (SpinnerValue) mDateHeaderTypesSpinner.getSelectedItem();
					mViewPropertiesDialogListener.onOKClicked(getSelectedSortType(), getSelectedIsAscending(), getSelectedViewStyle(), mOnlyThisFolderCheckbox.isChecked(), mShowGroupsCheckbox.isChecked(), selectedSpinnerValue.value);
				}
			}
		});

		return dialogBuilder.create();
	}

	// to enable reattaching properly
	@Override
	public void onDestroyView() {
		// Clearing the dismiss message stops the retained dialog from reporting a dismissal when
		// only its view is torn down, for example on rotation.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	/**
	 * These setters only store values. They take effect the next time onCreateDialog and
	 * setupRecyclerViews run, so call them before the dialog is shown.
	 */
	public void setInitialGrouping(int initialGrouping) {
		mInitialGrouping = initialGrouping;
	}

	public void setInitialIsAscending(boolean initialIsAscending) {
		mInitialIsAscending = initialIsAscending;
	}

	public void setInitialOnlyThisFolder(boolean initialOnlyThisFolder) {
		mInitialOnlyThisFolder = initialOnlyThisFolder;
	}

	public void setInitialShowGroups(boolean initialShowGroups) {
		mInitialShowGroups = initialShowGroups;
	}

	public void setInitialSortOrder(int initialSortOrder) {
		mInitialSortOrder = initialSortOrder;
	}

	public void setInitialViewType(int initialViewType) {
		mInitialViewType = initialViewType;
	}

	public void setListOfAvailableSorts(ArrayList<Integer> listOfAvailableSorts) {
		mListOfAvailableSorts = listOfAvailableSorts;
	}

	public void setListOfAvailableViewTypes(ArrayList<Integer> listOfAvailableViews) {
		mListOfAvailableViewStyles = listOfAvailableViews;
	}

	public void setShowOptions(boolean show) {
		mShowOptions = show;
	}

	public void setViewPropertiesDialogListener(ViewPropertiesDialogListener _viewPropertiesDialogListener) {
		mViewPropertiesDialogListener = _viewPropertiesDialogListener;
	}

	/**
	 * Builds one item per available id for the sort grid and for the view-style grid, marks the
	 * item whose id equals the initial value as selected, and gives both grids the same column
	 * count.
	 */
	void setupRecyclerViews(View layout, int viewWidth) {
		// The width is converted to dp, truncated, and divided by a 60 dp cell. For example, 330
		// dp gives 330 / 60 = 5.5, truncated to 5 columns.
		float dpScreenWidth = (int) CommonFunctions.getDipFromPixels(viewWidth);
		float thumbnailSize = 60;
		int columnCount = (int)(dpScreenWidth / thumbnailSize);
		ArrayList<ViewPropertiesItem> dsSorts = new ArrayList<>();
		for (Integer sortType : mListOfAvailableSorts) {
			switch (sortType){
				case 1:
					// Every sort item starts with the same initial direction, and
					// getSelectedIsAscending later reads it from whichever item is selected.
					ViewPropertiesItem smtSortByNameItem = new ViewPropertiesItem(1, CommonFunctions.getString(R.string.viewProperties_sortByName), R.raw.svg_sort_name, 1 == mInitialSortOrder, mInitialIsAscending, ViewPropertiesType.vptSortMode);
					dsSorts.add(smtSortByNameItem);
					break;
				case 2:
					ViewPropertiesItem smtSortByPathItem = new ViewPropertiesItem(2, CommonFunctions.getString(R.string.viewProperties_sortByFullPath), R.raw.svg_sort_path, 2 == mInitialSortOrder, mInitialIsAscending, ViewPropertiesType.vptSortMode);
					dsSorts.add(smtSortByPathItem);
					break;
				case 3:
					ViewPropertiesItem smtSortBySizeItem = new ViewPropertiesItem(3, CommonFunctions.getString(R.string.viewProperties_sortBySize), R.raw.svg_sort_by_size, 3 == mInitialSortOrder, mInitialIsAscending, ViewPropertiesType.vptSortMode);
					dsSorts.add(smtSortBySizeItem);
					break;
				case 4:
					ViewPropertiesItem smtSortByModifiedItem = new ViewPropertiesItem(4, CommonFunctions.getString(R.string.viewProperties_sortByModified), R.raw.svg_sort_modified, 4 == mInitialSortOrder, mInitialIsAscending, ViewPropertiesType.vptSortMode);
					dsSorts.add(smtSortByModifiedItem);
					break;
				case 5:
					ViewPropertiesItem smtSortByNumberItem = new ViewPropertiesItem(5, CommonFunctions.getString(R.string.viewProperties_sortByNumItems), R.raw.svg_sort_num_items, 5 == mInitialSortOrder, mInitialIsAscending, ViewPropertiesType.vptSortMode);
					dsSorts.add(smtSortByNumberItem);
					break;
				case 6:
					// The photo-taken sort reuses the modified-date icon.
					ViewPropertiesItem smtSortByPhotoTakenItem = new ViewPropertiesItem(6, CommonFunctions.getString(R.string.viewProperties_sortByPhotoTaken), R.raw.svg_sort_modified, 6 == mInitialSortOrder, mInitialIsAscending, ViewPropertiesType.vptSortMode);
					dsSorts.add(smtSortByPhotoTakenItem);
					break;
				case 7:
					ViewPropertiesItem smtCustomsortModeItem = new ViewPropertiesItem(7, CommonFunctions.getString(R.string.viewProperties_sortByCustom), R.raw.svg_custom_sort, 7 == mInitialSortOrder, mInitialIsAscending, ViewPropertiesType.vptSortMode);
					dsSorts.add(smtCustomsortModeItem);
					break;
			}
		}

		ArrayList<ViewPropertiesItem> dsViewTypes = new ArrayList<>();
		for(Integer viewStyle: mListOfAvailableViewStyles) {
			switch (viewStyle){
				case 1:
					// View-style items use the constructor without a direction argument.
					ViewPropertiesItem vtFolderLayoutBasicItem = new ViewPropertiesItem(1, CommonFunctions.getString(R.string.viewProperties_folderLayoutBasic), R.raw.svg_basic_folder_layout, 1 == mInitialViewType, ViewPropertiesType.vptViewMode);
					dsViewTypes.add(vtFolderLayoutBasicItem);
					break;
				case 2:
					ViewPropertiesItem vtFolderLayoutCenteredTextItem = new ViewPropertiesItem(2, CommonFunctions.getString(R.string.viewProperties_folderLayoutCenteredText), R.raw.svg_centered_text_folder_layout, 2 == mInitialViewType, ViewPropertiesType.vptViewMode);
					dsViewTypes.add(vtFolderLayoutCenteredTextItem);
					break;
				case 3:
					ViewPropertiesItem vtFolderLayoutCleanItem = new ViewPropertiesItem(3, CommonFunctions.getString(R.string.viewProperties_folderLayoutClean), R.raw.svg_clean_thumbnail_folder_layout, 3 == mInitialViewType, ViewPropertiesType.vptViewMode);
					dsViewTypes.add(vtFolderLayoutCleanItem);
					break;
				case 4:
					ViewPropertiesItem vtImagesLayoutGridItem = new ViewPropertiesItem(4, CommonFunctions.getString(R.string.viewProperties_imagesLayoutGrid), R.raw.svg_grid, 4 == mInitialViewType, ViewPropertiesType.vptViewMode);
					dsViewTypes.add(vtImagesLayoutGridItem);
					break;
				case 5:
					ViewPropertiesItem vtImagesLayoutListItem = new ViewPropertiesItem(5, CommonFunctions.getString(R.string.viewProperties_imagesLayoutList), R.raw.svg_list, 5 == mInitialViewType, ViewPropertiesType.vptViewMode);
					dsViewTypes.add(vtImagesLayoutListItem);
					break;
				case 6:
					ViewPropertiesItem vtListLayoutFolderItem = new ViewPropertiesItem(6, CommonFunctions.getString(R.string.viewProperties_folderLayoutList), R.raw.svg_list_folder_layout, 6 == mInitialViewType, ViewPropertiesType.vptViewMode);
					dsViewTypes.add(vtListLayoutFolderItem);
					break;
				case 7:
					ViewPropertiesItem vtImagesLayoutMosaicItem = new ViewPropertiesItem(7, CommonFunctions.getString(R.string.viewProperties_imagesLayoutMosaic), R.raw.svg_mosaic, 7 == mInitialViewType, ViewPropertiesType.vptViewMode);
					dsViewTypes.add(vtImagesLayoutMosaicItem);
					break;
			}
		}

		RecyclerView sortsRecyclerView = layout.findViewById(R.id.sortsRecyclerView);
		mSortAdapter = new ViewPropertiesItemAdapter(dsSorts, true, (AppCompatActivity)getActivity());
		sortsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));
		// Keeps the grouping spinner's visibility in step with the chosen sort, using the same
		// 4-or-6 rule as setupSpinner.
		mSortAdapter.setSortChangedListener(new SortChangedListener() {
			@Override
			public void onSortChanged(int sortMode) {
				mDateHeaderTypesSpinner.setVisibility((sortMode == 4) || (sortMode == 6) ? View.VISIBLE : View.GONE);
			}
		});
		sortsRecyclerView.setAdapter(mSortAdapter);
		
		RecyclerView viewTypeRecyclerView = layout.findViewById(R.id.viewTypeRecyclerView);
		mViewStyleAdapter = new ViewPropertiesItemAdapter(dsViewTypes, false, (AppCompatActivity)getActivity());
		viewTypeRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));
		viewTypeRecyclerView.setAdapter(mViewStyleAdapter);
	}
}

/*
 * Reads the info panel rows from InfoPanelManager into mItems, which the adapter and the drag
 * callback both change in place: a check box writes an item's isVisible, and a drag moves the item
 * inside the list. onPause writes the whole list back and then resets InfoPanelManager. Paid-only
 * rows are shown disabled with a premium label until the full version is bought.
 */
package com.dordavio.quicksimplegallery.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.FullVersionManager;
import com.dordavio.quicksimplegallery.infoPanel.InfoPanelItem;
import com.dordavio.quicksimplegallery.infoPanel.InfoPanelManager;

import java.util.ArrayList;

/**
 * Chooses which rows the info panel of the viewer shows, and in which order: a check box per row,
 * and a long press drags a row to another place. The choice is saved when the screen is left.
 */
public class CustomizeInfoPanelActivity extends BaseActivity {

	/**
	 * The order of this list is the order that gets saved, so the drag callback must keep it in
	 * step with the rows on screen.
	 */
	ArrayList<InfoPanelItem> mItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A toolbar over a list, as on the other apps screen.
		setContentView(R.layout.other_apps_activity);

		Toolbar toolbar = findViewById(R.id.toolbarAB);
		setSupportActionBar(toolbar);
		CommonFunctions.setToolbarBackground(toolbar, this);
		CommonFunctions.setStatusBarColor(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.imageViewer_infoPanelMenuItem);

		mItems = InfoPanelManager.getItemsFromJSON();

		RecyclerView recyclerView = findViewById(R.id.mainRecyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		ItemsAdapter adapter = new ItemsAdapter();
		recyclerView.setAdapter(adapter);

		// Drags go up or down only, and swipe directions are 0, so onSwiped is never called.
		new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
			@Override
			public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
				int fromPosition = from.getAdapterPosition();
				int toPosition = to.getAdapterPosition();
				// Remove then insert gives the moved item exactly the target index: moving 1 to 3
				// in A,B,C,D,E leaves A,C,D,E, then gives A,C,D,B,E.
				mItems.add(toPosition, mItems.remove(fromPosition));
				// Without this notification the rows would show the old order while the list
				// already holds the new one.
				adapter.notifyItemMoved(fromPosition, toPosition);
				return true;
			}

			@Override
			public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
			}
		}).attachToRecyclerView(recyclerView);
	}

	/**
	 * The viewer picks the new rows up from InfoPanelManager when its settings dialog closes.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Saves each time the screen is left or covered, not only on back. The save comes before
		// reset, so whatever InfoPanelManager reads next already holds the new choice.
		InfoPanelManager.saveInfoPanelSharedPreferences(this, mItems);
		InfoPanelManager.reset();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// The check box is the whole row, built in code with no layout file; 16 dp is turned
			// into pixels for the padding.
			CheckBox checkBox = new CheckBox(parent.getContext());
			int padding = (int) CommonFunctions.getPixelsFromDip(16);
			checkBox.setPadding(padding, padding, padding, padding);
			checkBox.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return new RecyclerView.ViewHolder(checkBox) {
			};
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			InfoPanelItem item = mItems.get(position);
			CheckBox checkBox = (CheckBox) holder.itemView;
			// A recycled holder still has the previous item's listener, and setChecked would fire
			// it, writing this row's state into that item. Clearing it first prevents that.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(item.isVisible);
			// Paid-only rows can be switched once premium is bought.
			boolean mayChange = !item.paidOnly || FullVersionManager.isPurchased();
			checkBox.setEnabled(mayChange);
			checkBox.setText(mayChange ? item.title : getString(R.string.customizeInfoPanel_premiumOnly, item.title));
			// The listener writes straight into the item, and nothing is stored until onPause
			// saves the list.
			checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> item.isVisible = isChecked);
		}

		@Override
		public int getItemCount() {
			return mItems.size();
		}
	}
}

/*
 * Shows a list of images and videos one per page in a ViewPager, with top and bottom toolbars, a
 * choice of background, a slideshow and actions on the shown item such as rotate, rename, copy,
 * move, delete and favourite. onCreate builds the ImageManager and TileReader, picks the list from
 * the intent or from retained state, and centres the pager on the requested item. Page changes
 * call ImageManager.centerOnIndex and tell fragments when they become or stop being centred. Menu
 * and toolbar items all go through onOptionsItemSelectedInternal; file actions check folder
 * permissions and may wait on a result launcher while pending paths sit in fields. A
 * LongTaskService broadcast or a launcher result then removes the item from
 * mImageManager.mImageItems, the list the adapter shows, and refresh rebuilds the pager from it.
 */
package com.dordavio.quicksimplegallery.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.bugsnag.android.Bugsnag;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.adapters.ImageViewerPagerAdapter;
import com.dordavio.quicksimplegallery.classes.AppVersionsManager;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.CustomMenuManager;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItemSorts;
import com.dordavio.quicksimplegallery.classes.ImageManager;
import com.dordavio.quicksimplegallery.classes.OrientationManager;
import com.dordavio.quicksimplegallery.classes.PreferencesManager;
import com.dordavio.quicksimplegallery.classes.ThemeManager;
import com.dordavio.quicksimplegallery.classes.TileReader;
import com.dordavio.quicksimplegallery.fragments.CustomizableDialogFragment;
import com.dordavio.quicksimplegallery.fragments.DetailsDialogFragment;
import com.dordavio.quicksimplegallery.fragments.ImageViewerFragment;
import com.dordavio.quicksimplegallery.fragments.InfoPanelSettingsDialogFragment;
import com.dordavio.quicksimplegallery.fragments.PinPatternDialogFragment;
import com.dordavio.quicksimplegallery.menu.CustomOrderMenu;
import com.dordavio.quicksimplegallery.metadata.MetadataManager;
import com.dordavio.quicksimplegallery.services.FolderScannerService;
import com.dordavio.quicksimplegallery.services.LongTaskService;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;
import com.dordavio.quicksimplegallery.transformers.AccordionTransformer;
import com.dordavio.quicksimplegallery.transformers.AlphaAndScalePageTransformer;
import com.dordavio.quicksimplegallery.transformers.CubeOutTransformer;
import com.dordavio.quicksimplegallery.transformers.DepthPageTransformer;
import com.dordavio.quicksimplegallery.transformers.FadePageTransformer;
import com.dordavio.quicksimplegallery.transformers.FanTransformer;
import com.dordavio.quicksimplegallery.transformers.FlipHorizontalTransformer;
import com.dordavio.quicksimplegallery.transformers.ForegroundToBackgroundTransformer;
import com.dordavio.quicksimplegallery.transformers.GateTransformer;
import com.dordavio.quicksimplegallery.transformers.MyParallaxPageTransformer;
import com.dordavio.quicksimplegallery.transformers.RotateDownPageTransformer;
import com.dordavio.quicksimplegallery.transformers.RotateUpTransformer;
import com.dordavio.quicksimplegallery.transformers.ScaleInOutTransformer;
import com.dordavio.quicksimplegallery.transformers.SimpleTransformer;
import com.dordavio.quicksimplegallery.transformers.StackTransformer;
import com.dordavio.quicksimplegallery.transformers.TabletTransformer;
import com.dordavio.quicksimplegallery.transformers.ZoomOutPageTransformer;
import com.dordavio.quicksimplegallery.transformers.ZoomOutSlideTransformer;
import com.dordavio.quicksimplegallery.views.MyAppToolbar;
import com.dordavio.quicksimplegallery.views.MyViewPager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

/**
 * Implements OrientationListener so that, in the sensor rotation mode, the OrientationManager
 * created in setActivityOrientation can call onOrientationChange.
 */
public class ViewImageActivity extends FileOperationActivity implements OrientationManager.OrientationListener {

	/**
	 * Started and initialised in setupObjects and handed to every pager adapter; onDestroy quits
	 * its looper and sets the field to null, so nothing may use it after that.
	 */
	public TileReader mTileReader;

	protected Toolbar mToolbar;
	MyAppToolbar mBottomAppBar;

	/**
	 * Replaced by a new adapter on every setDataSource(list) call and null before the first one,
	 * which is why getFragmentByIndex and refresh check it.
	 */
	ImageViewerPagerAdapter mMainPageAdapter;

	//Smooth image loading
	public ImageManager mImageManager;
	public ImageManager mBlurredImageManager;

	//This is need so we can load image after onSizeChange
	public final ArrayList<Runnable> mListOfRunnablesToRunOnSizeChanged = new ArrayList<Runnable>();
	/**
	 * Becomes true once the pager reports non-zero bounds, or at once when a single content uri is
	 * shown.
	 */
	boolean mLayoutIsSet = false;

	/**
	 * True only when setActivityOrientation locks a fixed portrait or landscape; it is also copied
	 * into the retained NonConfigurationObject.
	 */
	public boolean mChangedOrientation = false;

	//this determines if we should show actions. When images are shared from other application
	//we do not want to show actions
	boolean mShowActions = true;

	/**
	 * setDataSource(Intent) first stores the opened file path here and then replaces it with that
	 * file's parent folder; onCreate then makes that folder mShowingFolderPath.
	 */
	String mPathFromActionView = null;
	//Image path which must be passed when activity is opened
	String mImagePath = null;
	//User can click Move to recycle bin from this view, so we need to know
	//if we opened images from RecycleBin
	boolean mIsRecycleBin = false;

	//Action bar - show and hide
	public boolean mActionBarVisible = true;

	/**
	 * Runs the delayed toolbar auto-hide posted by hideActionBarOnStart.
	 */
	Handler mHandler = new Handler();

	public MyViewPager mViewPager;

	//Slideshow functionality
	public boolean mIsSlideshow = false;
	/**
	 * Carries only mSlideshowRunnable, so stopSlideshow can drop every pending step with
	 * removeCallbacksAndMessages(null).
	 */
	Handler mSlideshowHandler = new Handler();

	/**
	 * Folder whose scanner data reloads the list when a foldersScanned broadcast arrives; while
	 * null that broadcast is ignored.
	 */
	String mShowingFolderPath;

	/**
	 * A new receiver is built and registered on each onResume and unregistered on onPause.
	 */
	BroadcastReceiver mBroadcastReceiver;

	/**
	 * Used both as the pager's off-screen limit and as the window refreshFragmentWithPath
	 * searches: with 1, pages current-1 to current+1.
	 */
	static final int NUM_OFF_SCREEN_PAGES_ON_EACH_SIDE = 1;

	/**
	 * Index of the page last told it is centred; -1 means none yet. Comparing it with the pager's
	 * item on SCROLL_STATE_IDLE detects a settle on a different page.
	 */
	int mPreviousCenteredIndex = -1;

	//System inset
	int mSystemInsetBottom = 0;

	/**
	 * Set by the copy and move menu items before the folder chooser opens. It is read when the
	 * result arrives and again when TASK_COPY_MOVE_IMAGES finishes, to decide whether the shown image must be
	 * dropped.
	 */
	boolean mIsCopy = true;

	/**
	 * Makes the settling branch of the page listener refresh the favourite icon once per swipe;
	 * cleared on drag and on settling at a new page.
	 */
	boolean mFixedFavoriteIconOnceWhenSettling = false;

	/**
	 * Set from setBrightnessChanged and restored from the retained object; when true, onResume
	 * applies Globals.customBrightnessValue even if that value is not set to be remembered.
	 */
	boolean mBrightnessChanged = false;

	//***Permissions at runtime
	ArrayList<String> mImagesToRenameAfterReceivedPermissions = new ArrayList<String>();
	/**
	 * Paths waiting for folder access before rotation; the rotate launcher reads them and they are
	 * cleared once rotation has been attempted.
	 */
	ArrayList<String> mImagesToRotateAfterReceivedPermissions = new ArrayList<String>();

	/**
	 * Together with the angle below, saved by performRotateInternal so the launcher callback can
	 * repeat exactly the requested rotation.
	 */
	Globals.RotateType mRotationAfterReceivedPermissions;
	int mAngleAfterReceivedPermissions;

	/**
	 * Uri strings gathered for MediaStore.createWriteRequest; the launcher passes them on after
	 * the user approves, then clears them.
	 */
	ArrayList<String> mUrisToMoveToRecycleBinAfterReceivedPermissions = new ArrayList<String>();
	//***

	public final int ANIMATION_SPEED = 300;

	//animate background
	boolean mBackgroundChanged = false;

	/**
	 * Scroller that ignores any duration it is given and always scrolls for mScrollDuration, 700
	 * ms.
	 */
	public class ViewPagerScroller extends Scroller {
		private int mScrollDuration = 700; // the speed of animation

		public ViewPagerScroller(Context context) {
			super(context);
		}

		public ViewPagerScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mScrollDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mScrollDuration);
		}
	}

	/**
	 * Replaces ViewPager's private mScroller field through reflection; if the field is missing or
	 * cannot be set, the exception is swallowed and the pager keeps its own scroller.
	 */
	private void changePagerScroller() {
		try {
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			ViewPagerScroller scrollerObject = new ViewPagerScroller(mViewPager.getContext());
			scroller.set(mViewPager, scrollerObject);

		} catch (Exception ignored) {
		}
	}

	/**
	 * Listens for four local actions: long task finished, folders rescanned, tile manager ready
	 * and video playback finished. LocalBroadcastManager delivers only broadcasts sent through it
	 * inside this process.
	 */
	private void registerBroadcastReceivers() {
		IntentFilter intentFilter = new IntentFilter("com.dordavio.quicksimplegallery.longtaskservice.finished");
		intentFilter.addAction("com.dordavio.quicksimplegallery.foldersScanned");
		intentFilter.addAction("com.dordavio.quicksimplegallery.finishedInitializingBitmapTilesManager");
		intentFilter.addAction("com.dordavio.quicksimplegallery.videoPlayFinished");

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing intent or action cannot be matched to any case, so it is dropped.
				if (intent == null)
					return;
				if (intent.getAction() == null)
					return;


				switch (intent.getAction()) {
					case "com.dordavio.quicksimplegallery.longtaskservice.finished": {
						// -1 is used when the extra is missing; it matches no case in
						// onLongTaskServiceCompleted, so nothing is done.
						int taskType = intent.getIntExtra("taskType", -1);
						String errorMessage = intent.getStringExtra("errorMessage");
						onLongTaskServiceCompleted(taskType, errorMessage);
						break;
					}
					case "com.dordavio.quicksimplegallery.foldersScanned": {
						if (mShowingFolderPath == null)
							break;

						// Item and index are read before setDataSource, because that call replaces
						// mImageItems and the adapter with new ones.
						ImageAdapterItem item = mImageManager.getCurrentItem();
						int selectedPosition = mImageManager.getCurrentIndex();

						// With no current item, for example an empty list, the path the activity
						// was opened with is searched for instead.
						String imagePath = item != null ? item.imagePath : mImagePath;

						//refresh folder data
						FolderAdapterItem folderToShow = Globals.mFolderScannerData.getFolderByPath(mShowingFolderPath);
						// If the scanner no longer knows the folder the list is kept, but the
						// position is still worked out again below.
						if (folderToShow != null) {
							setDataSource(folderToShow.mImages);
						}

						//get our position once again
						int position = getIndexByPath(imagePath);

						//if the image is gone, keep the previous position within bounds
						if (position == -1) {
							// Example: index 5 of 6 items is shown and the rescan leaves 5, so
							// position 5 is clamped to 4. If the list is now empty this gives -1.
							position = selectedPosition;
							if (position >= mImageManager.mImageItems.size()) {
								position = mImageManager.mImageItems.size() - 1;
							}
						}

						//refresh pager
						refresh(position);

						break;
					}
					case "com.dordavio.quicksimplegallery.finishedInitializingBitmapTilesManager":
						// Redraws the current page so tiles from the now ready tile manager
						// appear.
						invalidateCurrentFragment();
						break;
					case "com.dordavio.quicksimplegallery.videoPlayFinished":
						// Only in a running slideshow that plays whole videos; in that mode the
						// runnable did not schedule itself after a video, so this post with no
						// delay takes the next step.
						if (!mIsSlideshow || !Globals.playFullVideoInSlideshow)
							break;

						mSlideshowHandler.postDelayed(mSlideshowRunnable, 0L);
						break;
					default:
						break;
				}
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * Marks every item's matrix as unset so each page works out its fit again; does nothing
	 * without a manager or list.
	 */
	private void resetMatrices() {
		if (mImageManager == null || mImageManager.mImageItems == null)
			return;

		for (ImageAdapterItem imageItem : mImageManager.mImageItems) {
			imageItem.isMatrixSet = false;
		}
	}

	/**
	 * Order matters: setupObjects must run before any setDataSource, which needs mImageManager and
	 * mTileReader; cutout mode and window flags are set before setContentView; setupViews must run
	 * before the data source, which uses mViewPager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.calculateCachePreviewImageSize(this);

		setupObjects();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();

			if (Globals.useNotchAreaInImageViewer) {
				lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			} else {
				lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
			}


			getWindow().setAttributes(lp);
		}

		// Non-null only when the activity is recreated after a configuration change; it is the
		// object built by onRetainCustomNonConfigurationInstance.
		Object data = getLastCustomNonConfigurationInstance();
		mChangedOrientation = setActivityOrientation();

		boolean actionBarHidden = false;
		NonConfigurationObject nco = null;
		if (data != null) {
			nco = (NonConfigurationObject)data;
			actionBarHidden = !nco.toolbarVisible;
			mBrightnessChanged = nco.brightnessChanged;
		}

		// When the toolbar was hidden before recreation, the system bars are hidden before the
		// layout is inflated so the window opens in immersive mode.
		hideSystemUIOnStart(actionBarHidden);

		setWindowFlags();
		setBackgroundDrawable();

		setContentView(R.layout.activity_view_image);


		// On API 35 and later, when the notch area is not used, the pager is padded by the system
		// bar insets so images stay out of the bars; the insets are consumed so they are not
		// applied again below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			if (!Globals.useNotchAreaInImageViewer) {
				View viewPager = findViewById(R.id.viewPagerView);
				ViewCompat.setOnApplyWindowInsetsListener(viewPager, new androidx.core.view.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
						v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
								insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
						return insets.consumeSystemWindowInsets();
					}
				});
			}
		}

		setupViews();

		mToolbar = findViewById(R.id.toolbarAB);
		setSupportActionBar(mToolbar);

		mToolbar.setTitleTextColor(getToolbarIconsColor());

		mBottomAppBar = findViewById(R.id.myAppToolbar);
		mBottomAppBar.setIconColor(getToolbarIconsColor());

		mBottomAppBar.setOnToolbarSizeChangedListener(new MyAppToolbar.onToolbarSizeChangedListener() {
			@Override
			public void onToolbarSizeChanged() {
				setFavoriteIcon();
			}
		});

		setupBottomToolbar();


		//get Primary theme color and make it 50% transparent
		int primaryColor = ThemeManager.getPrimaryColor(this);
		// Example: a primary color of 0xFF3F51B5 becomes 0x803F51B5, the same color at 128 of 255
		// alpha.
		int alpha = 128; // half of 255
		int red = Color.red(primaryColor);
		int green = Color.green(primaryColor);
		int blue = Color.blue(primaryColor);
		int halfTransparentPrimaryColor = Color.argb(alpha, red, green, blue);

		// Either both bars get the half-transparent primary color, or both get the theme's
		// transparent drawables.
		if (!Globals.mTransparentToolbarInMediaViewer) {
			mBottomAppBar.setBackgroundColor(halfTransparentPrimaryColor);
			mToolbar.setBackgroundColor(halfTransparentPrimaryColor);
		} else {
			int toolbarDrawableId = Globals.mThemeItems.getTransparentToolbarDrawable(this);
			int bottomBarDrawableId = Globals.mThemeItems.getTransparentBottomBarDrawable(this);

			mToolbar.setBackgroundResource(toolbarDrawableId);
			mBottomAppBar.setBackgroundResource(bottomBarDrawableId);
		}



		//NonConfigurationObject
		if (nco != null) {
			// Reuses the bitmap cache and item list from before recreation so images need not be
			// loaded again.
			mImageManager.mCachedBitmaps = nco.cachedBitmaps;
			mImageManager.mImageItems = nco.imageItems;
		}

		// On first creation the intent decides the list; after recreation the retained list
		// rebuilds the adapter and every matrix is marked for recalculation, since the screen size
		// may have changed.
		if (mImageManager.mImageItems == null)
			setDataSource(getIntent()); //fill the viewpager
		else {
			setDataSource(mImageManager.mImageItems);
			forceRecalculateMatrix(mImageManager.mImageItems);
		}

		resetMatrices();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// mImagePath may already hold the file opened by a view intent, set in
			// setDataSource(Intent); the "ImagePath" extra is used only otherwise.
			if (mImagePath == null)
				mImagePath = extras.getString("ImagePath");
			mIsSlideshow = extras.getBoolean("IsSlideshow", false);
			mIsRecycleBin = extras.getBoolean("isRecycleBin", false);
			mShowingFolderPath = extras.getString("folderPath");
			String title = extras.getString("title");
			setTitle(title);
		}

		// A folder taken from a view intent wins over the "folderPath" extra.
		if (mPathFromActionView != null) {
			mShowingFolderPath = mPathFromActionView;
		}

		int selectedItem;
		// After recreation the retained index is used. Otherwise the image is found by path: not
		// found gives 0, found clears mImagePath so later rescans use the current item's path.
		if (data != null) {
			selectedItem = nco.selectedIndex;
		} else {
			selectedItem = getIndexByPath(mImagePath);
			if (selectedItem == -1)
				selectedItem = 0;
			else
				mImagePath = null;
		}

		// Set before setCurrentItem so the first settle on this page is not treated as a change of
		// page.
		mPreviousCenteredIndex = selectedItem;

		//center on current image item
		mImageManager.centerOnIndex(selectedItem);

		// Jumps straight to the page without a scroll animation.
		mViewPager.setCurrentItem(selectedItem, false);
		// No swipe settles on the first page, so it is centered once it is laid out.
		mViewPager.post(this::notifyFragmentItIsCentered);

		hideActionBarOnStart(actionBarHidden);

		//start slideshow if Activity is opened in slideshow mode
		if (mIsSlideshow) {
			startSlideshow();
		}

		// Installs the insets listener that lifts the bottom bar above the navigation bar.
		setBottomPanelOffset();

		// A content uri without a file path hides the bottom bar; setDataSource(Intent) clears
		// mShowActions in that case.
		if (!mShowActions) {
			mBottomAppBar.setVisibility(View.GONE);
		}

		protectImageViewer(getIntent());

		mToolbar.getOverflowIcon().setTint(getToolbarIconsColor());
	}

	@Override
	public int getToolbarIconsColor() {
		return ThemeManager.getMediaViewerToolbarIconColor(this);
	}

	/**
	 * Runs the runnable now if the pager has real bounds, otherwise queues it in
	 * mListOfRunnablesToRunOnSizeChanged.
	 */
	public void executeOrDelayRunnable(Runnable runnable) {
		if (mLayoutIsSet) {
			runnable.run();
		} else {
			synchronized (mListOfRunnablesToRunOnSizeChanged) {
				mListOfRunnablesToRunOnSizeChanged.add(runnable);
			}
		}
	}

	public void setBrightnessChanged() {
		mBrightnessChanged = true;
	}

	/**
	 * On each insets change the bottom bar gets a bottom margin equal to the system bottom inset,
	 * and that inset is kept for getOffsetForInfoPanel.
	 */
	void setBottomPanelOffset() {
		ViewCompat.setOnApplyWindowInsetsListener((RelativeLayout)findViewById(R.id.mainRelativeLayout), new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBottomAppBar.getLayoutParams();
				params.setMargins(0, 0, 0, insets.getSystemWindowInsetBottom());
				mBottomAppBar.setLayoutParams(params);
				mSystemInsetBottom = insets.getSystemWindowInsetBottom();
				return insets;
			}
		});
	}

	/**
	 * Example: a 48 px bottom inset and a 56 px bar give an offset of 104 px.
	 */
	public int getOffsetForInfoPanel() {
		return mSystemInsetBottom + mBottomAppBar.getHeight();
	}

	/**
	 * Reads the inset from the bar's bottom margin instead of the stored field; once the insets
	 * listener has run both give the same sum.
	 */
	public int getBottomToolbarOffset() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBottomAppBar.getLayoutParams();
		return mBottomAppBar.getHeight() + params.bottomMargin;
	}

	public void forceRecalculateMatrix(ArrayList<ImageAdapterItem> imageItems) {
		for (ImageAdapterItem imageItem  : imageItems) {
			imageItem.isMatrixSet = false;
		}
	}

	/**
	 * API 35 and later without the notch area get a black, opaque status bar; API 30 and later get
	 * layout-fullscreen flags and transparent bars; older APIs use translucent status and
	 * navigation flags.
	 */
	public void setWindowFlags() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			if (!Globals.useNotchAreaInImageViewer) {
				Window window = getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (Globals.useNotchAreaInImageViewer) {
				// Both branches set the same flags; only the notch branch also turns off decor
				// fitting so the content draws under the system bars.
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
			} else {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}

			getWindow().setStatusBarColor(Globals.mThemeItems.getTransparentToolbarColor(this));
			getWindow().setNavigationBarColor(Globals.mThemeItems.getTransparentToolbarColor(this));
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

	/**
	 * Settings 2 and 3 set up sensor following or lock the current orientation and return false; 4
	 * and 5 request portrait or landscape and return true; any other value leaves the orientation
	 * alone and returns false.
	 */
	public boolean setActivityOrientation() {
		int currentScreenOrientation = OrientationManager.getCurrentScreenOrientation(this);

		if (Globals.rotationInImageViewer == 2) //sensor
		{
			OrientationManager orientationManager = new OrientationManager(this, SensorManager.SENSOR_DELAY_NORMAL, this);
			orientationManager.enable();
		} else if (Globals.rotationInImageViewer == 3) { //current screen orientation
			this.setRequestedOrientation(currentScreenOrientation);
		} else if (Globals.rotationInImageViewer == 4) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return true;
		} else if (Globals.rotationInImageViewer == 5) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			return true;
		}

		return false;
	}

	/**
	 * Reversed portrait is requested as plain portrait, while reversed landscape keeps its own
	 * orientation.
	 */
	@Override
	public void onOrientationChange(OrientationManager.ScreenOrientation screenOrientation) {
		switch (screenOrientation) {
			case PORTRAIT:
			case REVERSED_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case REVERSED_LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default:
				break;
		}
	}

	/**
	 * The window background is what shows behind the pager until the user changes the background
	 * in this activity.
	 */
	public void setBackgroundDrawable() {
		int backgroundColor = getBackgroundColor(Globals.backgroundInImageViewer);
		getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
	}

	/**
	 * IMAGE_VIEWER_BACKGROUND_THEME_COLOR and IMAGE_VIEWER_BACKGROUND_BLURRED_IMAGE, and any unknown
	 * code, give the theme color. The blurred image is never painted as a solid color.
	 */
	public int getBackgroundColor(int background) {
		switch (background) {
			case ThemeManager.IMAGE_VIEWER_BACKGROUND_BLACK: //black
				return  Color.BLACK;
			case ThemeManager.IMAGE_VIEWER_BACKGROUND_50_GRAY: //50% grey
				// A grey of 0x7D, 125 of 255, in each color channel, fully opaque.
				return  0xFF7D7D7D;
			case ThemeManager.IMAGE_VIEWER_BACKGROUND_WHITE: //white
				return  Color.WHITE;
			case ThemeManager.IMAGE_VIEWER_BACKGROUND_CUSTOM: //custom
				return Globals.customImageViewerBackgroundColor;
		}

		//theme background
		return Globals.mThemeItems.getImageViewerBackgroundColor(this);
	}

	/**
	 * Visibility is set from the menu's flag before the menu is attached and laid out.
	 */
	void setupBottomToolbar() {
		//BottomToolbar menu
		setBottomToolbarVisibility();
		mBottomAppBar.setMenu(CustomMenuManager.getImageViewerBottomMenu());

		mBottomAppBar.reLayout();

		mBottomAppBar.setMyAppToolbarOnClickListener(new MyAppToolbar.MyAppToolbarOnClickListener() {
			@Override
			public void onMyToolbarItemClick(int itemId, View menuItemVIew) {
				// Items with a submenu open a popup whose choices go to
				// onOptionsItemSelectedInternal; other items go there directly.
				PopupMenu popupMenu = CustomMenuManager.processItemWithSubmenu(itemId,  menuItemVIew, ViewImageActivity.this);
				if (popupMenu != null) {
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							return onOptionsItemSelectedInternal(item.getItemId());
						}
					});
				} else {
					onOptionsItemSelectedInternal(itemId);
				}
			}
		});

		//ask the info panel to refill once, after the bottom bar has been laid out
		mBottomAppBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				Intent intent = new Intent("com.dordavio.quicksimplegallery.refillInfoPanel");
				LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(intent);
				// The listener removes itself, so the info panel refill broadcast is sent only
				// after the first layout.
				mBottomAppBar.removeOnLayoutChangeListener(this);
			}
		});
	}

	/**
	 * Swaps the pager's scroller for a FixedSpeedScroller that uses the pager's own static
	 * interpolator. A duration of 0 or less uses the user's swipe duration setting; the slideshow
	 * passes 1500 and stopSlideshow passes 0 to restore it. On a reflection error the stack trace
	 * is printed and the scroller stays as it was.
	 */
	void setSwipeDuration(int duration) {
		try {
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);

			//static field, so no instance is needed
			Field scrollerInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
			scrollerInterpolator.setAccessible(true);

			//reuse the pager's own interpolator
			FixedSpeedScroller newScroller = new FixedSpeedScroller(mViewPager.getContext(), (Interpolator) scrollerInterpolator.get(null));

			// Example: setSwipeDuration(1500) makes every page change, swipe or programmatic, take
			// 1.5 seconds until the next call.
			if (duration <= 0)
				newScroller.mDuration = CommonFunctions.getImageViewerSwipeDuration();
			else
				newScroller.mDuration = duration;

			scrollerField.set(mViewPager, newScroller);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like ViewPagerScroller, but its fixed duration is set by setSwipeDuration before it is
	 * installed; the 5000 ms default is always replaced there.
	 */
	public class FixedSpeedScroller extends Scroller {

		private int mDuration = 5000;

		public FixedSpeedScroller(Context context) {
			super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
			super(context, interpolator, flywheel);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, mDuration);
		}


	}

	/**
	 * The TileReader is started before init, and onDestroy later quits its looper.
	 */
	void setupObjects() {
		mImageManager = new ImageManager(this);
		mBlurredImageManager = new ImageManager(this);


		mTileReader = new TileReader(this);
		mTileReader.start();
		mTileReader.init();
	}

	void setupViews() {
		mViewPager = findViewById(R.id.viewPagerView);

		setViewPagerTransition(Globals.mediaViewerTransition);
		setSwipeDuration(0);

		// Leaves a 5 dp gap between neighbouring pages.
		mViewPager.setPageMargin((int) CommonFunctions.getPixelsFromDip(5.0F));

		// The current fragment decides from each touch event whether the pager may page; with no
		// fragment, paging is refused.
		mViewPager.setAllowPagingProcessor(new MyViewPager.AllowPagingProcessor() {
			@Override
			public boolean allowPaging(MotionEvent event) {
				ImageViewerFragment fragment  = getCurrentFragment();
				if (fragment != null)
					return fragment.allowPaging(event);
				else
					return false;
			}
		});
	}

	public void setBottomToolbarVisibility() {
		if (!CustomMenuManager.getImageViewerBottomMenu().mIsVisible || !mShowActions)
			mBottomAppBar.setVisibility(View.GONE);
		else
			mBottomAppBar.setVisibility(View.VISIBLE);
	}

	/**
	 * When AppVersionsManager.isEZGallery() returns true, no top menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (AppVersionsManager.isEZGallery())
			return false;

		CustomOrderMenu topMenu = CustomMenuManager.getImageViewerTopMenu();

		menu.clear();

		CustomMenuManager.addMenuItemsToTopToolbar(topMenu, menu, 3, getToolbarIconsColor(), this);

		return true;
	}

	void setImageAs() {
		ImageAdapterItem item = mImageManager.getCurrentItem();
		if (item == null)
			return;

		CommonFunctions.setAs(item.imagePath, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the superclass handles are not dispatched again.
		if (super.onOptionsItemSelected(item))
			return true;

		return onOptionsItemSelectedInternal(item.getItemId());
	}

	/**
	 * These background codes must match getBackgroundColor and drawSolidBackgroundIfNeeded.
	 */
	public boolean onOptionsItemSelectedInternal(int itemId) {
		// Handled items fall through to return false; true is returned only by the early exits
		// when there is no current item or fragment.
		switch (itemId) {
			case R.id.imageViewerBackgroundTheme:
				changeBackgroundType(ThemeManager.IMAGE_VIEWER_BACKGROUND_THEME_COLOR);
				break;
			case R.id.imageViewerBackgroundBlack:
				changeBackgroundType(ThemeManager.IMAGE_VIEWER_BACKGROUND_BLACK);
				break;
			case R.id.imageViewerBackground50Grey:
				changeBackgroundType(ThemeManager.IMAGE_VIEWER_BACKGROUND_50_GRAY);
				break;
			case R.id.imageViewerBackgroundWhite:
				changeBackgroundType(ThemeManager.IMAGE_VIEWER_BACKGROUND_WHITE);
				break;
			case R.id.imageViewerBackgroundBlurredImage:
				changeBackgroundType(ThemeManager.IMAGE_VIEWER_BACKGROUND_BLURRED_IMAGE);
				break;
			case R.id.imageViewerBackgroundCustom:
				changeBackgroundType(ThemeManager.IMAGE_VIEWER_BACKGROUND_CUSTOM);
				break;
			case R.id.infoPanelMenuItem:
				openInfoPanelSettings();
				break;
			case R.id.shareImagesMenuItem: {
				ImageAdapterItem shareItem = mImageManager.getCurrentItem();
				if (shareItem == null)
					return true;
				CommonFunctions.shareOneImage(shareItem.imagePath, this);
				break;
			}
			case R.id.detailsMenuItem:
				showDetails();
				break;
			case R.id.editImageMenuItem:
				editImage();
				break;
			case R.id.toggleImageFavoriteMenuItem:
				toggleFavorite();
				break;
			case R.id.setAsMenuItem:
				setImageAs();
				break;
			case R.id.copyImagesToMenuItem:
				mIsCopy = true;
				CommonFunctions.askForCopyFolder(this, true);
				break;
			case R.id.moveImagesToMenuItem:
				mIsCopy = false;
				CommonFunctions.askForCopyFolder(this, false);
				break;
			case R.id.deleteImageMenuItem:
				deleteImage();
				break;
			case R.id.slideshowMenuItem:
				if (!mIsSlideshow) {
					hideActionBar();
					mIsSlideshow = true;
					Toast.makeText(this, R.string.imageViewer_slideshowStarted, Toast.LENGTH_SHORT).show();
					startSlideshow();
					break;
				} else {
					stopSlideshow();
					break;
				}
			case R.id.rotate90Clockwise:
				performRotateInternal(Globals.RotateType.ROTATE_RIGHT, 90);
				break;
			case R.id.rotate90CounterClockwise:
				performRotateInternal(Globals.RotateType.ROTATE_LEFT, -90);
				break;
			case R.id.rotate180:
				performRotateInternal(Globals.RotateType.ROTATE_180, 180);
				break;
			case R.id.renameImageMenuItem:
				renameImage();
				break;
			// A pinch by one step about the centre: too small an image goes back to fit.
			case R.id.zoomInMenuItem:
			case R.id.zoomOutMenuItem: {
				ImageViewerFragment fragment = getCurrentFragment();
				if (fragment == null || fragment.mImageView == null || fragment.mImageView.mImageItem == null)
					return true;
				// 1.5 in and 1/1.5, about 0.667, out, so zooming in and then out brings back the
				// former scale.
				float zoom = itemId == R.id.zoomInMenuItem ? 1.5f : 1 / 1.5f;
				// Scales about the centre of the view in view coordinates; fixImagePosition then
				// brings the image back into bounds, and the tile manager is rebuilt for the new
				// scale.
				fragment.mImageView.mImageItem.matrix.postScale(zoom, zoom, fragment.mImageView.getWidth() / 2f, fragment.mImageView.getHeight() / 2f);
				fragment.mImageView.fixImagePosition(Globals.AnimationType.BACK_FROM_ROTATE_ZOOM);
				fragment.mImageView.initializeTileManager(false);
				break;
			}
			case R.id.nextImageMenuItem:
				moveToNextImage();
				break;
			case R.id.previousImageMenuItem:
				moveToPreviousImage();
				break;
		}

		return false;
	}

	public void openInfoPanelSettings() {
		InfoPanelSettingsDialogFragment.newInstance().show(getFragmentManager(), "infoPanelSetting");
	}

	/**
	 * A tap toggles both toolbars and redraws the current page.
	 */
	public void onClickOnImage() {
		if (mActionBarVisible) {
			hideActionBar();
		} else {
			showActionBar();
		}

		ImageViewerFragment fragment = getCurrentFragment();
		if (fragment != null)
			fragment.invalidate();
	}


	/**
	 * The current fragment draws the previous background over the new one with alpha running from
	 * 255 down to 0 over 500 ms, and is told to stop at the end. A current fragment must exist
	 * when this runs.
	 */
	void animateChangeBackground(int previousBackgroundType) {
		getCurrentFragment().mImageView.startBackgroundChangeAnimation(previousBackgroundType);

		//fade the previous background out
		ValueAnimator fadeOutAnim = ValueAnimator.ofInt(255, 0);
		fadeOutAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				getCurrentFragment().mImageView.stopBackgroundChangeAnimation();
			}
		});

		fadeOutAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(final ValueAnimator animation) {
				getCurrentFragment().mImageView.updateBackgroundChangeAnimation((int)animation.getAnimatedValue());
				invalidateCurrentFragment();
			}
		});

		fadeOutAnim.setDuration(500L);
		fadeOutAnim.start();
	}

	/**
	 * mBackgroundChanged turns on drawSolidBackgroundIfNeeded; the preference is saved before the
	 * fade starts so the choice is kept even if the activity closes during it.
	 */
	void changeBackgroundType(int newBackgroundType) {
		mBackgroundChanged = true;

		int previousBackgroundType = Globals.backgroundInImageViewer;
		Globals.backgroundInImageViewer = newBackgroundType;
		PreferencesManager.saveMediaViewerBackground(); //save to preferences, so that new selection stays remembered

		animateChangeBackground(previousBackgroundType);

		invalidateCurrentAndOffscreenFragments();
	}

	/**
	 * Neighbouring pages are redrawn too so a swipe right after the change already shows the new
	 * background.
	 */
	void invalidateCurrentAndOffscreenFragments() {
		invalidateCurrentFragment();

		ImageViewerFragment fragment = getFragmentByIndex(mViewPager.getCurrentItem() - 1);
		if (fragment != null)
			fragment.invalidate();
		fragment = getFragmentByIndex(mViewPager.getCurrentItem() + 1);
		if (fragment != null)
			fragment.invalidate();
	}

	public void invalidateCurrentFragment() {
		ImageViewerFragment fragment = getCurrentFragment();
		if (fragment != null)
			fragment.invalidate();
	}

	/**
	 * Paints nothing for the blurred background or until the user changed the background here.
	 * Alpha is put back to 255 afterwards because the paint is shared with other drawing.
	 */
	public void drawSolidBackgroundIfNeeded(Canvas canvas, Paint paint, int backgroundType, int backgroundAlpha) {
		//blurred image background is not a solid color
		if (backgroundType == ThemeManager.IMAGE_VIEWER_BACKGROUND_BLURRED_IMAGE || !mBackgroundChanged)
			return;

		paint.setColor(getBackgroundColor(backgroundType));
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(backgroundAlpha);
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
		paint.setAlpha(255);
	}

	void handleGifAnimation() {
		getCurrentFragment();
	}

	void killGifAnimationThread() {
		ImageViewerFragment fragment = getCurrentFragment();
		if (fragment == null)
			return;
		fragment.mImageView.killGifAnimationThread();
	}

	public void startVideo() {
		ImageViewerFragment fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.startVideo();
		}
	}

	/**
	 * A forced hide makes both bars invisible at once with no animation; otherwise, if auto-hide
	 * is on, the bars fade out after 700 ms.
	 */
	public void hideActionBarOnStart(boolean forceHideToolbar) {
		if (forceHideToolbar) {
			mToolbar.setVisibility(View.INVISIBLE);
			mBottomAppBar.setVisibility(View.INVISIBLE);
			mActionBarVisible = false;
		}

		// Runs only when the toolbar was not force-hidden, so the two branches never both apply.
		if (!forceHideToolbar) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (Globals.mediaViewerAutoHideToolbar)
						hideActionBar();
				}
			}, 700);
		}
	}

	public void hideSystemUIOnStart(boolean forceHideToolbar) {
		if (forceHideToolbar)
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	/**
	 * Hides the action bar, fades the toolbar over ANIMATION_SPEED ms if it was visible, sets
	 * immersive system UI flags by API level and fades the bottom bar out.
	 */
	public void hideActionBar() {

		//hide ActionBar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();

			// mActionBarVisible still holds the old state here; it is updated only at the end, so
			// the fade runs only on a real change.
			if (mActionBarVisible) {
				final ActionBar finalActionBar = actionBar;
				final Toolbar toolbarAB = findViewById(R.id.toolbarAB);
				final Animation animation = new AlphaAnimation(1, 0);
				animation.setDuration(ANIMATION_SPEED);
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						toolbarAB.clearAnimation();
						finalActionBar.hide();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});

				toolbarAB.setVisibility(View.VISIBLE);
				toolbarAB.startAnimation(animation);
			}
		}

		// On API 30 and later the flags depend on the notch setting; earlier the device-owner
		// check decides whether the decor view or a layout view gets the flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (Globals.useNotchAreaInImageViewer) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			} else {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE |
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_FULLSCREEN |
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		} else {
			if (CommonFunctions.isCurrentUserDeviceOwner(this))
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			else {
				RelativeLayout relativeLayout = findViewById(R.id.relativeLayout);
				if (relativeLayout != null)
					relativeLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		}

		animateBottomAppBarVisibility(false);

		mActionBarVisible = false;
	}

	/**
	 * State carried across a configuration change; the bitmap map and item list are the same
	 * objects, so cached images survive recreation.
	 */
	static class NonConfigurationObject {
		int selectedIndex;
		boolean toolbarVisible = true;
		HashMap<String, Bitmap> cachedBitmaps = new HashMap<String, Bitmap>();
		boolean changedOrientation = false;
		ArrayList<ImageAdapterItem> imageItems = null;
		boolean brightnessChanged;
	}

	/**
	 * Snapshot of the current index, toolbar state, cache, list and brightness flag, read back in
	 * onCreate through getLastCustomNonConfigurationInstance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		NonConfigurationObject nco = new NonConfigurationObject();
		nco.selectedIndex = mImageManager.getCurrentIndex();
		nco.toolbarVisible = mActionBarVisible;
		nco.cachedBitmaps = mImageManager.mCachedBitmaps;
		nco.changedOrientation = mChangedOrientation;
		nco.imageItems = mImageManager.mImageItems;
		nco.brightnessChanged = mBrightnessChanged;

		return nco;
	}

	/**
	 * Does nothing when actions are hidden; a hidden bottom menu makes the bar GONE at once;
	 * otherwise the bar fades in or out over 250 ms and its visibility is set when the fade ends.
	 */
	void animateBottomAppBarVisibility(boolean showAnimation) {
		if (!mShowActions)
			return;

		if (!CustomMenuManager.getImageViewerBottomMenu().mIsVisible) {
			mBottomAppBar.setVisibility(View.GONE);
		} else {
			AlphaAnimation animation;
			if (showAnimation) {
				animation = new AlphaAnimation(0, 1);
				animation.setDuration(250);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mBottomAppBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
			} else {
				animation = new AlphaAnimation(1, 0);
				animation.setDuration(250);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mBottomAppBar.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
			}
		mBottomAppBar.startAnimation(animation);
		}
	}

	/**
	 * Returns null for a negative index, no adapter or an index past the end; otherwise asks the
	 * adapter's instantiateItem for that page.
	 */
	public ImageViewerFragment getFragmentByIndex(int index) {
		if (index < 0)
			return null;

		if (mMainPageAdapter == null)
			return null;
		if (index >= mMainPageAdapter.getCount())
			return null;

		return ((ImageViewerFragment)mMainPageAdapter.instantiateItem(mViewPager, index));
	}

	/**
	 * Linear search returning the first match; items with a null path never match. Example: paths
	 * [a, b, c] and "b" give 1, "d" gives -1.
	 */
	public int getIndexByPath(String imagePath) {
		if (mImageManager.mImageItems == null)
			return -1;

		int index = 0;
		for (ImageAdapterItem item : mImageManager.mImageItems) {
			if (item.imagePath != null && item.imagePath.equals(imagePath))
				return index;
			index++;
		}

		return -1;
	}


	/**
	 * No bounds check here; ViewPager clamps the item into its range, so at the last page nothing
	 * moves.
	 */
	public void moveToNextImage() {
		mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, false);
	}

	public void moveToPreviousImage() {
		mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, false);
	}


	/**
	 * Any exception, such as a null adapter before the first data source, gives null.
	 */
	public ImageViewerFragment getCurrentFragment() {
		try {
			if (mMainPageAdapter.getCount() == 0)
				return null;
			ImageViewerFragment fragment = ((ImageViewerFragment) mMainPageAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem()));
			return fragment;
		} catch(Exception ex) {
			return null;
		}
	}

	//copies the content behind the uri into a temporary file and decodes it from there
	public Bitmap loadImage(final Uri uri, final Point point) {

		// Makes sure the temp folder exists before the stream is copied into it.
		Globals.createFolder(Globals.getTempFolder());


		Bitmap bitmap  = null;
		try {
			// Every call writes the same temp.jpg, so each load overwrites the previous copy.
			String fileSystemPath = Globals.getTempFolder() + "temp.jpg";

			InputStream in = getContentResolver().openInputStream(uri);

			FileOutputStream fout;
			File file =  new  File(fileSystemPath);
			fout = new  FileOutputStream(file);


			int read = 0;
			byte[] bytes = new  byte[1024];

			try {
				// read returns -1 at the end of the stream, which ends the loop.
				while ((read = in.read(bytes)) > 0) {
					fout.write(bytes, 0, read);
				}
				fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			in.close();

			// Decodes from the copied file; the point is passed on to getBitmapNew. Any exception
			// above leaves the result null.
			bitmap = CommonFunctions.getBitmapNew(this, fileSystemPath, point, false, null).first;


		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bitmap;

	}

	/**
	 * Caching the bitmap and giving it to the matching page are deferred by executeOrDelayRunnable
	 * until the pager has a real size.
	 */
	public void onImageLoaded(final Bitmap bitmap, final String imageKey, final Point sourceMaximumMipmapSize, final Boolean isRotated, final ImageAdapterItem imageAdapterItem) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				//Cache image
				mImageManager.onImageLoaded(bitmap, imageKey, sourceMaximumMipmapSize, isRotated, imageAdapterItem);

				//now when image is loaded, we need to dispatch this to proper fragment
				refreshFragmentWithPath(imageKey);

				//after bitmap is loaded, we need to invalidate it, so it shows drawn image
				ImageViewerFragment fragment = getCurrentFragment();
				if (fragment != null)
					fragment.invalidate();
			}
		};

		executeOrDelayRunnable(runnable);
	}


	public void onTileLoaded() {
		ImageViewerFragment fragment = getCurrentFragment();
		if (fragment != null)
			fragment.invalidate();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//folder chooser
		if (requestCode == 6 && resultCode == RESULT_OK) {
			// The chosen folder comes in the "path" extra; copy or move is decided by mIsCopy, set
			// when the menu item was picked.
			String targetFolderPath = data.getStringExtra("path");

			copyMoveImages(targetFolderPath);
		}

		//tree uri permission
		if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				Uri treeUri = data.getData();
				getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}
	}

	/**
	 * Acts only on the image of the current fragment; a null target or missing fragment, view or
	 * item does nothing.
	 */
	void copyMoveImages(String targetPath) {
		if (targetPath == null)
			return;

		ImageViewerFragment fragment = getCurrentFragment();
		if (fragment == null || fragment.mImageView == null || fragment.mImageView.mImageItem == null)
			return;

		ArrayList<String> selectedImages = new ArrayList<String>();
		selectedImages.add(fragment.mImageView.mImageItem.imagePath);
		new ArrayList<String>().add(targetPath);

		//the target folder always needs access, and when moving the source folders too
		ArrayList<String> pathsThatNeedPermission = new ArrayList<String>();
		pathsThatNeedPermission.add(targetPath);
		if (!mIsCopy) {
			for (String path : selectedImages) {
				pathsThatNeedPermission.add(new File(path).getParent());
			}
		}

		if (selectedImages.size() == 0)
			return;

		// The pending lists and target are stored before the permission check so a permission flow
		// started below has what it needs to resume.
		mPathsThatNeedPermissionToCopyMoveAfterReceivedPermissions.clear();
		mPathsThatNeedPermissionToCopyMoveAfterReceivedPermissions.addAll(pathsThatNeedPermission);
		mImagesToCopyMoveAfterReceivedPermissions.clear();
		mImagesToCopyMoveAfterReceivedPermissions.addAll(selectedImages);
		mCopyMoveTargetPath = targetPath;

		// Counts the folders in pathsThatNeedPermission that still lack access; the second
		// argument is true here, unlike the rename, rotate and delete calls.
		int howManyNeedAccess = FolderPermissionsHelper.getNumFoldersWithoutPermissionsByPath(pathsThatNeedPermission, true);
		boolean oneFolderNeedsAccess = howManyNeedAccess == 1;

		// On API 26 and later, exactly one folder without access leads to a request for that one
		// folder; otherwise the helper shows a dialog and returns true when it did, and the copy
		// starts only when it returns false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && oneFolderNeedsAccess) {
			CommonFunctions.askForOneFolderPermissionAndPerformFileOperation(mCopyPermissionsDialogLauncher, pathsThatNeedPermission, this);
		} else {
			if (FolderPermissionsHelper.checkFilesPermissionsAndShowDialogIfNeeded(
					pathsThatNeedPermission, this, mCopyPermissionsDialogLauncher, true)
			) {
				return;
			}
			copyFilesUsingSAF(selectedImages, targetPath, mIsCopy);
			mImagesToDeleteAfterReceivedPermissions.clear();
			mPathsThatNeedPermissionToCopyMoveAfterReceivedPermissions.clear();
			mCopyMoveTargetPath = null;
		}
	}

	/**
	 * TASK_COPY_MOVE_IMAGES must match its case in onLongTaskServiceCompleted. The result comes back through
	 * the longtaskservice.finished broadcast.
	 */
	@Override
	void copyFilesUsingSAF(ArrayList<String> selectedImages, String targetPath, boolean isCopy) {
		// The service is started through the application context and reports back with the
		// longtaskservice.finished broadcast.
		Intent intent = new Intent(Globals.mApplicationContext, LongTaskService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("taskType", LongTaskService.TASK_COPY_MOVE_IMAGES);
		bundle.putString("targetPath", targetPath);
		bundle.putStringArrayList("selectedImages", selectedImages);
		bundle.putBoolean("isCopy", mIsCopy);
		intent.putExtras(bundle);
		Globals.mApplicationContext.startService(intent);
	}

	@Override
	void deleteFilesUsingSAF(ArrayList<String> selectedImages) {
		if (selectedImages.size() == 0)
			return;

		CommonFunctions.deleteImages(selectedImages);
	}


	void showDetails() {
		ImageAdapterItem imageItem = mImageManager.getCurrentItem();
		if (imageItem == null)
			return;

		DetailsDialogFragment detailsDialogFragment = DetailsDialogFragment.newInstance(imageItem.imagePath);
		detailsDialogFragment.show(getFragmentManager(), "folderDetails");
	}

	/**
	 * Mirrors hideActionBar: fades the toolbar in over ANIMATION_SPEED ms if it was hidden, clears
	 * the immersive flags by API level and fades the bottom bar in.
	 */
	public void showActionBar() {

		//show ActionBar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			if (!mActionBarVisible) {
				final ActionBar finalActionBar = actionBar;
				final Toolbar toolbarAB = findViewById(R.id.toolbarAB);
				final Animation animation = new AlphaAnimation(0, 1);
				animation.setDuration(ANIMATION_SPEED);
				animation.setFillAfter(true);
				// Fill-before makes the toolbar start fully transparent instead of flashing at
				// full alpha before the fade.
				animation.setFillBefore(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						toolbarAB.clearAnimation();
						finalActionBar.show();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});

				toolbarAB.setVisibility(View.VISIBLE);
				toolbarAB.startAnimation(animation);
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (Globals.useNotchAreaInImageViewer) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			} else {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
		} else {
			if (CommonFunctions.isCurrentUserDeviceOwner(this)) {
				//0 clears all System UI visibility flags
				getWindow().getDecorView().setSystemUiVisibility(0);
			} else {
				RelativeLayout relativeLayout = findViewById(R.id.mainRelativeLayout);
				if (relativeLayout != null) {
					relativeLayout.setSystemUiVisibility(0);
				}
			}
		}

		animateBottomAppBarVisibility(true);

		mActionBarVisible = true;
	}


	/**
	 * The receiver is registered here and removed in onPause, so broadcasts sent while the
	 * activity is paused are not received.
	 */
	@Override
	public void onResume() {
		super.onResume();

		registerBroadcastReceivers();

		if (Globals.keepScreenOnInMediaViewer)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Full brightness takes precedence; otherwise the custom value is applied when it is
		// remembered or was changed in this session.
		if (Globals.maximumBrightness) {
			android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			getWindow().setAttributes(lp);
		} else if (Globals.rememberCustomBrightness || mBrightnessChanged) {
			android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = Globals.customBrightnessValue;
			getWindow().setAttributes(lp);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregistering is wrapped so a failure there is only printed.
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Pausing always ends a running slideshow; it does not resume on return.
		stopSlideshow();
	}

	@Override
	public void onDestroy() {
		// After this mTileReader is null; the two image managers are quit if they exist.
		super.onDestroy();
		mTileReader.getLooper().quit();
		mTileReader.clearTiles();
		mTileReader = null;

		if (mImageManager != null) {
			mImageManager.quit();
		}

		if (mBlurredImageManager != null) {
			mBlurredImageManager.quit();
		}
	}

	/**
	 * A null errorMessage means success; otherwise it is shown as is. The task codes are
	 * TASK_DELETE_IMAGES, TASK_MOVE_TO_RECYCLE_BIN and TASK_MOVE_TO_RECYCLE_BIN_USING_MEDIA_STORE,
	 * TASK_REMOVE_FROM_RECYCLE_BIN and TASK_COPY_MOVE_IMAGES.
	 */
	public void onLongTaskServiceCompleted(int taskType, String errorMessage) {
		// Each case shows the error message, or a success text when it is null, then updates the
		// shown list.
		switch (taskType) {
			case LongTaskService.TASK_DELETE_IMAGES: { //delete images
				if (errorMessage == null) {
					errorMessage = getResources().getString(R.string.listOfImages_finishedDeletingFiles);
				}

				//notify user that action has been completed successfully, or not
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

				removeImageFromDisplay();

			}
			break;
			case LongTaskService.TASK_MOVE_TO_RECYCLE_BIN:
			case LongTaskService.TASK_MOVE_TO_RECYCLE_BIN_USING_MEDIA_STORE: { //move to recycle bin
				if (errorMessage == null) {
					errorMessage = getResources().getString(R.string.listOfImages_finishedMovingMediaToRecycleBin);
				}

				//notify user that action has been completed successfully, or not
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

				removeImageFromDisplay();
			}
			break;
			case LongTaskService.TASK_REMOVE_FROM_RECYCLE_BIN: { //remove from recycle bin
				if (errorMessage == null) {
					errorMessage = getResources().getString(R.string.listOfImages_finishedRemovingMediaFromRecycleBin);
				}

				//notify user that action has been completed successfully, or not
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

				removeImageFromDisplay();
			}
			break;
			case LongTaskService.TASK_COPY_MOVE_IMAGES: { //copy or move images
				// The message is kept in its own variable so errorMessage still tells below
				// whether the task succeeded.
				String message = errorMessage;
				if (message == null) {
					message = getResources().getString(R.string.listOfImages_finishedCopyingMovingFiles);
				}

				//notify user that action has been completed successfully, or not
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();

				Globals.mFolderScannerData.restartFolderScannerService(Globals.ReloadFolderDataType.rfdReloadAlways);

				//a successfully moved image is no longer in this folder
				if (!mIsCopy && errorMessage == null) {
					// The index is read before removal. Example: index 4 of 5 items; after removal
					// size is 4, 4 > 3, so position becomes 3.
					int position = mImageManager.getCurrentIndex();
					mImageManager.mImageItems.remove(mImageManager.getCurrentItem());

					//check if our position is out of bonds, if this is true, we want to set  position to n-1
					if (position > mImageManager.mImageItems.size() - 1)
						position = position - 1;
					refresh(position);
				}
			}
			break;
		}
	}

	/**
	 * Removes the current item from the list and shows a neighbour. Example: index 2 of 3 becomes
	 * index 1 of 2; removing the only item leaves position -1.
	 */
	void removeImageFromDisplay() {
		int position = mImageManager.getCurrentIndex();
		mImageManager.mImageItems.remove(mImageManager.getCurrentItem());

		//check if our position is out of bonds, if this is true, we want to set  position to n-1
		if (position > mImageManager.mImageItems.size() - 1)
			position = position - 1;
		// Rebuilds the pager from the shortened list.
		refresh(position);
	}

	//refresh Image Pager, so that displayed items stay in sync with the list
	void refresh(int position) {
		//check if we should proceed
		if (mImageManager.mImageItems == null)
			return;

		if (mMainPageAdapter == null)
			return;

		//NOTE: List in Manager has been already synced
		mMainPageAdapter.setItems(mImageManager.mImageItems);


		// The manager is centred on the new position before the adapter is notified, so the pages
		// that are rebuilt load around it.
		mImageManager.centerOnIndex(position);
		//lets notify ImagePager and invalidate images
		mMainPageAdapter.notifyDataSetChanged();

		mViewPager.setCurrentItem(position, false);
	}

	/**
	 * Gives a loaded bitmap to the page showing that path, if it is within one page of the current
	 * one; pages further away are not searched.
	 */
	void refreshFragmentWithPath(String imagePath) {
		int centerIndex = mViewPager.getCurrentItem();
		// Example: at page 0 the loop tries -1, 0 and 1, skipping -1 and anything at or past the
		// adapter's count.
		for (int i = centerIndex - NUM_OFF_SCREEN_PAGES_ON_EACH_SIDE; i <= centerIndex + NUM_OFF_SCREEN_PAGES_ON_EACH_SIDE; i++) {
			if (i >= 0 && i < mMainPageAdapter.getCount()) {
				ImageViewerFragment fragment = getFragmentByIndex(i);
				if (fragment.getImageItem() != null)
					if (fragment.getImageItem().imagePath.equals(imagePath)) {
						fragment.setBitmap();
					}
			}
		}
	}

	/**
	 * Stores the path as pending, then either asks for one folder's access on API 26 and later,
	 * lets the helper show a permission dialog, or opens the rename dialog at once.
	 */
	public void renameImage() {
		ImageAdapterItem item = mImageManager.getCurrentItem();
		if (item == null)
			return;

		ArrayList<String> pathsUrls = new ArrayList<String>();
		pathsUrls.add(item.imagePath);
		mImagesToRenameAfterReceivedPermissions.clear();
		mImagesToRenameAfterReceivedPermissions.addAll(pathsUrls);
		int howManyNeedAccess = FolderPermissionsHelper.getNumFoldersWithoutPermissionsByPath(pathsUrls);
		boolean oneFolderNeedsAccess = howManyNeedAccess == 1;

		// On older APIs this branch is skipped and the general permission check below decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (oneFolderNeedsAccess) {
				CommonFunctions.askForOneFolderPermissionAndPerformFileOperation(mRenameAfterOpenPermissionsDialogLauncher, pathsUrls, this);
				return;
			}
		}

		if (FolderPermissionsHelper.checkFilesPermissionsAndShowDialogIfNeeded(
				pathsUrls, this, mRenameAfterOpenPermissionsDialogLauncher)
		) {
			return;
		} else {
			renameImageInternal();
			mImagesToRenameAfterReceivedPermissions.clear();
		}
	}

	/**
	 * Callers have already checked that a current item exists; the dialog renames whatever item is
	 * current when it runs.
	 */
	void renameImageInternal() {
		ImageAdapterItem item = mImageManager.getCurrentItem();

		ArrayList<String> pathsUrls = new ArrayList<String>();
		pathsUrls.add(item.imagePath);
		CommonFunctions.openRenameImageDialog(item, this);
	}

	/**
	 * Registered as a field initializer, so registration happens while the activity is
	 * constructed, before it starts, as the Activity Result API requires. A granted tree uri gets
	 * persistent read and write access; then, if paths are pending and access is now present, the
	 * rotation is repeated.
	 */
	ActivityResultLauncher<Intent> mRotateAfterOpenPermissionsDialogLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == Activity.RESULT_OK) {
						if (result.getData() != null) {
							Uri treeUri = result.getData().getData();
							if (treeUri != null) {
								getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
										Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							}
						}

						if (mImagesToRotateAfterReceivedPermissions.size() == 0) { //nothing left to rotate
							return;
						}

						if (FolderPermissionsHelper.showNoPermissionDialogIfNeeded(mImagesToRotateAfterReceivedPermissions, ViewImageActivity.this)) {
							return;
						}

						try {
							rotateFilesUsingSAF(mImagesToRotateAfterReceivedPermissions, mRotationAfterReceivedPermissions, mAngleAfterReceivedPermissions);
						} catch (Exception ex) {
							CommonFunctions.showErrorMessage("Error occurred. We are aware of this error, however we can not reproduce it on our side, which makes it hard to fix it. We would greatly appreciate if you could contact our support.", getSupportFragmentManager());
						}
						mImagesToRotateAfterReceivedPermissions.clear();
						return;
					}
				}
			}
	);

	/**
	 * After the user grants a folder, the tree uri is persisted and, unless a no-permission dialog
	 * is shown, the rename dialog opens for the current item.
	 */
	ActivityResultLauncher<Intent> mRenameAfterOpenPermissionsDialogLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == Activity.RESULT_OK) {
						if (result.getData() != null) {
							Uri treeUri = result.getData().getData();
							if (treeUri != null) {
								getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
										Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							}
						}

						if (FolderPermissionsHelper.showNoPermissionDialogIfNeeded(mImagesToRotateAfterReceivedPermissions, ViewImageActivity.this)) {
							return;
						}

						renameImageInternal();
						mImagesToRotateAfterReceivedPermissions.clear();
					}
				}
			}
	);

	//AndroidMediaStoreAPI
	ActivityResultLauncher<IntentSenderRequest> mDeleteMediaFileLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					// The system delete confirmation was accepted; no service broadcast follows on
					// this path, so the item is removed from display here.
					if (result.getResultCode() == Activity.RESULT_OK) {
						removeImageFromDisplay();
					}
				}
			});

	/**
	 * After the user approves the write request, the stored uris are moved to the recycle bin
	 * through the media store, then cleared.
	 */
	ActivityResultLauncher<IntentSenderRequest> mMoveToRecycleBinUsingMediaStoreAPILauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == Activity.RESULT_OK) {
						CommonFunctions.moveImagesToRecycleBinUsingMediaStore(mUrisToMoveToRecycleBinAfterReceivedPermissions);
						mUrisToMoveToRecycleBinAfterReceivedPermissions.clear();
					}
				}
			}
	);

	/**
	 * Menu items pass 90 for right, -90 for left and 180 for a half turn. The path, type and angle
	 * are stored before the permission check so the rotate launcher can finish the job.
	 */
	public void performRotateInternal(Globals.RotateType rotateType, int angle) {
		ImageAdapterItem item = mImageManager.getCurrentItem();
		if (item == null)
			return;

		ArrayList<String> pathsUrls = new ArrayList<String>();
		pathsUrls.add(item.imagePath);
		int howManyNeedAccess = FolderPermissionsHelper.getNumFoldersWithoutPermissionsByPath(pathsUrls);
		boolean oneFolderNeedsAccess = howManyNeedAccess == 1;

		// Cleared before filling so only the current request is pending.
		mImagesToRotateAfterReceivedPermissions.clear();
		mRotationAfterReceivedPermissions = rotateType;
		mAngleAfterReceivedPermissions = angle;

		mImagesToRotateAfterReceivedPermissions.addAll(pathsUrls);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (oneFolderNeedsAccess) {
				CommonFunctions.askForOneFolderPermissionAndPerformFileOperation(mRotateAfterOpenPermissionsDialogLauncher, pathsUrls, this);
				return;
			}
		}

		if (FolderPermissionsHelper.checkFilesPermissionsAndShowDialogIfNeeded(
				pathsUrls, this, mRotateAfterOpenPermissionsDialogLauncher)
		) {
			return;
		} else {
			try {
				rotateFilesUsingSAF(pathsUrls, rotateType, angle);
			} catch (Exception ex) {
				CommonFunctions.showErrorMessage("Error occurred. We are aware of this error, however we can not reproduce it on our side, which makes it hard to fix it. We would greatly appreciate if you could contact our support.", getSupportFragmentManager());
			}
			mImagesToRotateAfterReceivedPermissions.clear();
		}
	}

	/**
	 * The file is rotated first; the on-screen rotation of the current item follows only when
	 * CommonFunctions.rotateImages reports success.
	 */
	void rotateFilesUsingSAF(ArrayList<String> selectedImages, Globals.RotateType rotateType, int angle) {
		if (selectedImages.size() == 0) {
			return;
		}

		// An empty list returns before this call.
		boolean success = CommonFunctions.rotateImages(selectedImages, rotateType);

		if (success) {
			ImageAdapterItem item = mImageManager.getCurrentItem();
			if (item == null)
				return;

			rotateOnScreen(item, angle);
		}
	}

	/**
	 * Adds the requested turn to the rotation already in the item's matrix. Example: a matrix at
	 * 90 plus 90 gives 180, mapped to 3.
	 */
	public int getFixedOrientation(Matrix matrix, int angle) {
		float matrixRotation = CommonFunctions.getRotation(matrix);
		float fixedRotation = matrixRotation + angle;
		return getFixedOrientation(fixedRotation);
	}

	//maps a rotation angle to an EXIF orientation value
	public int getFixedOrientation(float fixedRotation) {
		// A turn past 225 degrees equals that turn less a full circle: 270 is -90 and 360 is 0.
		if (fixedRotation > 225)
			fixedRotation -= 360;
		// Examples: 0 gives 1, 90 gives 6, -90 gives 8, 180 and -180 give 3, and 270 becomes -90
		// and gives 8.
		if (fixedRotation > -45 && fixedRotation < 45) {
			return 1;
		} else if (fixedRotation > 45 && fixedRotation < 135) {
			return 6;
		} else if (fixedRotation < -45 && fixedRotation > -135) {
			return 8;
		} else if (fixedRotation < -135 && fixedRotation > -225) {
			return 3;
		} else if (fixedRotation < -225 && fixedRotation > -225) {
			return 3;
		} else if (fixedRotation < -225 && fixedRotation > -305) {
			return 6;
		} else {
			return 3;
		}
	}

	/**
	 * Sets the new EXIF orientation on the item, redraws, and animates the turn in the current
	 * view.
	 */
	public void rotateOnScreen(ImageAdapterItem imageItem, int angle) {
		int orientationToSet = getFixedOrientation(imageItem.matrix, angle);


		if (imageItem == null) {
			return;
		}

		// Videos are refused with a toast and left unchanged.
		if (imageItem.isVideo == 1){
			Toast.makeText(this, R.string.imageViewer_cantRotateVideos, Toast.LENGTH_LONG).show();
			return;
		}

		imageItem.setRotationInImageViewer(orientationToSet);

		getCurrentFragment().invalidate();

		if (getCurrentFragment() != null && getCurrentFragment().mImageView != null)
			getCurrentFragment().mImageView.rotateImage(Globals.AnimationType.BACK_FROM_ROTATE_ZOOM);
	}

	/**
	 * The confirmation dialog appears only when it is enabled and every file goes through SAF; its
	 * text says move to recycle bin when the bin is in use and this is not the bin itself.
	 */
	void deleteImage() {
		ArrayList<String> pathsUrls = new ArrayList<String>();

		//if item is null, we prevent error by returning
		if (mImageManager.getCurrentItem() == null)
			return;

		pathsUrls.add(mImageManager.getCurrentItem().imagePath);
		Globals.FileOperationsType fileOperationsType = CommonFunctions.getFileOperationsType(pathsUrls);

		// Other operation types go straight to deleteImageWithProtection without this dialog.
		if (Globals.deleteConfirmationInImageViewer && fileOperationsType == Globals.FileOperationsType.SAF_FOR_ALL_FILES) {
			final CustomizableDialogFragment fragment = (CustomizableDialogFragment) CustomizableDialogFragment.newInstance(
					CommonFunctions.getString(R.string.general_confirm),
					CommonFunctions.getString(Globals.useRecycleBin && !mIsRecycleBin ?
							R.string.imageViewer_confirmMoveToRecycleBin : R.string.imageViewer_confirmImageDelete));
			fragment.addPositiveButton(R.string.general_confirm, () -> {
				deleteImageWithProtection();
				fragment.dismiss();
			});
			fragment.addNeutralButton(R.string.general_cancel, () -> fragment.dismiss());
			fragment.show(getSupportFragmentManager(), "customizable_dialog");
		} else {
			deleteImageWithProtection();
		}
	}

	/**
	 * When deleting is protected, the action runs only after a correct PIN or pattern; cancelling
	 * the dialog does nothing.
	 */
	void deleteImageWithProtection() {
		if (Globals.usePinPatternProtection && Globals.protectDeletingFiles) {
			PinPatternDialogFragment dialog = PinPatternDialogFragment.newInstance(2, Globals.currentProtectionString, Globals.isUsingPin);
			dialog.setOnExistingPinPatternListener(new PinPatternDialogFragment.OnExistingPinPatternListener() {
				@Override
				public void onDialogCanceled() {

				}

				@Override
				public void onPinPatternCorrect() {
					deleteImageOrMoveToRecycleBin();
				}
			});
			dialog.show(getSupportFragmentManager(), "pin pattern");
		} else {
			deleteImageOrMoveToRecycleBin();
		}
	}

	/**
	 * Three outcomes: recycle bin in use and not viewing it moves the file there; no bin and not
	 * viewing it deletes; viewing the bin removes the item from it.
	 */
	void deleteImageOrMoveToRecycleBin() {
		ArrayList<String> pathsUrls = new ArrayList<String>();

		//if item is null, we prevent error by returning
		if (mImageManager.getCurrentItem() == null)
			return;

		pathsUrls.add(mImageManager.getCurrentItem().imagePath);
		Globals.FileOperationsType fileOperationsType = CommonFunctions.getFileOperationsType(pathsUrls);

		if (Globals.useRecycleBin && !mIsRecycleBin) {
			moveImageToRecycleBinInternal(fileOperationsType);
		} else if (!mIsRecycleBin) {
			deleteImageInternal(fileOperationsType);
		} else {
			removeImageFromRecycleBinInternal();
		}
	}

	//move to the RecycleBin
	void moveImageToRecycleBinInternal(Globals.FileOperationsType fileOperationsType) {
		ArrayList<String> pathsToDelete = new ArrayList<String>();
		//if item is null, we prevent error by returning
		if (mImageManager.getCurrentItem() == null)
			return;

		pathsToDelete.add(mImageManager.getCurrentItem().imagePath);
		int howManyNeedAccess = FolderPermissionsHelper.getNumFoldersWithoutPermissionsByPath(pathsToDelete);
		boolean oneFolderNeedsAccess = howManyNeedAccess == 1;

		// SAF files go through the folder permission flow; other types use a media store write
		// request.
		if (fileOperationsType == Globals.FileOperationsType.SAF_FOR_ALL_FILES) {
			mImagesToMoveToRecycleBinAfterReceivedPermissions.clear();
			mImagesToMoveToRecycleBinAfterReceivedPermissions.addAll(pathsToDelete);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (oneFolderNeedsAccess) {
					CommonFunctions.askForOneFolderPermissionAndPerformFileOperation(mMoveToRecycleBinAfterOpenPermissionsDialogLauncher, pathsToDelete, this);
					return;
				}
			}

			if (FolderPermissionsHelper.checkFilesPermissionsAndShowDialogIfNeeded(
					pathsToDelete, this, mMoveToRecycleBinAfterOpenPermissionsDialogLauncher)
			) {
				return;
			} else {
				CommonFunctions.moveImagesToRecycleBinUsingSAF(pathsToDelete);
				mImagesToMoveToRecycleBinAfterReceivedPermissions.clear();
			}
		} else {
			moveImagesToRecycleBinUsingCreateWriteRequest(pathsToDelete);
		}
	}

	/**
	 * Does nothing below API 30 or for an empty list. Every path must map to a media store uri;
	 * one unmapped path reports an error and stops the whole request.
	 */
	void moveImagesToRecycleBinUsingCreateWriteRequest(ArrayList<String> selectedImages) {
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return;
		}

		if (selectedImages.size() == 0)
			return;

		ArrayList<Uri> uris = new ArrayList<>();
		mUrisToMoveToRecycleBinAfterReceivedPermissions.clear();
		for (String path : selectedImages) {
			Uri uri = CommonFunctions.GetMediaStoreURIFromPath(path, ViewImageActivity.this);
			// The failing path is sent to Bugsnag before the error dialog is shown.
			if (uri == null) {
				Bugsnag.notify(new Exception("Notified exception : path = " + path));
				CommonFunctions.showErrorMessage("Error occurred. We are aware of this error, however we can not reproduce it on our side, which makes it hard to fix it. We would greatly appreciate if you could contact our support.", getSupportFragmentManager());
				return;
			}

			uris.add(uri);
			// Kept as strings so the launcher callback can pass them on after approval.
			mUrisToMoveToRecycleBinAfterReceivedPermissions.add(uri.toString());
		}
		PendingIntent pi = MediaStore.createWriteRequest(getContentResolver(), uris);
		if (pi != null) {
			IntentSender intentSender = pi.getIntentSender();
			IntentSenderRequest senderRequest = new IntentSenderRequest.Builder(intentSender).build();
			mMoveToRecycleBinUsingMediaStoreAPILauncher.launch(senderRequest);
		}
	}

	/**
	 * Moves the list stored by moveImageToRecycleBinInternal, not the argument.
	 */
	@Override
	void moveImagesToRecycleBinUsingSAFInternal(ArrayList<String> pathsToDelete) {
		CommonFunctions.moveImagesToRecycleBinUsingSAF(mImagesToMoveToRecycleBinAfterReceivedPermissions);
	}

	//delete image from the RecycleBin
	void removeImageFromRecycleBinInternal() {
		ArrayList<String> pathsUrls = new ArrayList<String>();

		if (mImageManager.getCurrentItem() == null)
			return;

		ArrayList<ImageAdapterItem> imagesToDelete = new ArrayList<>();
		imagesToDelete.add(mImageManager.getCurrentItem());

		// The bin removal takes item objects, not paths.
		CommonFunctions.removeImagesFromRecycleBin(imagesToDelete);
	}

	/**
	 * SAF files use the folder permission flow and the long task service; media store files use a
	 * delete request whose result comes back through mDeleteMediaFileLauncher. Other types do
	 * nothing here.
	 */
	void deleteImageInternal(Globals.FileOperationsType fileOperationsType) {
		ArrayList<String> pathsToDelete = new ArrayList<String>();
		//if item is null, we prevent error by returning
		if (mImageManager.getCurrentItem() == null)
			return;

		pathsToDelete.add(mImageManager.getCurrentItem().imagePath);
		int howManyNeedAccess = FolderPermissionsHelper.getNumFoldersWithoutPermissionsByPath(pathsToDelete);
		boolean oneFolderNeedsAccess = howManyNeedAccess == 1;

		// The path is stored as pending before any permission request.
		if (fileOperationsType == Globals.FileOperationsType.SAF_FOR_ALL_FILES) {
			mImagesToDeleteAfterReceivedPermissions.clear();
			mImagesToDeleteAfterReceivedPermissions.addAll(pathsToDelete);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (oneFolderNeedsAccess) {
					CommonFunctions.askForOneFolderPermissionAndPerformFileOperation(mDeleteAfterOpenPermissionsDialogLauncher, pathsToDelete, this);
					return;
				}
			}

			if (FolderPermissionsHelper.checkFilesPermissionsAndShowDialogIfNeeded(
					pathsToDelete, this, mDeleteAfterOpenPermissionsDialogLauncher)
			) {
				return;
			} else {
				deleteFilesUsingSAF(pathsToDelete);
				mImagesToDeleteAfterReceivedPermissions.clear();
			}
		} else if (fileOperationsType == Globals.FileOperationsType.MEDIA_STORE_API) {
			CommonFunctions.deleteWithCreateDeleteRequest(pathsToDelete, mDeleteMediaFileLauncher);
		}
	}

	/**
	 * Built once in startSlideshowInternal and reused, so the same instance is posted, reposted
	 * from videoPlayFinished and removed in stopSlideshow.
	 */
	private Runnable mSlideshowRunnable = null;
	/**
	 * The first step runs one full interval after the call, not at once.
	 */
	public void startSlideshowInternal() {
		if (mSlideshowRunnable == null) {
			mSlideshowRunnable = () -> {
				if (mMainPageAdapter == null)
					return;

				if (!mIsSlideshow) {
					stopSlideshow();
					return;
				}

				// Each step forces a 1500 ms swipe; stopSlideshow puts the normal duration back.
				setSwipeDuration(1500);

				//true when the last item is reached and the slideshow does not loop
				boolean reachedEnd = true;
				int limit;
				int increment;
				int finish;
				// Forward runs from 0 to count-1 and wraps to 0; reversed runs down to 0 and wraps
				// to count-1. Example forward with 5 items: limit 4, finish 0.
				if (!Globals.mIsSlideshowReversed) {
					limit = mMainPageAdapter.getCount() - 1;
					increment = 1;
					finish = 0;
				} else {
					finish = mMainPageAdapter.getCount() - 1;
					increment = -1;
					limit = 0;
				}

				// At the limit, a looping slideshow wraps; otherwise reachedEnd stays true and no
				// next step is scheduled.
				if (mViewPager.getCurrentItem() == limit) {
					if (Globals.loopSlideshow) {
						// The transformer is removed so the jump back to the start is drawn
						// without a transition.
						mViewPager.setPageTransformer(true, null);
						mViewPager.setCurrentItem(finish, false);
						reachedEnd = false;
					}
				} else {
					try {
						//transition 19 switches pages without animation
						if (Globals.slideshowTransition == 19) {
							mViewPager.setCurrentItem(mViewPager.getCurrentItem() + increment, false);
						} else {
							setViewPagerTransition(Globals.slideshowTransition);
							mViewPager.setCurrentItem(mViewPager.getCurrentItem() + increment);
						}
					} catch (Exception ex) {
						// Records the pager position and count in Globals.mExtendedDebugData, then
						// rethrows the exception.
						Globals.mExtendedDebugData = "CurrentItem = " + mViewPager.getCurrentItem()
								+ ", total size = " + mMainPageAdapter.getCount();
						throw ex;
					}
					reachedEnd = false;
				}

				ImageAdapterItem item = mImageManager.getCurrentItem();
				if (item == null)
					return;

				//a fully played video schedules the next step when it finishes
				if (item.isVideo == 0 || !Globals.playFullVideoInSlideshow) {
					if (!reachedEnd) {
						// The interval is in seconds: a setting of 5 posts the next step after
						// 5000 ms.
						mSlideshowHandler.postDelayed(mSlideshowRunnable, Globals.slideshowInterval * 1000L);
					} else {
						setViewPagerTransition(Globals.mediaViewerTransition);
					}
				}
			};
		}

		// Called again on a running slideshow, this posts a second copy of the runnable.
		mSlideshowHandler.postDelayed(mSlideshowRunnable, Globals.slideshowInterval * 1000L);
	}

	/**
	 * Does nothing unless mIsSlideshow is set. Hides the toolbars, then shuffles and restarts at
	 * page 0, or applies the slideshow transition, before scheduling the first step.
	 */
	void startSlideshow() {
		if (mIsSlideshow) {
			hideActionBar();

			// Shuffling reorders the manager's list and rebuilds the adapter from it, so the pager
			// must be reset to page 0.
			if (Globals.mShuffleSlideshow) {

				shuffleImages();
				mPreviousCenteredIndex = 0;
				setDataSource(mImageManager.mImageItems);
				mImageManager.centerOnIndex(0);

				mViewPager.setCurrentItem(0, false);
				mViewPager.invalidate();

			} else {

				setViewPagerTransition(Globals.slideshowTransition);
				if (mMainPageAdapter != null)
					mMainPageAdapter.notifyDataSetChanged();
			}

			startSlideshowInternal();
		}
	}

	/**
	 * Called from onPause and from the slideshow menu item; the toast appears only if a slideshow
	 * was running. Pending steps are dropped and the normal swipe duration and transition are
	 * restored.
	 */
	public void stopSlideshow() {
		if (mIsSlideshow)
			Toast.makeText(this, R.string.imageViewer_slideshowHasBeenStopped, Toast.LENGTH_SHORT).show();

		// A null token removes every callback and message on this handler.
		mSlideshowHandler.removeCallbacksAndMessages(null);

		mIsSlideshow = false;

		setSwipeDuration(0);
		setViewPagerTransition(Globals.mediaViewerTransition);

		invalidateCurrentAndOffscreenFragments();
	}

	/**
	 * Values 1 to 18 each install a transformer, all with reversed drawing order; any other value
	 * leaves the current transformer unchanged.
	 */
	void setViewPagerTransition(int transitionType) {
		switch (transitionType) {
			case 1:
				mViewPager.setPageTransformer(true, new SimpleTransformer());
				break;
			case 2:
				mViewPager.setPageTransformer(true, new AccordionTransformer());
				break;
			case 3:
				mViewPager.setPageTransformer(true, new AlphaAndScalePageTransformer());
				break;
			case 4:
				mViewPager.setPageTransformer(true, new CubeOutTransformer());
				break;
			case 5:
				mViewPager.setPageTransformer(true, new DepthPageTransformer());
				break;
			case 6:
				mViewPager.setPageTransformer(true, new FadePageTransformer());
				break;
			case 7:
				mViewPager.setPageTransformer(true, new FanTransformer());
				break;
			case 8:
				mViewPager.setPageTransformer(true, new FlipHorizontalTransformer());
				break;
			case 9:
				mViewPager.setPageTransformer(true, new ForegroundToBackgroundTransformer());
				break;
			case 10:
				mViewPager.setPageTransformer(true, new GateTransformer());
				break;
			case 11: {
				MyParallaxPageTransformer parallaxPageTransformer = new MyParallaxPageTransformer()
						.addViewToParallax(new MyParallaxPageTransformer.ParallaxTransformInformation(R.id.imageView, 2f, 2f));
				mViewPager.setPageTransformer(true, parallaxPageTransformer);

				break;
			}
			case 12:
				mViewPager.setPageTransformer(true, new RotateDownPageTransformer());
				break;
			case 13:
				mViewPager.setPageTransformer(true, new RotateUpTransformer());
				break;
			case 14:
				mViewPager.setPageTransformer(true, new ScaleInOutTransformer());
				break;
			case 15:
				mViewPager.setPageTransformer(true, new TabletTransformer());
				break;
			case 16:
				mViewPager.setPageTransformer(true, new StackTransformer());
				break;
			case 17:
				mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
				break;
			case 18:
				mViewPager.setPageTransformer(true, new ZoomOutSlideTransformer());
				break;
		}
	}

	private void shuffleImages() {
		//check if we should proceed
		if (mImageManager == null)
			return;

		if (mImageManager.mImageItems == null)
			return;

		int itemsCount = mImageManager.mImageItems.size();
		if (itemsCount == 0)
			return;
		// Seeded from the current time, so each slideshow gets a different order.
		Random r = new Random(System.currentTimeMillis());

		//shuffle by swapping random pairs
		int swapCount = itemsCount * 10;
		// Performs ten random swaps per item; for 4 items that is 40 swaps. A swap may pick the
		// same index twice, which leaves the list unchanged.
		for (int i = 1; i <= swapCount; i++) {
			int firstElement = r.nextInt(itemsCount);
			int secondElement = r.nextInt(itemsCount);

			//now, lets' swap elements
			ImageAdapterItem tempItem = mImageManager.mImageItems.get(secondElement);
			mImageManager.mImageItems.set(secondElement, mImageManager.mImageItems.get(firstElement));
			mImageManager.mImageItems.set(firstElement, tempItem);
		}
	}

	/**
	 * Toggles the favourite mark for the current page's image and updates the bottom bar icon;
	 * with no fragment or item it does nothing.
	 */
	public void toggleFavorite() {
		ImageViewerFragment fragment = getFragmentByIndex(mViewPager.getCurrentItem());
		if (fragment == null)
			return;
		if (fragment.getImageItem() == null)
			return;
		MetadataManager.toggleFavoriteImage(fragment.getImageItem().imagePath);

		setFavoriteIcon();
	}

	/**
	 * Called after a toggle, when the bottom bar changes size and once while the pager settles, so
	 * the icon follows the page being shown.
	 */
	public void setFavoriteIcon() {
		if (mViewPager == null)
			return;

		ImageViewerFragment fragment = getFragmentByIndex(mViewPager.getCurrentItem());
		if (fragment == null)
			return;
		if (fragment.getImageItem() == null)
			return;
		ImageAdapterItem item = fragment.getImageItem();

		mBottomAppBar.setIconForItem(R.id.toggleImageFavoriteMenuItem, MetadataManager.isFavoriteImage(item.imagePath));
	}

	/**
	 * Updated on every page selection, so the result carries the last page the user selected.
	 */
	public void setReturnResult(int selectedImagePosition) {
		Intent intent = new Intent();
		intent.putExtra("selectedImagePosition", selectedImagePosition);
		setResult(RESULT_OK, intent);
	}

	/**
	 * With no app able to edit, ActivityNotFoundException is caught and a toast is shown.
	 */
	public void editImage() {
		try {
			ImageAdapterItem item = mImageManager.getCurrentItem();
			if (item == null)
				return;
			CommonFunctions.editOneImage(item.imagePath, this);
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(this, R.string.general_noAppToEdit, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * For a non-file uri, the media store path is looked up first. When the media store knows that
	 * path, the whole parent folder is loaded, sorted with mode 6, and mImagePath is set to the
	 * opened file; a folder that the media store lists no image of takes the scanner's images of
	 * it. A uri without a known path is shown as a single item with actions hidden. An
	 * intent with no uri shows Globals.mTempListOfImages.
	 */
	public void setDataSource(Intent data) {
		// A file scheme is used as is; any other scheme is tried through the media store.
		Uri imageUri = data.getData();

		if (imageUri != null) {
			boolean isFileScheme = false;

			if (imageUri.getScheme() != null && imageUri.getScheme().equals("file")) {
				isFileScheme = true;
			}

			// A SecurityException in the lookup leaves the path null, which leads to the
			// single-item display below.
			String path = isFileScheme ? imageUri.getPath() : null;
			if (!isFileScheme) {
				try {
					path = CommonFunctions.getRealPathFromMediaStoreURI(this, imageUri);
				} catch (SecurityException securityException) {
					securityException.printStackTrace();
				}

				if (path != null) {
					// An id of 0 means the media store does not know the path, so the uri is
					// treated as content without a file path.
					long imageId = CommonFunctions.GetMediaStoreImageIdFromPath(path, Globals.mApplicationContext);

					//known to the media store, so it can be opened by path
					if (imageId != 0)
						isFileScheme = true;
				}
			}

			if (isFileScheme) {
				// Holds the file path for a moment and is replaced by its parent folder below.
				mPathFromActionView = path;

				if (path != null) {
					mImagePath = path;
					File file = new File(mPathFromActionView);
					mPathFromActionView = file.getParent();

					ArrayList<ImageAdapterItem> imageAdapterItems = new ArrayList<>();
					String folderPath = file.getParent();

					ArrayList<FolderAdapterItem> folderAdapterItems = FolderScannerService.getImagesFromFolder(this, folderPath);
					// The first folder returned by the scanner supplies the list, sorted with mode
					// 6.
					if (folderAdapterItems != null && folderAdapterItems.size() >= 1) {
						imageAdapterItems = folderAdapterItems.get(0).mImages;
						ImageAdapterItemSorts.sortItems(imageAdapterItems, folderPath, 6);
					}
					if (imageAdapterItems.isEmpty()) {
						CommonFunctions.loadFolderData(folderPath, null, imageAdapterItems, null);
					}

					if (imageAdapterItems != null) {
						setDataSource(imageAdapterItems);
					}
				}
			} else {
				//content without a file path: show only this image and no actions

				ImageAdapterItem imageAdapterItem = new ImageAdapterItem();
				// A random UUID serves as the key for this item, so the bitmap cache and
				// refreshFragmentWithPath can match it.
				imageAdapterItem.imagePath = UUID.randomUUID().toString();
				imageAdapterItem.uri = imageUri;

				ArrayList<ImageAdapterItem> imageAdapterItems = new ArrayList<>();
				imageAdapterItems.add(imageAdapterItem);

				mImageManager.mImageItems = new ArrayList<>();
				mImageManager.mImageItems.addAll(imageAdapterItems);

				Point sourceMaximumMipmapSize = new Point();
				// The uri's content is copied and decoded right away, before the pager is laid
				// out.
				Bitmap tempBitmap = loadImage(imageUri, sourceMaximumMipmapSize);

				setDataSource(imageAdapterItems);
				// Marked as laid out so onImageLoaded applies the bitmap at once instead of
				// queueing it.
				mLayoutIsSet = true;

				onImageLoaded(tempBitmap, imageAdapterItem.imagePath, sourceMaximumMipmapSize, false, imageAdapterItem);
				mShowActions = false;
			}

		} else { //no uri: show the list prepared by the caller
			// A null list leaves the data source unchanged.
			setDataSource(Globals.mTempListOfImages);
		}
	}

	/**
	 * Copies the given list into a new list, builds a new adapter on it, and attaches the layout
	 * and page listeners; a null list does nothing.
	 */
	public void setDataSource(ArrayList<ImageAdapterItem> imageAdapterItems) {
		if (imageAdapterItems == null)
			return;

		// A new list, so later removals do not change the caller's list; the items themselves are
		// shared.
		mImageManager.mImageItems = new ArrayList<>();
		mImageManager.mImageItems.addAll(imageAdapterItems);

		// A fresh adapter each time, sharing the activity's TileReader.
		mMainPageAdapter = new ImageViewerPagerAdapter(getSupportFragmentManager(), mTileReader);
		mMainPageAdapter.setItems(mImageManager.mImageItems);

		mViewPager.setAdapter(mMainPageAdapter);

		// Keeps one page on each side alive, matching refreshFragmentWithPath.
		mViewPager.setOffscreenPageLimit(NUM_OFF_SCREEN_PAGES_ON_EACH_SIDE);
		mViewPager.setPagingEnabled(true);

		mViewPager.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			if (left == 0 && top == 0 && right == 0 && bottom == 0) {
				// Layout has not yet been assigned sensible values, so can be ignored.
				return;
			}

			mLayoutIsSet = true;
		});

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				//once the pager settles on a new item, notify the new and the previous centered fragments
				if (state == ViewPager.SCROLL_STATE_IDLE && mPreviousCenteredIndex != mViewPager.getCurrentItem()) {
					notifyFragmentItIsCentered();
					notifyFragmentItIsNotCentered();
					mPreviousCenteredIndex = mViewPager.getCurrentItem(); //update previous centered item index

					mFixedFavoriteIconOnceWhenSettling = false;
				}

				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					mFixedFavoriteIconOnceWhenSettling = false;
				}

				//refresh the favorite icon once while settling
				if (state == ViewPager.SCROLL_STATE_SETTLING) {
					if (!mFixedFavoriteIconOnceWhenSettling) {
						mFixedFavoriteIconOnceWhenSettling = true;
						setFavoriteIcon();
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(final int position) {
				// The manager centres its loading on the selected page before the tile manager of
				// the current page is rebuilt.
				mImageManager.centerOnIndex(position);

				// Assumes the current fragment exists when a page is selected.
				getCurrentFragment().initializeTileManager(false);

				//center periphery images
				ImageViewerFragment fragment = getFragmentByIndex(mViewPager.getCurrentItem() - 1);
				// Neighbours go back to their default zoom so a page swiped back to shows its
				// whole image.
				if (fragment != null)
					fragment.setDefaultZoom();
				fragment = getFragmentByIndex(mViewPager.getCurrentItem() + 1);
				if (fragment != null)
					fragment.setDefaultZoom();

				// Makes the selected position the activity result on every selection.
				setReturnResult(position);
			}
		});
	}

	/**
	 * Called after the pager has settled on a page other than the previous one, and on the first page once laid out.
	 */
	public void notifyFragmentItIsCentered() {
		// Does nothing when there is no current fragment.
		ImageViewerFragment fragment = getCurrentFragment();
		if (fragment == null)
			return;
		fragment.notifyCentered();
	}

	/**
	 * Called before mPreviousCenteredIndex is updated, so the index still points at the page that
	 * was centred before the settle.
	 */
	public void notifyFragmentItIsNotCentered() {
		//previous centered fragment does not exist
		if (mPreviousCenteredIndex == -1)
			return;

		try {
			//if it still exists, otherwise, we don't care anymore
			ImageViewerFragment fragment = getFragmentByIndex(mPreviousCenteredIndex);
			// A page that no longer exists needs no notice.
			if (fragment == null)
				return;
			fragment.notifyNotCentered();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

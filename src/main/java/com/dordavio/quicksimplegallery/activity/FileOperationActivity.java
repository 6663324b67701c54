/*
 * Keeps the arguments of a pending copy, move, delete or move to the recycle bin in fields, so the
 * same request can run again once access is granted. Each launcher result passes through
 * isGrantedAndKept, then FolderPermissionsHelper checks the stored paths, and the matching hook
 * runs only when it shows no dialog. Copy and move go to LongTaskService as a started service; the
 * other two go to CommonFunctions. onCreate and protectImageViewer also guard entry with the PIN
 * or pattern dialog when the whole app is protected.
 */
package com.dordavio.quicksimplegallery.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.ThemeManager;
import com.dordavio.quicksimplegallery.fragments.PinPatternDialogFragment;
import com.dordavio.quicksimplegallery.services.LongTaskService;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;

import java.util.ArrayList;

/**
 * Base of the screens that copy, move and delete files. A file operation that needs folder access
 * first stores its paths in the lists below, then asks through one of the launchers. Each launcher
 * keeps the granted tree access and, once every folder has access, replays the operation through
 * the matching hook, which subclasses may override.
 */
public class FileOperationActivity extends BaseActivity {

	/**
	 * The fields must be set before the matching launcher starts, because its callback reads them
	 * as they are when the result comes back.
	 */
	String mCopyMoveTargetPath;
	boolean mIsCopy = true;
	ArrayList<String> mImagesToCopyMoveAfterReceivedPermissions = new ArrayList<String>();
	ArrayList<String> mPathsThatNeedPermissionToCopyMoveAfterReceivedPermissions = new ArrayList<String>();
	ArrayList<String> mImagesToDeleteAfterReceivedPermissions = new ArrayList<String>();
	ArrayList<String> mImagesToMoveToRecycleBinAfterReceivedPermissions = new ArrayList<String>();

	/**
	 * Registered as field initialisers, which run while the activity is built and before it
	 * starts, as registerForActivityResult requires.
	 */
	ActivityResultLauncher<Intent> mCopyPermissionsDialogLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> {
				// Copy and move check the separate list of folders that need access, while delete
				// and the recycle bin check the file paths themselves.
				if (isGrantedAndKept(result) && !FolderPermissionsHelper.showNoPermissionDialogIfNeeded(mPathsThatNeedPermissionToCopyMoveAfterReceivedPermissions, this))
					copyFilesUsingSAF(mImagesToCopyMoveAfterReceivedPermissions, mCopyMoveTargetPath, mIsCopy);
			});

	ActivityResultLauncher<Intent> mDeleteAfterOpenPermissionsDialogLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> {
				if (isGrantedAndKept(result) && !FolderPermissionsHelper.showNoPermissionDialogIfNeeded(mImagesToDeleteAfterReceivedPermissions, this))
					deleteFilesUsingSAF(mImagesToDeleteAfterReceivedPermissions);
			});

	ActivityResultLauncher<Intent> mMoveToRecycleBinAfterOpenPermissionsDialogLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> {
				if (isGrantedAndKept(result) && !FolderPermissionsHelper.showNoPermissionDialogIfNeeded(mImagesToMoveToRecycleBinAfterReceivedPermissions, this))
					moveImagesToRecycleBinUsingSAFInternal(mImagesToMoveToRecycleBinAfterReceivedPermissions);
			});

	/**
	 * A tree picked in the system folder picker is kept for good. The folder permissions screen
	 * returns no tree, as it keeps the grants itself.
	 */
	boolean isGrantedAndKept(ActivityResult result) {
		// A cancelled picker or screen returns another code, so nothing runs and the stored lists
		// stay as they were.
		if (result.getResultCode() != Activity.RESULT_OK)
			return false;

		Uri treeUri = result.getData() != null ? result.getData().getData() : null;
		// Taking the persistable grant keeps access to the tree after the app restarts.
		if (treeUri != null)
			getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
					Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		return true;
	}

	/**
	 * TASK_COPY_MOVE_IMAGES of LongTaskService; the result comes back through the longtaskservice.finished
	 * broadcast.
	 */
	void copyFilesUsingSAF(ArrayList<String> selectedImages, String targetPath, boolean isCopy) {
		Intent intent = new Intent(Globals.mApplicationContext, LongTaskService.class);
		Bundle bundle = new Bundle();
		// These keys must match the ones LongTaskService reads from the extras.
		bundle.putInt("taskType", LongTaskService.TASK_COPY_MOVE_IMAGES);
		bundle.putString("targetPath", targetPath);
		bundle.putStringArrayList("selectedImages", selectedImages);
		bundle.putBoolean("isCopy", isCopy);
		intent.putExtras(bundle);
		// Started through the application context, so the service request holds no reference to
		// this activity.
		Globals.mApplicationContext.startService(intent);
	}

	/**
	 * The launcher callbacks call these hooks, so a subclass that overrides one changes what every
	 * replayed request does.
	 */
	void deleteFilesUsingSAF(ArrayList<String> selectedImages) {
		CommonFunctions.deleteImages(selectedImages);
	}

	void moveImagesToRecycleBinUsingSAFInternal(ArrayList<String> pathsToDelete) {
		CommonFunctions.moveImagesToRecycleBinUsingSAF(pathsToDelete);
	}

	public int getToolbarIconsColor() {
		return ThemeManager.getToolbarIconColor(this);
	}

	/**
	 * With the whole app protected, the main screen asks for the PIN or pattern when it is opened
	 * from the launcher or by another app picking media.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String action = getIntent().getAction();
		// savedInstanceState is null only on a fresh start, so a screen rebuilt after rotation
		// does not ask again.
		if (savedInstanceState == null && (Intent.ACTION_MAIN.equals(action) || Intent.ACTION_PICK.equals(action)
				|| Intent.ACTION_GET_CONTENT.equals(action)))
			askForPinPatternIfAppIsProtected();
	}

	/**
	 * A uri means another app opened the viewer, so with the whole app protected it asks for the
	 * PIN or pattern. From inside the app it was already asked.
	 */
	public void protectImageViewer(Intent intent) {
		// A null intent, or one without data, asks nothing.
		if (intent != null && intent.getData() != null)
			askForPinPatternIfAppIsProtected();
	}

	/**
	 * Cancelling the dialog closes the screen.
	 */
	void askForPinPatternIfAppIsProtected() {
		// Both settings must be on; with either one off, entry stays open.
		if (!Globals.usePinPatternProtection || !Globals.protectWholeApp)
			return;

		PinPatternDialogFragment dialog = PinPatternDialogFragment.newInstance(2, Globals.currentProtectionString, Globals.isUsingPin);
		dialog.setOnExistingPinPatternListener(new PinPatternDialogFragment.OnExistingPinPatternListener() {
			// Nothing to do on success: the screen underneath stays as it is.
			@Override
			public void onPinPatternCorrect() {
			}

			@Override
			public void onDialogCanceled() {
				finish();
			}
		});
		// The tag names the dialog in this activity's fragment manager.
		dialog.show(getSupportFragmentManager(), "pinPatternDialog");
	}
}

/*
 * Runs long file operations on the IntentService worker thread, one queued intent at a time, and
 * reports each outcome by local broadcast. onHandleIntent reads the task type and its arguments
 * from the extras, then dispatches to one helper per task. Helpers return null on success or a
 * localized message on failure, and that value is stored in mErrorMessage. Recycle-bin moves copy
 * each file to a UUID-based path, record it through the database wrapper, and then delete the
 * original; restore does the same in reverse. Folder-scanner data is read under its mutex, and the
 * media scanner is told about changed paths afterwards.
 */
package com.dordavio.quicksimplegallery.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.BatchRenameManager;
import com.dordavio.quicksimplegallery.classes.BatchRenameResult;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.FileUtils;
import com.dordavio.quicksimplegallery.classes.FileUtilsNew;
import com.dordavio.quicksimplegallery.classes.GalleryAppException;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageReaderHelperInfo;
import com.dordavio.quicksimplegallery.classes.UniversalFile;
import com.dordavio.quicksimplegallery.classes.UniversalLocalFile;
import com.dordavio.quicksimplegallery.classes.UniversalMediaStoreFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class LongTaskService extends IntentService {

	/* Task constants */
	public final static int TASK_CREATE_NOMEDIA_FILE = 1;
	public final static int TASK_DELETE_NOMEDIA_FILE = 2;
	public final static int TASK_DELETE_IMAGES = 3;
	public final static int TASK_COPY_MOVE_IMAGES = 4;
	public final static int TASK_DELETE_FOLDERS = 5;
	public final static int TASK_ROTATE_IMAGES = 6;
	public final static int TASK_MOVE_TO_RECYCLE_BIN = 7;
	public final static int TASK_REMOVE_FROM_RECYCLE_BIN = 8;
	public final static int TASK_RESTORE_FROM_RECYCLE_BIN = 9;
	public final static int TASK_MOVE_FOLDERS_TO_RECYCLE_BIN = 10;
	public final static int TASK_CONVERT_HEIC_TO_JPG = 11;
	public final static int TASK_BATCH_RENAME = 12;
	public final static int TASK_MOVE_TO_RECYCLE_BIN_USING_MEDIA_STORE = 13;

	/**
	 * Created once in the constructor and reused. Extras put while handling one intent remain on
	 * it when a later intent on the same instance is broadcast, unless they are overwritten.
	 */
	Intent sendIntent; // intent to be sent to receivers
	
	public int mTaskType;
	/**
	 * Sent as the errorMessage extra. hideFolders and showFolders write it directly instead of
	 * returning a value.
	 */
	public String mErrorMessage;

	public LongTaskService() {
		// Used to name the worker thread, important only for
		// debugging.
		super("LongTaskService");
		// Receivers must register for this exact action string to get the results.
		sendIntent = new Intent("com.dordavio.quicksimplegallery.longtaskservice.finished");
	}

	/**
	 * Reads the source's orientation first, so that rotateBitmap applies it to the decoded pixels
	 * before they are encoded. Any exception is only printed, so callers are never told that a
	 * conversion failed.
	 */
	public void convertHeicToJpg(final String filePath, final String targetJpgPath) {
		ImageReaderHelperInfo info = new ImageReaderHelperInfo();
		CommonFunctions.fillImageReaderHelperInfoFromFile(filePath, null, info);

		Bitmap bitmap = CommonFunctions.rotateBitmap(filePath, info.orientation, null, Bitmap.Config.ARGB_8888);
		try {

			// The decoded bitmap is written as JPEG at full quality.
			FileOutputStream out = new FileOutputStream(targetJpgPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String convertImagesToJpg(ArrayList<String> imagePaths) {
		for (String filePath : imagePaths) {
			int dot = filePath.lastIndexOf('.');
			// A dot counts as an extension only when it comes after the last slash. For
			// "/a/b.heic", the dot is at 4 and the slash at 2, giving "/a/b.jpg". For "/a.b/c",
			// the dot is at 2 and the slash at 4, so the whole path is kept, giving "/a.b/c.jpg".
			String targetJpgPath = (dot > filePath.lastIndexOf('/') ? filePath.substring(0, dot) : filePath) + ".jpg";
			convertHeicToJpg(filePath, targetJpgPath);
		}

		// Always null, so this task never reports an error.
		return null;
	}

	public String deleteFolders(ArrayList<String> folderPaths) {
		ArrayList<String> filesToDelete = new ArrayList<String>();

		// The lock is held only while paths are collected and is released before any file is
		// deleted. A folder with no scanner entry contributes nothing.
		synchronized (Globals.mFolderScannerData.mutex) {

			int len = folderPaths.size();
			for (int i = 0; i < len; i++) {
				String folderPath = folderPaths.get(i);

				ArrayList<ImageAdapterItem> images = Globals.mFolderScannerData.getImagesForFolder(folderPath);
				if (images != null) {
					for (ImageAdapterItem image : images) {
						filesToDelete.add(image.imagePath);
					}
				}
			}
		}

		return FileUtilsNew.deleteImages(filesToDelete);
	}

	/**
	 * Returns one generic message if any result carries an error. It returns null when every
	 * rename succeeded or the list is empty.
	 */
	String getErrorMessage(ArrayList<BatchRenameResult> list) {
		for (BatchRenameResult result : list) {
			if (result.mError != null)
				return CommonFunctions.getString(R.string.renaming_errorRenamingFailed);
		}

		return null;
	}

	ArrayList<String> getFoldersForImages(ArrayList<String> imagePaths) {
		// Keeps each parent only once, in order of first appearance, using a linear contains
		// check.
		ArrayList<String> foldersInvolved = new ArrayList<>(); // distinct parent folders of the given files
		for (String filePath : imagePaths) {
			File file = new File(filePath);
			if (!foldersInvolved.contains(file.getParent()))
				foldersInvolved.add(file.getParent());
		}

		return foldersInvolved;
	}

	/**
	 * A null list returns without setting an error. The service waits 800 ms before touching any
	 * folder. An existing .nomedia file is left as it is, and a rescan is requested for every
	 * folder. The first exception ends the loop, so later folders are skipped and its message
	 * becomes mErrorMessage.
	 */
	public void hideFolders(ArrayList<String> folderPaths) {
		if (folderPaths == null)
			return;

		try {

			Thread.sleep(800);

			for (String folder : folderPaths) {
				UniversalFile nomedia = UniversalFile.getInstance(folder, ".nomedia");
				if (!nomedia.exists()) {
					nomedia.createNewFile();
				}

				CommonFunctions.notifyMediaScannerToRescanFile(folder);
			}

		} catch (Exception ex) {
			mErrorMessage = ex.getMessage();
		}
	}

	/**
	 * Unlike deleteFolders, the whole move runs while holding the scanner mutex. The list is
	 * cleared per folder, so each call gets only that folder's images. When several folders fail,
	 * the last error is returned.
	 */
	public String moveFoldersToRecycleBin(final ArrayList<String> folderPaths) {
		ArrayList<String> filesToDelete = new ArrayList<String>();

		synchronized (Globals.mFolderScannerData.mutex) {

			String errorMessage = null;

			int len = folderPaths.size();
			for (int i = 0; i < len; i++) {
				filesToDelete.clear();
				String folderPath = folderPaths.get(i);

				ArrayList<ImageAdapterItem> images = Globals.mFolderScannerData.getImagesForFolder(folderPath);
				if (images != null) {
					for (ImageAdapterItem image : images) {
						filesToDelete.add(image.imagePath);
					}

					String moveError = moveImagesToRecycleBinUsingSAF(filesToDelete);
					if (moveError != null)
						errorMessage = moveError;
				}
			}

			return errorMessage;
		}
	}

	/**
	 * Each entry is parsed as a content Uri. The media-store file's absolute path is stored in the
	 * database as the original location and is what gets rescanned.
	 */
	public String moveImagesToRecycleBinUsingMediaStore(final ArrayList<String> imagePaths) {
		Globals.createRecycleBinFolder();

		ArrayList<String> filesToNotifyMediaScanner = new ArrayList<String>();
		ContentResolver contentResolver = getContentResolver();

		String errorMessage = null;
		for (String imagePath : imagePaths) {
			// A fresh UUID per image is both part of the recycle-bin file path and the database
			// key for that entry.
			UUID uuid = UUID.randomUUID();
			
			try {
				UniversalFile originalFile = new UniversalMediaStoreFile(Uri.parse(imagePath), contentResolver);
				UniversalFile recycleBinFile = new UniversalLocalFile(CommonFunctions.getRecycleBinFilePath(uuid.toString(), imagePath));
	
				// The copy happens first, so a failed copy never deletes the original. A failed
				// delete after a good copy leaves both the copy and its database record in place
				// while still reporting an error.
				boolean succeeded = FileUtilsNew.copyFile(originalFile, recycleBinFile, null, true);
				if (succeeded) {
					Globals.mDatabaseWrapper.addImageToRecycleBin(uuid.toString(), originalFile.getAbsolutePath(), recycleBinFile.getAbsolutePath());

					filesToNotifyMediaScanner.add(originalFile.getAbsolutePath());
					
					if (!originalFile.delete())
						errorMessage = CommonFunctions.getString(R.string.listOfImages_errorMovingToRecycleBin);
					
				} else 
					errorMessage = CommonFunctions.getString(R.string.listOfImages_errorMovingToRecycleBin);
			}

			catch (IOException | GalleryAppException | NullPointerException | IllegalArgumentException ex) {
				ex.printStackTrace();
				errorMessage = CommonFunctions.getString(R.string.listOfImages_errorMovingToRecycleBin);
				// One thrown exception stops the remaining images. Files already moved are still
				// passed to the media scanner below.
				break;
			}

		}

		notifyMediaScanner(filesToNotifyMediaScanner);

		return errorMessage;
	}

	/**
	 * Unlike the MediaStore variant, a failure on one file does not stop the loop.
	 */
	public String moveImagesToRecycleBinUsingSAF(final ArrayList<String> imagePaths) {
		Globals.createRecycleBinFolder();

		ArrayList<String> filesToNotifyMediaScanner = new ArrayList<String>();
		
		String errorMessage = null;
		for (String imagePath : imagePaths) {
			
			UUID uuid = UUID.randomUUID();

			UniversalFile originalFile = UniversalFile.getInstance(imagePath);
			UniversalFile recycleBinFile = new UniversalLocalFile(CommonFunctions.getRecycleBinFilePath(uuid.toString(), imagePath));

			try {
				boolean succeeded = FileUtilsNew.copyFile(originalFile, recycleBinFile, null, true);
				if (succeeded) {
					Globals.mDatabaseWrapper.addImageToRecycleBin(uuid.toString(), imagePath, recycleBinFile.getAbsolutePath());
					filesToNotifyMediaScanner.add(imagePath);
					try {
						UniversalFile orig =  UniversalFile.getInstance(imagePath, false);
						// If the instance-based delete returns false, a plain File deletion is
						// tried. Exceptions here are ignored, so an original that stays on disk is
						// not reported.
						if (!orig.delete())
							FileUtilsNew.deleteFile(new File(imagePath));
					} catch (Exception ex) {
						
					}
				} else {
					errorMessage = CommonFunctions.getString(R.string.listOfImages_errorMovingToRecycleBin);
				}
			}

			catch (IOException | GalleryAppException ex) {
				ex.printStackTrace();
				errorMessage = CommonFunctions.getString(R.string.listOfImages_errorMovingToRecycleBin);
			}

		}
		
		notifyMediaScanner(filesToNotifyMediaScanner);
		
		return errorMessage;
	}
	
	/**
	 * The null MIME types let the scanner infer types from the files. With no callback, this
	 * returns without waiting for the scans to finish.
	 */
	void notifyMediaScanner(final ArrayList<String> filesToNotifyMediaScanner) {
		String[] paths = new String[filesToNotifyMediaScanner.size()];
		int i = 0;
		for (String path: filesToNotifyMediaScanner) {
			paths[i] = path;
			i++;
		}

		MediaScannerConnection.scanFile(Globals.mApplicationContext, paths, null, null);
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Without extras or a taskType, nothing is broadcast at all.
		Bundle b = workIntent.getExtras();
		if (b == null)
			return;

		mTaskType = b.getInt("taskType", -1);
		if (mTaskType == -1)
			return;

		ArrayList<String> folderPaths = b.getStringArrayList("selectedFolders");
		ArrayList<String> selectedFiles = b.getStringArrayList("selectedImages");
		ArrayList<String> selectedUuids = b.getStringArrayList("selectedUuids");
		String batchRenamePattern = b.getString("batchRenamePattern");

		String targetPath = b.getString("targetPath");
		// isCopy defaults to true when absent; the counter values default to 0.
		boolean isCopy = b.getBoolean("isCopy", true);
		Globals.RotateType rotation = (Globals.RotateType) b.getSerializable("rotation");

		int counterStart = b.getInt("counterStart");
		int counterInterval = b.getInt("counterInterval");

		if (mTaskType == TASK_CREATE_NOMEDIA_FILE) {
			hideFolders(folderPaths);
		} else if (mTaskType == TASK_DELETE_NOMEDIA_FILE) {
			showFolders(folderPaths);
		} else if (mTaskType == TASK_DELETE_IMAGES) {
			mErrorMessage = FileUtilsNew.deleteImages(selectedFiles);
			// Affected folders come from the requested paths, whether or not each deletion
			// succeeded.
			ArrayList<String> foldersInvolved = getFoldersForImages(selectedFiles); // used to determine which folders were affected using this deletion
			sendIntent.putStringArrayListExtra("affectedFolders", foldersInvolved);

		} else if (mTaskType == TASK_MOVE_FOLDERS_TO_RECYCLE_BIN) {
			mErrorMessage = moveFoldersToRecycleBin(folderPaths);
		} else if (mTaskType == TASK_MOVE_TO_RECYCLE_BIN) {
			mErrorMessage = moveImagesToRecycleBinUsingSAF(selectedFiles);
			ArrayList<String> foldersInvolved = getFoldersForImages(selectedFiles);
			sendIntent.putStringArrayListExtra("affectedFolders", foldersInvolved);
		}  else if (mTaskType == TASK_MOVE_TO_RECYCLE_BIN_USING_MEDIA_STORE) {
			mErrorMessage = moveImagesToRecycleBinUsingMediaStore(selectedFiles);
			ArrayList<String> foldersInvolved = getFoldersForImages(selectedFiles);
			sendIntent.putStringArrayListExtra("affectedFolders", foldersInvolved);
		} else if (mTaskType == TASK_DELETE_FOLDERS) {
			mErrorMessage = deleteFolders(folderPaths);
		} else if (mTaskType == TASK_ROTATE_IMAGES) {
			CommonFunctions.rotateImages(selectedFiles, rotation);
		}else if (mTaskType == TASK_COPY_MOVE_IMAGES) {
			sendIntent.putExtra("isCopy", isCopy);
			// Computed from the selection before copyImages runs, which is before any source is
			// moved.
			ArrayList<String> pathsFromDownloadsFolder = CommonFunctions.getPathsFromDownloadsFolders(selectedFiles);
			sendIntent.putStringArrayListExtra("pathsFromDownloadsFolder", pathsFromDownloadsFolder);
			mErrorMessage = FileUtilsNew.copyImages(selectedFiles, targetPath, isCopy);
		} else if (mTaskType == TASK_REMOVE_FROM_RECYCLE_BIN) {
			mErrorMessage = removeImagesFromRecycleBin(selectedUuids);
		} else if (mTaskType == TASK_RESTORE_FROM_RECYCLE_BIN) {
			mErrorMessage = restoreImagesFromRecycleBin(selectedUuids);
		} else if (mTaskType == TASK_CONVERT_HEIC_TO_JPG) {
			mErrorMessage = convertImagesToJpg(selectedFiles);
		} else if (mTaskType == TASK_BATCH_RENAME) {
			ArrayList<BatchRenameResult> brr = batchRename(selectedFiles, batchRenamePattern, counterStart, counterInterval);
			ArrayList<String> foldersInvolved = getFoldersForImages(selectedFiles);
			sendIntent.putStringArrayListExtra("affectedFolders", foldersInvolved);
			sendIntent.putExtra("renameResults", brr);
			mErrorMessage = getErrorMessage(brr);
		} 

		// A null errorMessage tells receivers the task succeeded.
		sendIntent.putExtra("errorMessage", mErrorMessage);
		sendIntent.putExtra("taskType", mTaskType);
		
		// Broadcast whatever result we got back to anyone who cares.
		LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(sendIntent);
	}

	/**
	 * Returns one result per input file, in input order. Each result holds the parent folder, the
	 * old name, the new name and renameImage's error string, which getErrorMessage treats as a
	 * failure when it is non-null.
	 */
	ArrayList<BatchRenameResult> batchRename(ArrayList<String> selectedFiles, String batchRenamePattern, int counterStart, int counterInterval) {
		ArrayList<BatchRenameResult> results = new ArrayList<>();

		BatchRenameManager brm = new BatchRenameManager();
		brm.setCounterStart(counterStart);
		brm.setCounterInterval(counterInterval);

		for (String filePath: selectedFiles) {
			String name = brm.getNewFilename(batchRenamePattern, filePath);
			File currentFile = new File(filePath);
			String error = CommonFunctions.renameImage(currentFile, name);

			results.add(new BatchRenameResult(currentFile.getParent(), currentFile.getName(), name, error));
		}
		
		return results;
	}

	String removeImagesFromRecycleBin(ArrayList<String> selectedUuids) {
		// Maps every stored recycle-bin entry by its UUID. A selected UUID with no entry adds null
		// to the list that is passed on.
		ArrayList<ImageAdapterItem> allImages = Globals.mDatabaseWrapper.loadRecycleBinItems();

		HashMap<String, ImageAdapterItem> imagesByUuid = new HashMap<>();
		for (ImageAdapterItem item : allImages) 
			imagesByUuid.put(item.recycleBinUuid,item);

		ArrayList<ImageAdapterItem> images = new ArrayList<>();
		for (String uuid : selectedUuids) {
			images.add(imagesByUuid.get(uuid));
		}

		Globals.mDatabaseWrapper.deleteImagesFromRecycleBin(images);

		return null;
	}

	String restoreImagesFromRecycleBin(ArrayList<String> selectedUuids) {
		ArrayList<ImageAdapterItem> allImages = Globals.mDatabaseWrapper.loadRecycleBinItems();

		HashMap<String, ImageAdapterItem> imagesByUuid = new HashMap<>();
		for (ImageAdapterItem item : allImages) 
			imagesByUuid.put(item.recycleBinUuid,item);

		ArrayList<ImageAdapterItem> images = new ArrayList<>();
		for (String uuid : selectedUuids) {
			images.add(imagesByUuid.get(uuid));
		}

		restoreImagesFromRecycleBinInternal(images);

		return null;
	}

	/**
	 * For each item, the service makes sure the original parent folder exists and copies the file
	 * back. Only after a successful copy does it drop the database row and delete the bin copy, so
	 * a failed copy leaves the entry restorable.
	 */
	public String restoreImagesFromRecycleBinInternal(final ArrayList<ImageAdapterItem> images) {
		ArrayList<String> filesToNotifyMediaScanner = new ArrayList<String>();

		String errorMessage = null;
		for (ImageAdapterItem image : images) {

			Globals.createFolder(new File(image.originalPath).getParent()); // create the folder if it does not exist

			UUID uuid = UUID.randomUUID();
			
			UniversalFile recycleBinFile = new UniversalLocalFile(image.recycleBinPath);
			UniversalFile originalFile = UniversalFile.getInstance(image.originalPath);

			try {
				boolean succeeded = FileUtils.copyFile(recycleBinFile, originalFile);
				if (succeeded) {
					Globals.mDatabaseWrapper.removeRecycleBinItemFromDatabase(image.recycleBinUuid);

					filesToNotifyMediaScanner.add(image.originalPath);
					recycleBinFile.delete();
				} else
					errorMessage = CommonFunctions.getString(R.string.listOfImages_errorRestoringMediaFromRecycleBin);
			} 

			catch (IOException | GalleryAppException ex) {
				ex.printStackTrace();
				errorMessage = CommonFunctions.getString(R.string.listOfImages_errorRestoringMediaFromRecycleBin);
			}

		}

		notifyMediaScanner(filesToNotifyMediaScanner);
		
		return errorMessage;
	}

	/**
	 * Waits 800 ms before each folder. If .nomedia still exists after deletion, the file is opened
	 * and closed, and any exception message from that becomes mErrorMessage. A null list throws
	 * inside the try block, and its message is stored in the same way.
	 */
	void showFolders(ArrayList<String> folderPaths) {
		try {
			for (String folder : folderPaths) {
				Thread.sleep(800);
				File nomedia = new File(folder + "/.nomedia");
				if (nomedia.exists()) {

					FileUtilsNew.deleteFile(nomedia);

					if (nomedia.exists())
						try {
							new FileInputStream(nomedia).close();
						} catch (Exception e) {
							mErrorMessage = e.getMessage();
						}

				}

				CommonFunctions.notifyMediaScannerToRescanFile(folder);
			}
		} catch (Exception e) {
			mErrorMessage = e.getMessage();
			e.printStackTrace();
		}
	}

}

package com.dordavio.quicksimplegallery.classes;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import com.bugsnag.android.Bugsnag;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.pool.BitmapPool;
import com.dordavio.quicksimplegallery.services.RecycleBinCleanerService;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class CommonFunctions {
	// builds a full address, including the country, from the first geocoder result
	public static String getAddress(List<Address> addresses) {
		// Requires a non-empty list, since get(0) throws otherwise. A max address line index of -1
		// (no lines) returns an empty string.
		Address address = addresses.get(0);
		ArrayList<String> addressFragments = new ArrayList<String>();
		String finalAddress = "";
		
		if (address.getMaxAddressLineIndex() > 0) {
			for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
				addressFragments.add(address.getAddressLine(i));
				
				if (i != 0) {
					finalAddress = finalAddress + ", ";
				}
				
				finalAddress = finalAddress + address.getAddressLine(i);
			} 
			
			finalAddress = finalAddress + ", " + address.getCountryName();
		}
		else if (address.getMaxAddressLineIndex() != -1) {
			finalAddress = address.getAddressLine(0);
			
			String countryName = address.getCountryName();
			
			// trying to make sure that I don't insert two times the country
			if (countryName != null && !countryName.equals("") && !finalAddress.contains(countryName)) {
				finalAddress = finalAddress + ", " + address.getCountryName();
			}
		}
		
		return finalAddress;
	}

	public static void deleteWithSystemDeleteRequest(ArrayList<Uri> uris, ActivityResultLauncher<IntentSenderRequest> deleteRequestLauncherForActivityResult) {
		// createDeleteRequest exists from API 30. Below that, nothing is deleted and nothing is
		// reported. The user's answer arrives through the launcher.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { // deletion request are for API >= 30
			return;
		}

		IntentSender deletePendingIntent = MediaStore.createDeleteRequest(Globals.mApplicationContext.getContentResolver(), uris).getIntentSender();

		IntentSenderRequest request = new IntentSenderRequest.Builder(deletePendingIntent).setFillInIntent(null)
										  .setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION, 0).build();

		deleteRequestLauncherForActivityResult.launch(request, null);
	}

	public static void deleteWithCreateDeleteRequest(ArrayList<String> paths, ActivityResultLauncher<IntentSenderRequest> startForActivityResult) {
		// createDeleteRequest exists from API 30. Below that, nothing is deleted. The user's
		// answer arrives through the launcher.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) { // deletion request are for API >= 30
			return;
		}

		// An empty list returns before any system dialog is shown.
		if (paths.size() == 0) {
			return;
		}

		ArrayList<Uri> deleteUris =  new ArrayList<Uri>();

		for (String path : paths) {
			deleteUris.add(GetMediaStoreURIFromPath(path, Globals.mApplicationContext));
		}

		PendingIntent pendingIntent = MediaStore.createDeleteRequest(Globals.mApplicationContext.getContentResolver(), deleteUris);

		IntentSender   sender   = pendingIntent.getIntentSender();
		IntentSenderRequest request = new IntentSenderRequest.Builder(sender).setFillInIntent(null)
										  .setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION, 0).build();

		startForActivityResult.launch(request, null);
	}

	// converts an EXIF orientation into rotation degrees
	public static int getDegreesFromOrientation(int orientation) {
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
		}
		
		return 0;
	}

	/**
	 * A missing tag or any failure reading the file yields 0.
	 */
	public static int getCameraPhotoOrientation(String path) {
		int rotate = 0;
		
		try {
			File imageFile = new File(path);

			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return rotate;
	}

  public static void editOneImage(String path, Activity activity) {
    try {
      Intent intent = CommonFunctions.getOneImageEditIntent(path, activity);
      // The result comes back to the activity's onActivityResult under request code 4.
      activity.startActivityForResult(intent, 4); // just a general code
    }
    catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(activity, "Can not edit image, please contact support: " + e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  public static void emptyRecycleBin(Activity activity) {
    Intent intent = new Intent(Globals.mApplicationContext,RecycleBinCleanerService.class);

    {
      intent.putExtra("clearAll",true);
    }

    Globals.mApplicationContext.startService(intent);
    Toast.makeText(activity, R.string.recycleBin_startedDeletingRecycleBin, Toast.LENGTH_SHORT).show();
  }

	public static void fillImageReaderHelperInfoFromFile(String path, ImageAdapterItem item, ImageReaderHelperInfo info) {
	  MetadataInformation metadataInformation =  new MetadataInformation();

		// saving the orientation if there is any
		try {
			// Metadata is read only for file type 1. Any failure leaves the default orientation.
			if (getFileType(path) == 1) { // image
				readMetadata(path, metadataInformation);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		info.orientation = metadataInformation.orientation;

		// saving bitmap width and height
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the header dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		InputStream is = null;

		try {
			try {
				is = UniversalFile.getInstance(path).getInputStream();
				BitmapFactory.decodeStream(is, null, options);
			}
			finally {
				if (is != null) {
					is.close();
				}
			}
		}
		catch (IOException e) {
			Globals.mExtendedDebugData = "Path = " + path;
			showToastFromService("Internal error. Please contact our support so that we can fix this error.", Globals.mApplicationContext);
		}
		catch (IllegalArgumentException e) {
			// saw that when the image is not found
			showToastFromService("Internal error. Please contact our support so that we can fix this error.", Globals.mApplicationContext);
		}

		// outWidth and outHeight are -1 when the bounds decode fails, and the > 0 checks below
		// filter that out.
		info.bitmapWidth	= options.outWidth;
		info.bitmapHeight	= options.outHeight;

		if (item != null) {
			item.originalOrientation = info.orientation;
			item.fixedOrientation = item.originalOrientation; // just that I don't forget

			// updating width and height of the image only when not known yet
			if (info.bitmapWidth > 0 && item.width <= 0) {
				item.width = info.bitmapWidth;
			}

			if (info.bitmapHeight > 0 && item.height <= 0) {
				item.height = info.bitmapHeight;
			}
		}
	}

	// Zoom out the image to get the new one
	// So that I don't need to calculate everything again
	public static void fixMatrix(int bitmapWidth, int decodedWidth, Matrix matrix) {
		float tempX	= getXTrans(matrix);
		float tempY	= getYTrans(matrix);
		// With bitmapWidth 4000 and decodedWidth 1000 the ratio is 0.25 and the matrix is scaled
		// by 4. A decodedWidth of 0 would make the scale infinite.
		float decodeWidthRatio = (float)decodedWidth / bitmapWidth;
		float newScale = 1 / decodeWidthRatio;
		matrix.postScale(newScale, newScale);

		// postScale also multiplies the existing translation, so this moves it back to its value
		// from before the scaling.
		matrix.postTranslate(-(getXTrans(matrix) - tempX), -(getYTrans(matrix) - tempY));
	}

	private static DecimalFormat mDecimalFormat = null;
	/**
	 * Built lazily and shared by all callers. It always shows two fraction digits with grouping,
	 * so 1234.5 prints as 1,234.50 in an English locale.
	 */
	public static DecimalFormat getDecimalFormatWithTwoDecimals() {
		if (mDecimalFormat == null) {
			mDecimalFormat = new DecimalFormat();
			mDecimalFormat.setGroupingUsed(true);

			DecimalFormatSymbols symbols = mDecimalFormat.getDecimalFormatSymbols();
			mDecimalFormat.setDecimalFormatSymbols(symbols);

			mDecimalFormat.setMaximumFractionDigits(2);
			mDecimalFormat.setMinimumFractionDigits(2);
		}

		return mDecimalFormat;
	}

	/**
	 * Order matters. Any custom uri forces SAF. On API 30+ the global switch can choose
	 * MediaStore. After that, files in a storage root or under Download use MediaStore, and
	 * everything else uses SAF.
	 */
	public static Globals.FileOperationsType getFileOperationsType(ArrayList<String> dirs) {
		if (isAnyFromCustomUri(dirs)) {
			return Globals.FileOperationsType.SAF_FOR_ALL_FILES;
		}

		File dirDownload = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (Globals.mUseMediaStoreApiFileOperations) {
				return Globals.FileOperationsType.MEDIA_STORE_API;
			}
		}

		// files placed directly in the root of a storage use the MediaStore API
		List<StorageUtils.StorageInfo> storageIntos = StorageUtils.getStorageList();
		ArrayList<String> mStoragePaths = new ArrayList<>();
		for (StorageUtils.StorageInfo info : storageIntos) {
			mStoragePaths.add(info.fixedPath + "/");
		}

		boolean usingImagesFromStorageRoot = false;
		for (String path : dirs) {

			// isFile is false for a missing path, so such a path is compared as a directory.
			File fileFromPath = new File(path);
			String dirFromPath;
			if (fileFromPath.isFile()) {
				dirFromPath = fileFromPath.getParent();
			}
			else {
				dirFromPath = fileFromPath.getAbsolutePath();
			}

			// Adds a trailing slash so "/storage/emulated/0" matches the storage entry
			// "/storage/emulated/0/".
			if (dirFromPath != null && dirFromPath.length() > 0 && !dirFromPath.substring(dirFromPath.length() - 1).equals("/")) {
				dirFromPath = dirFromPath + "/";
			}

			if (dirFromPath == null) {
				continue;
			}

			for (String storage : mStoragePaths) {
				if (dirFromPath.equals(storage)) {
					usingImagesFromStorageRoot = true;
					break;
				}
			}
		}

		if (usingImagesFromStorageRoot) {
			return Globals.FileOperationsType.MEDIA_STORE_API;
		}


		dirDownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (dirDownload != null) {
			boolean usingImagesFromDownloadFolder = false;

			String downloadDirString = dirDownload.getAbsolutePath() + "/";

			for (String path : dirs) {
				if (path.startsWith(downloadDirString)) {
					usingImagesFromDownloadFolder = true;
				}
			}


			if (usingImagesFromDownloadFolder) {
				return Globals.FileOperationsType.MEDIA_STORE_API;
			}
		}

		return Globals.FileOperationsType.SAF_FOR_ALL_FILES;

	}

	public static Point getAppUsableScreenSize(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	public static Bitmap getBitmap(Uri uri, int reqWidth, int reqHeight) {
		if (uri == null) {
			return null;
		}

		ContentResolver resolver = Globals.mApplicationContext.getContentResolver();

		try {
			// reading the orientation
			InputStream is = resolver.openInputStream(uri);
			MetadataInformation metadataInformation = new MetadataInformation();
			if (is != null) {
				try {
					Metadata metadata = ImageMetadataReader.readMetadata(is);
					if (metadata != null) {
						parseMetadata(metadataInformation, metadata, false);
					}
				}
				catch (ImageProcessingException e) {
					e.printStackTrace();
				}
				is.close();
			}

			// reading the bounds, swapped when the image is rotated by 90 or 270 degrees
			InputStream boundsStream = resolver.openInputStream(uri);
			// Stays 1x1 when the stream cannot be opened.
			int width = 1;
			int height = 1;
			if (boundsStream != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(boundsStream, null, options);
				boundsStream.close();
				width = options.outWidth;
				height = options.outHeight;
				// Swapped for 6 and 8 so the sample size is chosen against the displayed
				// orientation, not the stored one.
				if (metadataInformation.orientation == 6 || metadataInformation.orientation == 8) {
					width = options.outHeight;
					height = options.outWidth;
				}
			}

			// decoding the sampled bitmap
			InputStream decodeStream = resolver.openInputStream(uri);
			if (decodeStream != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = getInSampleSize(width, height, reqWidth, reqHeight);
				Bitmap bitmap = BitmapFactory.decodeStream(decodeStream, null, options);
				if (bitmap != null) {
					Bitmap rotatedBitmap = rotateBitmap(bitmap, metadataInformation.orientation, null, Bitmap.Config.ARGB_8888);
					// rotateBitmap may hand back the same bitmap. The original is recycled only
					// when a new one was made.
					if (rotatedBitmap != bitmap) {
						bitmap.recycle();
					}
					bitmap = rotatedBitmap;
				}
				decodeStream.close();
				return bitmap;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	private static Bitmap getBitmapFromPoolForScalingAndRotatingOrNewBitmap() {
		// Locked on the pool so concurrent callers do not interleave the lookup and the fallback.
		// The result is always a square of the saved thumbs size.
		synchronized (Globals.getThumbnailsScalingAndRotatingBitmapPool()) {
			Bitmap bitmap = Globals.getThumbnailsScalingAndRotatingBitmapPool().getBitmap(getSavedThumbsSize(), getSavedThumbsSize());
			if (bitmap == null) {
				bitmap = Bitmap.createBitmap(getSavedThumbsSize(), getSavedThumbsSize(), Globals.THUMBS_BITMAP_CONFIG);
			}
			return bitmap;
		}
	}

	public static Pair<Bitmap, Boolean> getBitmapNew(Activity activity, String path, Point originalSize, boolean isVideo, ImageAdapterItem item) throws GalleryAppException {
		if (path == null) {
			return null;
		}

		Boolean result = false;
		ImageReaderHelperInfo info = new ImageReaderHelperInfo();
		Display display = activity.getWindowManager().getDefaultDisplay();
		info.screenWidth = display.getWidth();
		info.screenHeight = display.getHeight();
		fillImageReaderHelperInfoFromFile(path, item, info);

		UniversalFile file = UniversalFile.getInstance(path);
		float maxWidth = Globals.getCachePreviewImageSize();
		float maxHeight = Globals.getCachePreviewImageSize();

		if (file.exists()) {
			if (originalSize != null) {
				originalSize.set(info.bitmapWidth, info.bitmapHeight);
			}

			// Orientations 6 and 8 are quarter turns, so width and height are swapped only after
			// originalSize has taken the stored, unrotated size.
			if (info.orientation == 6 || info.orientation == 8) {
				int bitmapWidth = info.bitmapWidth;
				info.bitmapWidth = info.bitmapHeight;
				info.bitmapHeight = bitmapWidth;
			}
		}

		Bitmap bitmap = null;
		// on out of memory the cache is cleared and the requested size halved before trying again
		for (int i = 0; i < 5; i++) {
			try {
				// Quality 4 skips the preview cache for images. Videos always check it first.
				if (Globals.mImageQuality != 4 || isVideo) {
					File previewFile = getPreviewFile(path);
					if (previewFile.exists()) {
						bitmap = BitmapFactory.decodeFile(previewFile.getAbsolutePath());
					}
				}

				if (bitmap == null) {
					if (isVideo) {
						bitmap = getVideoFrame(path);
						if (bitmap != null) {
							originalSize.set(bitmap.getWidth(), bitmap.getHeight());
						}
					}
					else {
						try {
							bitmap = decodeFileForImageReader(path, originalSize, (int) maxWidth, (int) maxHeight,
									(float) info.screenWidth / info.screenHeight,
									(float) info.bitmapWidth / info.bitmapHeight);
						}
						catch (IllegalArgumentException e) {
							// The toast appears only once per process, while every failure is
							// still reported to Bugsnag.
							if (!Globals.mAlreadyShowedDecodeFileForImageReader) {
								Toast.makeText(activity, "Exception calling CommonFunctions.decodeFileForImageReader: Contact our support" + e.getMessage(), Toast.LENGTH_LONG).show();
								Globals.mAlreadyShowedDecodeFileForImageReader = true;
							}
							Bugsnag.notify(e);
						}
					}
				}

				if (bitmap == null) {
					break;
				}

				if (!isVideo && Globals.mImageQuality == 4) {
					break;
				}

				// An image decoded at or above the source size in either dimension is not stored
				// as a preview. Videos are always stored.
				if ((info.bitmapWidth <= bitmap.getWidth() || info.bitmapHeight <= bitmap.getHeight()) && !isVideo) {
					break;
				}

				savePreviewImage(path, bitmap);
				break;
			}
			catch (OutOfMemoryError e) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				Globals.mThumbnailsManager.clearCache();
				maxWidth /= 2.0f;
				maxHeight /= 2.0f;
			}
		}

		return new Pair<>(bitmap, result);
	}

	static Bitmap getBitmapRegion(Rect rect, BitmapRegionDecoder decoder, BitmapPool pool, int unused, int inSampleSize) {
		Bitmap reusableBitmap = null;
		if (decoder == null) {
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPreferQualityOverSpeed = true;
		options.inSampleSize = inSampleSize;
		options.inMutable = true;

		// reusing a bitmap from the pool when possible
		Bitmap pooledBitmap = pool.getBitmap(rect.right - rect.left, rect.bottom - rect.top);
		if (pooledBitmap != null) {
			// An immutable bitmap cannot serve as inBitmap, so it is recycled rather than reused.
			if (!pooledBitmap.isMutable()) {
				pooledBitmap.recycle();
			}
			else {
				// Clears pixels left over from the bitmap's previous use.
				pooledBitmap.eraseColor(0);
				options.inBitmap = pooledBitmap;
				reusableBitmap = pooledBitmap;
			}
		}

		// Used when the pool had no mutable bitmap. The new one is sized for the sampled output,
		// so a 512x512 rect at inSampleSize 2 gives 256x256.
		if (options.inBitmap == null) {
			reusableBitmap = Bitmap.createBitmap(rect.width() / inSampleSize, rect.height() / inSampleSize, Bitmap.Config.ARGB_8888);
			options.inBitmap = reusableBitmap;
		}

		Bitmap decodedBitmap = decoder.decodeRegion(rect, options);
		// If the decoder did not write into the supplied bitmap, that bitmap goes back to the pool
		// instead of being dropped.
		if (decodedBitmap != reusableBitmap && reusableBitmap != null) {
			pool.recycle(reusableBitmap);
		}

		return decodedBitmap;
	}

	public static void getContentUris(ArrayList<Uri> imageUris, ArrayList<Uri> videoUris) {
		// From API 29 there is one uri per external volume, removable storage included. Earlier
		// versions get only the primary external volume.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			for (String volumeName : MediaStore.getExternalVolumeNames(Globals.mApplicationContext)) {
				Uri imagesUri = MediaStore.Images.Media.getContentUri(volumeName);
				Uri videosUri = MediaStore.Video.Media.getContentUri(volumeName);
				imageUris.add(imagesUri);
				videoUris.add(videosUri);
			}
		}
		else {
			imageUris.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			videoUris.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		}
	}

	// black or white, whichever reads better on the given color
	public static int getContrastColor(int color) {
		int value;
		// Perceived brightness with 0.299/0.587/0.114 weights. Yellow (255,255,0) gives 1 - 0.886
		// = 0.114, under 0.5, so black. Navy (0,0,128) gives 0.94, so white.
		if (1.0 - (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) / 255.0 < 0.5) {
			value = 0;
		}
		else {
			value = 255;
		}
		return Color.argb(255, value, value, value);
	}

	public static float getDipFromPixels(float pixels) {
		return pixels / Globals.mApplicationContext.getResources().getDisplayMetrics().density;
	}

	/**
	 * Keeps only the rotation values 3, 6 and 8. Mirrored and unknown values collapse to 1.
	 */
	public static int getExifInterfaceOrientation(int orientation) {
		switch (orientation) {
			case 3:
				return 3;
			case 6:
				return 6;
			case 8:
				return 8;
		}

		return 1;
	}

	/**
	 * Rotation counts quarter turns counter-clockwise, as in the HEIF irot box. 1 maps to EXIF 8,
	 * 2 to 3, 3 to 6, and anything else, including 0, to 1.
	 */
	static int getExifOrientationFromHeifRotation(int rotation) {
		switch (rotation) {
			case 1:
				return 8;
			case 2:
				return 3;
			case 3:
				return 6;
		}

		return 1;
	}

	public static String getExtension(String path) {
		if (path == null) {
			return null;
		}

		int dotIndex = path.lastIndexOf(".");
		if (dotIndex != -1) {
			// Returns the text after the last dot: "IMG_1.jpg" gives "jpg", and a trailing dot
			// gives an empty string. No dot gives null.
			return path.substring(dotIndex + 1, path.length());
		}

		return null;
	}

}

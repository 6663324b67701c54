package com.dordavio.quicksimplegallery.classes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.BaseActivity;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.fragments.CustomizableDialogFragment;
import com.dordavio.quicksimplegallery.fragments.WhatsInPremiumDialogFragment;
import com.dordavio.quicksimplegallery.interfaces.DialogButtonClickedProcessor;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonFunctions {
	public static void sendUpdateLongTaskServiceProgressBroadcast(int current, int max) {
		// Sent through LocalBroadcastManager, so only receivers in this process get it. They read
		// the "max" and "progress" extras.
		Intent intentBack = new Intent(
				"com.dordavio.quicksimplegallery.longtaskservice.updateprogress");
		intentBack.putExtra("max", max);
		intentBack.putExtra("progress", current);
		LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(intentBack);
	}

	
	private static Pattern mPattern = Pattern.compile("-?\\d+");

	public static int sortByNumberInName2(ImageAdapterItem a, ImageAdapterItem b) {
		int result=0;
		if (Globals.mSortAsNumbers) {
			Matcher matcherA = mPattern.matcher(a.imageName);
			Matcher matcherB = mPattern.matcher(b.imageName);
			
			while (matcherA.find())
			{
				if (matcherB.find()==false)
				{
					return 1;
				}
				// A digit run outside int range makes Integer.valueOf throw NumberFormatException,
				// and this method does not catch it.
				result=(Integer.valueOf(matcherA.group())-Integer.valueOf(matcherB.group()));
			}
			if (matcherB.find())
			{
				return -1;
			}
		}
		return result;
	}
	/**
	 * Compares only the digit run at the start of each name. Names starting with a digit sort
	 * before names that do not, and two names without one compare equal.
	 */
	private static int sortByNumberInName3(String a, String b) {
		if (Globals.mSortAsNumbers == false) return 0;
		int aCharCount=0;
		for (int i=0; i<a.length(); i++)
		{
			char c=a.charAt(i);
			if (c<'0' || c>'9')
			{
				break;
			}
			aCharCount++;
		}
		int bCharCount=0;
		for (int i=0; i<b.length(); i++)
		{
			char c=b.charAt(i);
			if (c<'0' || c>'9')
			{
				break;
			}
			bCharCount++;
		}
		if (aCharCount==0 && bCharCount==0)
		{
			return 0;
		} 
		if (aCharCount!=0 && bCharCount==0)
		{
			return -1;
		}
		if (aCharCount==0 && bCharCount!=0)
		{
			return 1;
		}
		try {
			// Parsed as double so digit runs too long for int or long still compare.
			double aNum=Double.parseDouble(a.substring(0, aCharCount));
			double bNum=Double.parseDouble(b.substring(0, bCharCount));
			if (aNum!=bNum)
	    	{
	    	   if (aNum>bNum)
	    	   {
	    		   return 1;
	    	   }
	    	   return -1;
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return 0;
	}
	public static int sortStringByNumber(String s1, String s2)
	{
		if (Globals.mSortAsNumbers) {
			try {
				if (Globals.mComparingNamesByNumberFails == false) {
					// Both names are lower-cased so letter case never changes the order.
					return compareByNumberInName(s1.toLowerCase(), s2.toLowerCase());
				}
				else 
				{
					return sortByNumberInName3(s1.toLowerCase(), s2.toLowerCase());
				}
			} catch (Exception e) {
				// After the first failure the simpler leading-digit comparison is used for the
				// rest of the process, and the failing pair counts as equal.
				Globals.mComparingNamesByNumberFails = true;
				return 0;
			}
		}
		return 0;
	}
	private static Bitmap scaleCenterAndRotateBitmap(Bitmap bm, int desiredWidth, Paint paint, Bitmap bitmap, int orientation) {
		if (bm == null) return null;
		int rotation=0;
        switch(orientation) {
        // Only the four plain EXIF rotations are handled; flipped or transposed orientations draw
        // unrotated.
        case ExifInterface.ORIENTATION_UNDEFINED:
        case ExifInterface.ORIENTATION_NORMAL:
            break;
        case ExifInterface.ORIENTATION_ROTATE_90:
        	rotation=90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
        	rotation=180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
        	rotation=-90;
            break;
        }
		
		float scale;
		
		int fullWidth = bm.getWidth();
		int fullHeight = bm.getHeight();

		// Scales by the shorter side so the image covers the square, e.g. 400x300 into 150 gives
		// scale 0.5, 200x150 and dx 25, dy 0; translating by -dx keeps the middle.
		scale = desiredWidth / (float)(fullWidth<fullHeight?fullWidth:fullHeight);
		
		int scaledWidth = Math.max(1,Math.round(fullWidth * scale));
		int scaledHeight = Math.max(1,Math.round(fullHeight * scale));
		
		if (bitmap == null || !(bitmap.getWidth()==desiredWidth && bitmap.getHeight()==desiredWidth))
			bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Globals.THUMBS_BITMAP_CONFIG);
		
		Canvas canvas = new Canvas(bitmap);
		Rect sourceForDrawing = new Rect(0, 0, scaledWidth, scaledHeight);
		Rect destinationForDrawing=new Rect(0, 0, desiredWidth, desiredWidth);

		int dx=(int)((sourceForDrawing.width()-destinationForDrawing.width())/2);
		int dy=(int)((sourceForDrawing.height()-destinationForDrawing.height())/2);
		sourceForDrawing.inset(Math.max(0,dx), Math.max(0,dy));
		destinationForDrawing.inset(Math.max(0,-dx), Math.max(0,-dy));
		
		Matrix matrix = new Matrix();

		matrix.postScale(scale,scale);
		matrix.postTranslate(-dx, -dy);

		//Rotation
		if (rotation != 0)
		{
			// Turns about the centre of the desiredWidth square so the cropped middle stays in
			// place.
			matrix.postRotate(rotation,desiredWidth/2f,desiredWidth/2f);			
		}
		
		if (paint!=null) paint.setFilterBitmap(true);
		canvas.drawBitmap(bm, matrix, paint);

		return bitmap;
	}
	private static Bitmap scaleAndRotateBitmap(Bitmap bm, int desiredWidth, int desiredHeight, Paint paint, Bitmap bitmap, int orientation) {
		if (bm == null) return null;
		int rotation=0;
        switch(orientation) {
        case ExifInterface.ORIENTATION_UNDEFINED:
        case ExifInterface.ORIENTATION_NORMAL:
            break;
        case ExifInterface.ORIENTATION_ROTATE_90:
        	rotation=90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
        	rotation=180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
        	rotation=-90;
            break;
        }
		
		float scale;
		
		int fullWidth = bm.getWidth();
		int fullHeight = bm.getHeight();

		// Scales by the longer side so the whole image fits, e.g. 400x300 into 200x200 gives scale
		// 0.5 and 200x150.
		scale = (fullWidth>fullHeight ? desiredWidth : desiredHeight) / (float)(fullWidth>fullHeight ? fullWidth : fullHeight);
		
		int scaledWidth=Math.max(1,Math.round(fullWidth * scale));
		int scaledHeight=Math.max(1,Math.round(fullHeight * scale));
		
		//Swap width and height when rotating. 
		int bitmapWidth=scaledWidth;
		int bitmapHeight=scaledHeight;
		// A quarter turn swaps the output sides, e.g. 200x150 becomes 150x200.
		if ((rotation == 90 || rotation==-90) ) {
			bitmapWidth=scaledHeight;
			bitmapHeight=scaledWidth;
		}
		// Reuses the given bitmap when it holds at least desiredWidth*desiredHeight pixels. With a
		// square target the scaled size never exceeds that, so setWidth and setHeight stay within
		// the allocation.
		if (bitmap == null || !(bitmap.getWidth() * bitmap.getHeight() >= desiredWidth * desiredHeight))
			bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Globals.THUMBS_BITMAP_CONFIG);
		else 
		{
			bitmap.setWidth(bitmapWidth);
			bitmap.setHeight(bitmapHeight);
		}
		
		Canvas canvas = new Canvas(bitmap);
		
		Matrix matrix = new Matrix();

		matrix.postScale(scale,scale);

		//Rotation
		if (rotation != 0)
		{
			// Rotating about the origin moves the image to negative coordinates; the translates
			// shift it back. For 90 degrees x becomes -y, so shifting by scaledHeight brings x
			// into 0..scaledHeight.
			matrix.postRotate(rotation);
			if (rotation == 90)
				matrix.postTranslate(scaledHeight, 0);
			if (rotation == -90)
				matrix.postTranslate(0, scaledWidth);
			if (rotation == 180)
				matrix.postTranslate(scaledWidth, scaledHeight);
		}
		
		if (paint!=null) paint.setFilterBitmap(true);
		canvas.drawBitmap(bm, matrix, paint);

		return bitmap;
	}
	public static Bitmap scaleCropAndRotateBitmap(Bitmap bitmap, int orientation, Paint paint)
	{
		Bitmap destBitmap=null;
		destBitmap=getBitmapFromPoolForScalingAndRotatingOrNewBitmap();
		Bitmap destBitmap2=null;
		destBitmap2=scaleAndRotateBitmap(bitmap,getSavedThumbsSize(),getSavedThumbsSize(),paint,destBitmap,orientation);
		// When the pooled bitmap was not used as the target, it goes back to the pool. The pool is
		// shared, so the lock is held while recycling.
		if (destBitmap2!=destBitmap && destBitmap!=null)
		{
			synchronized (Globals.getThumbnailsScalingAndRotatingBitmapPool()) {
				Globals.getThumbnailsScalingAndRotatingBitmapPool().recycle(destBitmap);
			}
		}
		return destBitmap2;
	}
	public static void showToastFromService(final String message, final Context context) {
		final Handler handler = new Handler(Looper.getMainLooper());
		// Posted to the main looper because a service thread may have no looper for the Toast.
		handler.post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
	}
	public static boolean useSpaceNavigationView()
	{
		return AppVersionsManager.isEZGallery();
	}
	public static boolean showBuyPremiumMessage(Activity context, int message) {
		// Returns true only when the premium dialog was shown. Activities that are not AppCompat
		// never show it.
		if (context instanceof AppCompatActivity) {
			if (FullVersionManager.isPurchased() || AppVersionsManager.isGallery()) {
				return false;
			} else {
				WhatsInPremiumDialogFragment fragment = (WhatsInPremiumDialogFragment) WhatsInPremiumDialogFragment.newInstance(getString(message));
				fragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "whatsInPremium");
				return true;
			}
		}
		else
			return false;
	}
	public static boolean supports(int sdkVersion)
	{
		if (Build.VERSION.SDK_INT >= sdkVersion)
		{
			return true;
		}
		return false;
	}
	public static void shareOneImage(String path, Activity activity) {
		Intent sharingOneImagesIntent = getOneImageShareIntent(path, activity);
		activity.startActivity(Intent.createChooser(sharingOneImagesIntent,
				Globals.mApplicationContext.getResources().getString(R.string.general_shareUsing)));
	}
	public static void showErrorMessage(String message, FragmentManager manager) {
		CustomizableDialogFragment dialog = (CustomizableDialogFragment) CustomizableDialogFragment.newInstance(getString(R.string.general_error), message);
		dialog.addPositiveButton(R.string.general_ok, () -> dialog.dismiss());
		dialog.show(manager, "customizable_dialog");
	}
	//SDCard handling
	private static void showStorageAccessFrameworkSDCardPicker(AppCompatActivity activity)
	{
		final AppCompatActivity fActivity=activity;
		final CustomizableDialogFragment dialogFragment = (CustomizableDialogFragment) CustomizableDialogFragment.newInstance(R.string.general_accessToSdcard, R.string.general_accessToSdcardDescription);
		dialogFragment.addPositiveButton(R.string.general_ok, new DialogButtonClickedProcessor() {
			@Override
			public void onButtonClick() {
				Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				i.putExtra("android.content.extra.SHOW_ADVANCED", true);
				try 
				{
					// The activity's onActivityResult receives this result under request code 3.
					fActivity.startActivityForResult(i, 3);
				}
				catch (ActivityNotFoundException ex)
				{
					CustomizableDialogFragment fragment = (CustomizableDialogFragment) CustomizableDialogFragment.newInstance(R.string.general_error, R.string.general_unableToOpenSAFActivity);
					fragment.addPositiveButton(R.string.general_ok, new DialogButtonClickedProcessor() {
						@Override
						public void onButtonClick() {
							//Do nothing
						}
					}, true);
					fragment.show(fActivity.getSupportFragmentManager(), "customizable_dialog");
				}
				dialogFragment.dismiss();
			}
		});			
		dialogFragment.show(activity.getSupportFragmentManager(), "customizable_dialog");
	}

	public static boolean showStorageAccessFrameworkPickerForSDCardIfNeeded(AppCompatActivity activity, String path)
	{
		if (FileUtils.needShowStorageAccessFrameworkForSDCardPicker(path)) {
			// Still returns true without an activity so the caller stops the operation that needs
			// SD card access.
			if (activity == null)
			{
				return true;
			}
			showStorageAccessFrameworkSDCardPicker(activity);
			return true;
		}
		return false;
	}
	public static boolean showStorageAccessFrameworkPickerForSDCardIfNeededByStrings(AppCompatActivity activity, ArrayList<String> paths)
	{
		if (paths != null && paths.size()>0)
		{
			// Stops at the first path that needs the picker, so at most one dialog is shown.
			for (String path : paths)
			{
				if (showStorageAccessFrameworkPickerForSDCardIfNeeded(activity,path))
				{
					return true;
				}
			}
		}
		return false;
	}
	public static boolean showFolderPermissionsDialogForSelectedImages(ArrayList<String> selectedImages, Activity context)
	{
		return true;
	}
	public static void setStatusBarColor(Activity activity, int color)
	{
		// From API 35 apps are drawn edge to edge and Window.setStatusBarColor no longer colours
		// the bar, so a coloured view as tall as the status bar inset is placed on the decor view.
		if (Build.VERSION.SDK_INT >= 35) {
			View decorView = activity.getWindow().getDecorView();
			decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
			    	  Insets statusBarInsets=windowInsets.getInsets(WindowInsets.Type.statusBars());
			    	  View statusBarBackground = new View(activity);
			    	  FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			    			    ViewGroup.LayoutParams.MATCH_PARENT,
			    			    statusBarInsets.top);
			    	  statusBarBackground.setLayoutParams(layoutParams);
			    	  statusBarBackground.setBackgroundColor(color);

			    	  if (decorView instanceof ViewGroup)
			    	    ((ViewGroup) decorView).addView(statusBarBackground);
			    	  return windowInsets;
				}
			});
			// Makes the listener above run now instead of waiting for the next insets change.
			decorView.requestApplyInsets();
		} else {
			activity.getWindow().setStatusBarColor(color);
		}
	}
	public static void setStatusBarColor(Activity activity)
	{
		setStatusBarColor(activity, ThemeManager.getStatusBarBackgroundColor(activity));
	}
	public static void setLightStatusBar(Activity activity) {
        View view = activity.getWindow().getDecorView();
        view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
				| View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
	public static void setNavigationBarColor(Activity activity, int color)
	{
		activity.getWindow().setNavigationBarColor(color);
	}
	public static void setNavigationBarColor(Activity activity)
	{
		// Dark status and navigation bar icons are only set for light themes.
		if (!Globals.mThemeItems.getIsDarkTheme(activity))
		{
			setLightStatusBar(activity);
		}
		try {
			activity.getWindow().setNavigationBarColor(ThemeManager.getPrimaryColor(activity));
		}
		catch (java.lang.NoSuchMethodError ex)
		{
			ex.printStackTrace();
		}
	}
	public static boolean showTopToolbar(AppCompatActivity activity) {
		// Only the main activity can hide its top toolbar, and never when the space navigation
		// view is used.
		if (activity instanceof MainFragmentActivity) {
			if (useSpaceNavigationView()) return false;
			return Globals.hideTopToolbar == false;
		}
		return true;
	}
	public static void setToolbarBackground(Toolbar toolbar, Context context)
	{
		toolbar.setBackgroundColor(ThemeManager.getPrimaryColor(context));
	}
	public static void setAs(String path, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		MimeTypeMap myMime = MimeTypeMap.getSingleton();

        String newMimeType = null;
        // The extension is lower-cased before the MIME lookup. A path with no dot or an unknown
        // extension falls back to image/jpg.
        if (path.lastIndexOf('.') != -1) {
            newMimeType = myMime.getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase());
        }
        if (newMimeType==null)
        {
            newMimeType = "image/jpg";
        }

        Uri uri = FolderPermissionsHelper.getUriFromPathOrUri(path, activity);
        // Ends silently when no URI can be made for the path.
        if (uri==null) return;
        intent.setDataAndType(uri, newMimeType);
		intent.putExtra("mimeType", newMimeType);
		// Lets the receiving app read the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try
        {
            activity.startActivity(Intent.createChooser(intent, getString(R.string.listOfImages_setAsMenuItem)));
        }
        catch (Exception ex)
        {
            Toast.makeText(activity, getString(R.string.general_errorNoAppToHandleActionAttachDataIntent), Toast.LENGTH_LONG).show();
        }
    }
	public static void showThankYouDialog(BaseActivity activity)
	{
		CustomizableDialogFragment dialog = (CustomizableDialogFragment) CustomizableDialogFragment.newInstance(getString(R.string.general_thankYou), getString(R.string.general_thankYouForPurchase));
		dialog.addPositiveButton(R.string.general_ok, () -> dialog.dismiss());
		dialog.show(activity.getSupportFragmentManager(), "customizable_dialog");
	}

	public static void showMainActivity(Activity activity)
	{
		if (activity == null)
		{
			return;
		}
		Intent mainIntent = new Intent(activity, MainFragmentActivity.class);
		activity.startActivity(mainIntent);
	}
	public static void setImageBounds(ImageAdapterItem imageAdapterItem, EdgeHolder edges, ImageManager imageManager){
		// Reset first so every early return leaves both edges at 0.
		edges.leftEdge=0;
		edges.rightEdge=0;
		if (imageAdapterItem == null ||
				imageManager.getImageBitmap(imageAdapterItem) == null){
			return;
		}
		Bitmap bmp = imageManager.getImageBitmap(imageAdapterItem);
		if (bmp == null)
			return;
		
		float offsetX = getXTrans(imageAdapterItem.matrix);
		float offsetY = getYTrans(imageAdapterItem.matrix);
		float scale = getScale(imageAdapterItem.matrix);
		// Turns the matrix rotation into radians and maps the bitmap corners to find the
		// horizontal extent. The corner at the origin lands on offsetX.
		float angle =  (float) (getRotation(imageAdapterItem.matrix) * Math.PI / 180); 
		float X0=(float)(bmp.getWidth()*scale* Math.cos(angle) + 0 * Math.sin(angle)+offsetX);
		float X1=(float)(0* Math.cos(-angle) + bmp.getHeight()*scale* Math.sin(-angle)+offsetX);
		float X2=(float)(bmp.getWidth()*scale* Math.cos(-angle) + bmp.getHeight()*scale* Math.sin(-angle)+offsetX);
		float leftEdge= Math.min(Math.min(Math.min(offsetX, X0),X1),X2);
		float rightEdge= Math.max(Math.max(Math.max(offsetX, X0),X1),X2);
		edges.leftEdge=leftEdge;
		edges.rightEdge=rightEdge;
	}
	//Grows or shrinks the list item height by the gesture direction, never below 80
	public static void updateListItemsHeight(double start, double end)
	{
		// Equal start and end count as shrinking.
		if (end - start > 0)
		{
			Globals.mListItemHeight += 10;
		}
		else
		{
			Globals.mListItemHeight -= 10;
		}
		if (Globals.mListItemHeight < 80)
		{
			Globals.mListItemHeight = 80;
		}
	}
}

/*
 * Builds missing thumbnails in the background. Each run drains the thumbnails manager's queue,
 * newest first, into a fixed thread pool. Each worker decodes the image or a video frame, scales,
 * crops and rotates it, stores it in the database and notifies the manager. A failed decode is
 * handed back to the manager on the main thread after 100 ms; after five such retries, a
 * transparent pixel is stored instead. Static flags report whether a run is in progress and keep
 * more than one run from being queued.
 */
package com.dordavio.quicksimplegallery.services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.MetadataInformation;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public class ThumbnailGeneratorService extends IntentService {
	
	static final Object mutex = new Object();
	
    static ThreadPoolExecutor mExecutor;
    /**
     * Written by the worker thread around each run and read by isRunning from other threads.
     */
    static Boolean mIsRunning = false;
	static boolean mPendingScanning = false;
    
	public static boolean isRunning() {
		return mIsRunning;
	}
	
	public ThumbnailGeneratorService() {
		super("ThumbnailGeneratorService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mIsRunning = true;
		mPendingScanning = false;

		processThumbnailQueue();
		
		mIsRunning = false;
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// mPendingScanning is cleared when a run starts, so a start request that arrives during a
    	// run still books exactly one follow-up run.
    	if (mPendingScanning) // if a run is already pending, no other one has to be booked (the pending run will take care of the new items)
    		return flags;
    	
    	mPendingScanning = true;
    	return super.onStartCommand(intent, flags, startId);
    }
    
	Paint mPaint = new Paint(); 

	public void processItem(final String path) {
		// File type 2 is treated as a video and gets a frame instead of a decoded image.
		boolean isVideo = CommonFunctions.getFileType(path) == 2;
		
		Object[] r = null;
		
		if (!isVideo) {
			try {
				r = CommonFunctions.decodeFile(path, CommonFunctions.getSavedThumbsSize() , null);
			} catch (Exception ex) {
    			ex.printStackTrace();
			}
		} else {
			try {
				Bitmap b = CommonFunctions.getVideoFrame(path);
				// Wraps the frame in the same three-slot array that decodeFile returns, so the
				// code below reads the bitmap from r[0] either way.
				r = new Object[3];
				r[0] = b;
				r[1] = 1;
				r[2] = 2;
			} catch (Exception ex) { 
				ex.printStackTrace();
			} 
		}
		
		Bitmap b = r != null ? (Bitmap)r[0] : null;
		if (b != null) {
			int orientation = ExifInterface.ORIENTATION_NORMAL;  
			
			if (!isVideo) {
				try {
					MetadataInformation info = CommonFunctions.getMetadata(path);
					if (info != null)
						orientation = info.orientation;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			b = CommonFunctions.scaleCropAndRotateBitmap(b, orientation, mPaint);
			// The unscaled decode is returned to the decoding pool once the scaled copy exists.
			Globals.getThumbnailsDecodingBitmapPool().recycle((Bitmap)r[0]);
		}

		// Retry count example: the first failure finds no count and retries with a count of 1.
		// Failures with counts 1 to 4 retry again, and a failure that finds 5 stores the
		// transparent pixel.
		if (b == null) {
			Integer n;
			synchronized (mNumberOfRetries) {
				n = mNumberOfRetries.get(path);
			}
			if ((n != null) && (n >= 5)) {
				b = CommonFunctions.getTransparentPixel();
			} else {
				retryLater(path);
				return;
			}
		}

		// A stored result, real or placeholder, resets the retry count for this path.
		synchronized (mNumberOfRetries) {
			mNumberOfRetries.remove(path);
		}

		// save the bitmap we created
		Globals.mDatabaseWrapper.insertOrReplaceThumbnail(path, b);
		Globals.mThumbnailsManager.onBitmapInserted(path);
		if (b.getWidth() > 1)
			Globals.getThumbnailsScalingAndRotatingBitmapPool().recycle(b);		
	}

	/**
	 * Caps how many items may be active at once. The pool itself is clamped to between 2 and 5
	 * threads: 8 cores give 5 threads with up to 8 items active, and 1 core gives 2 threads with
	 * only 1 item active.
	 */
	int mNumThreads = Runtime.getRuntime().availableProcessors();
	AtomicInteger mNumActiveItems = new AtomicInteger();

	static HashMap<String, Integer> mNumberOfRetries = new HashMap<String, Integer>();
	
	public void processThumbnailQueue() {
		String path;
		
        if (mExecutor == null) { 
   			mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(Math.max(2, Math.min(mNumThreads, 5)));
        }
        
		mNumActiveItems.set(0);
		
		while (true) {			
			// The same lock guards the queue and the in-progress set, so a path moves from one to
			// the other in a single step.
			synchronized (Globals.mThumbnailsManager.mMapOfThumbnailsToCreate) {
				if (Globals.mThumbnailsManager.mMapOfThumbnailsToCreate.size() == 0)
					break;
				
				path = Globals.mThumbnailsManager.mMapOfThumbnailsToCreate.getNewestValue();
				Globals.mThumbnailsManager.mMapOfThumbnailsBeingProcessed.add(path);
				
				if (path != null)
					Globals.mThumbnailsManager.mMapOfThumbnailsToCreate.remove(path);
			}
					
			mNumActiveItems.addAndGet(1);
			final String pathFinal = path;
			mExecutor.execute(new Runnable() {
				public void run() {
					try {
						processItem(pathFinal);
						
						synchronized (Globals.mThumbnailsManager.mMapOfThumbnailsToCreate) {
							Globals.mThumbnailsManager.mMapOfThumbnailsBeingProcessed.remove(pathFinal);
						}
						
					} finally {
						mNumActiveItems.addAndGet(-1);
					}
				}
			});
			
			
			// Polls every 20 ms, which keeps the loop from queuing more work than mNumThreads
			// items.
			while (mNumActiveItems.get() >= mNumThreads)
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * The count is updated under the map's lock because several pool threads can fail at once.
	 * Posting to the main looper re-requests the bitmap 100 ms later, outside this run.
	 */
	void retryLater(final String pathFinal) {
		synchronized (mNumberOfRetries) {
			Integer n = mNumberOfRetries.get(pathFinal);
			if (n == null)
				n = 0;
		
			mNumberOfRetries.put(pathFinal, n + 1);
		}

		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			Globals.mThumbnailsManager.createBitmap(pathFinal); 
		}, 100);
	}
	
}

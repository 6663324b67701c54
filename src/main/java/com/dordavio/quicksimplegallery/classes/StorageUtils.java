/*
 * Builds and caches a list of mounted storage volumes, then answers questions about storage roots
 * from that list. getStorageList collects candidates from three sources: the app's external files
 * dirs cut back at "/Android/", the primary external storage, and, below API 30, the mount table.
 * It then maps each path through the /mnt source-to-mount-point table into fixedPath and drops
 * duplicates. The result is kept in mStorageList, and every other lookup reads it. The SD card
 * root and the SD/USB root list have their own caches, which reset clears. The mountsFile and
 * excludeNullFile arguments matter only on the call that first fills a cache.
 */
package com.dordavio.quicksimplegallery.classes;

import android.os.Build;
import android.os.Environment;

import com.dordavio.quicksimplegallery.Globals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

/** Helper class for getting information about storage (SD cards, internal storage, etc.) */
public class StorageUtils
{
	private static final String TAG = "StorageUtils";

	/**
	 * One storage volume: path is where it was found, and fixedPath is that path after
	 * getStorageList follows the mount table entries; number is the removable-card index, or -1
	 * for non-removable volumes.
	 */
	public static class StorageInfo
	{
		/**
		 * Set to true only when path was a key in the mount-source table and was rewritten.
		 */
		public boolean isFixed = false;
		public String fixedPath;
		/**
		 * Last segment of fixedPath, for example "ABCD-1234" from "/mnt/media_rw/ABCD-1234"; it is
		 * used to spot the same card listed under two paths.
		 */
		public String lastPartOfFixedPath;
		/**
		 * True only for entries taken from mount lines that contain "/dev/block/vold".
		 */
		public boolean isVold;
		public final String path;
		public final boolean readonly;
		public final boolean removable;
		public final int number;

		StorageInfo(String path, boolean readonly, boolean removable, int number, boolean isVold)
		{
			this.path = path;
			this.readonly = readonly;
			this.removable = removable;
			this.number = number;
			this.isVold = isVold;
		}

		/**
		 * A non-removable volume gives "Internal SD card", a removable volume with number 2 gives
		 * "SD card 2", and a number of 0 or 1 gives "SD card"; " (Read only)" is appended when
		 * readonly is set.
		 */
		public String getDisplayName()
		{
			StringBuilder res = new StringBuilder();
			if(!removable)	{ res.append("Internal SD card"); }
			else if(number > 1)		{ res.append("SD card " + number); }
			else					{ res.append("SD card"); }
			if(readonly)			{ res.append(" (Read only)"); }
			return res.toString();
		}
	}

	/**
	 * Lazily filled caches: once set, later calls return them no matter what arguments they pass.
	 */
	private static ArrayList<String> mSdAndUsbCardRoots;
	private static String mSdCardRoot;
	private static List<StorageInfo> mStorageList;

	/** @param mountsFile The mounts file to read, or null for /proc/mounts
	 * @return The path to the root of the internal storage (not the root of the file system but the one in /storage/) */
	public static String getInternalStorageRoot() { return getInternalStorageRoot(null); }
	/**
	 * Returns the fixedPath of the first volume that is non-removable or equals
	 * "/storage/emulated/0", or null if there is none.
	 */
	public static String getInternalStorageRoot(String mountsFile)
	{
		List<StorageInfo> mountedStorages = getStorageList(mountsFile);
		for(StorageInfo si : mountedStorages)
		{
			if(!si.removable || si.fixedPath.equals("/storage/emulated/0")) { return si.fixedPath; }
		}
		return null;
	}

	/**
	 * @param path
	 * @return Returns the root folder of the storage, the path doesn't have to be readable/writable
	 */
	public static String getRootOfPath(String path)
	{
		// Plain string prefix test in list order: the first fixedPath that path starts with wins,
		// and null means the path is under no known root.
		List<String> sdCardRoots = getStoragePathsAsStringArray();

		for(String arg : sdCardRoots)
		{
			if(path.startsWith(arg)) { return arg; }
		}
		return null;
	}

	/**
	 * Same as getSDAndUSBCardRoots(null), which reads the external files dirs as well.
	 */
	public static ArrayList<String> getRootsThatNeedStorageAccessFramework() { return getSDAndUSBCardRoots(null); }

	/** Get the root directories of usb cards and sd cards. */
	public static ArrayList<String> getSDAndUSBCardRoots(String mountsFile) { return getSDAndUSBCardRoots(mountsFile, true); }
	public static ArrayList<String> getSDAndUSBCardRoots(String mountsFile, boolean excludeNullFile)
	{
		// Later calls get this same list object, so any arguments they pass have no effect.
		if(mSdAndUsbCardRoots != null) { return mSdAndUsbCardRoots; }

		mSdAndUsbCardRoots = new ArrayList<String>();
	    List<StorageInfo> list = getStorageList(mountsFile, excludeNullFile);
	    
	    // With zero or one volume no root is reported, and the empty list stays cached.
	    if(list.size() <= 1) { return mSdAndUsbCardRoots; }
	    
	    // First pass: removable volumes that hold one of the app's external files dirs are added
	    // first, in list order, with no duplicates.
	    File[] dirs = Globals.mApplicationContext.getExternalFilesDirs(null);
	    for(StorageInfo info : list)
	    {
	    	if(!info.removable) { continue; }
				    	
	    	for(int i = 0; i < dirs.length; i++)
	    	{
	    		if(dirs[i] == null) { continue; }
		    	if(dirs[i].getAbsolutePath().startsWith(info.fixedPath) && !mSdAndUsbCardRoots.contains(info.fixedPath))
		    	{
		        	mSdAndUsbCardRoots.add(info.fixedPath);
		       	}
	    	}
	    }
	    
	    // Second pass: any remaining removable volumes are added after them.
	    for(StorageInfo info : list)
	    {
	    	if(info.removable && !mSdAndUsbCardRoots.contains(info.fixedPath)) { mSdAndUsbCardRoots.add(info.fixedPath); }
	    }
	    
	    return mSdAndUsbCardRoots;
	}

	public static String getSDCardOrUSBRoot(String path) {
		// Returns the first SD/USB root that path starts with, or null when the path is on none of
		// them.
		ArrayList<String> usbRoots = getRootsThatNeedStorageAccessFramework();

		for (String usbRoot : usbRoots) {
			if (path.startsWith(usbRoot)) return usbRoot;
		}
		return null;
	}

	/** Get the root directory of the first sd card. */
	public static String getSDCardRoot() { return getSDCardRoot(null); }
	public static String getSDCardRoot(String mountsFile)
	{
		// A non-null cached root is returned at once; a null result is not cached, so the search
		// runs again next time.
		if(mSdCardRoot != null) { return mSdCardRoot; }
	    List<StorageInfo> list = getStorageList(mountsFile);
	    
	    if(list.size() <= 1) { return null; }
	    
	    // Prefers a removable volume that holds one of the app's external files dirs, and
	    // otherwise falls back to the first removable volume.
	    File[] dirs = Globals.mApplicationContext.getExternalFilesDirs(null);
	    for(StorageInfo info : list)
	    {
	    	if(!info.removable) { continue; }
				    	
	    	for(int i = 0; i < dirs.length; i++)
	    	{
	    		if(dirs[i] == null) { continue; }
		    	if(dirs[i].getAbsolutePath().startsWith(info.fixedPath))
		    	{
		        	mSdCardRoot = info.fixedPath;
		        	return info.fixedPath;
		       	}
	    	}
	    }
	    
	    for(StorageInfo info : list)
	    {
	    	if(info.removable)
	    	{
	    		mSdCardRoot = info.fixedPath;
	    		return info.fixedPath;
	    	}
	    }

	    return null;
	}

	public static List<StorageInfo> getStorageList() { return getStorageList(null); }
	public static List<StorageInfo> getStorageList(String mountsFile) { return getStorageList(mountsFile, true); }
	public static List<StorageInfo> getStorageList(String mountsFile, boolean excludeNullFile)
	{
		// Built once; later calls get this list regardless of mountsFile or excludeNullFile.
		if(mStorageList != null) { return mStorageList; }

		List<StorageInfo> list = new ArrayList<>();
		// Maps mount sources under /mnt to their mount points; paths records each root already
		// added so no source adds it twice.
		HashMap<String, String> symlinks = new HashMap<>();
		HashSet<String> paths = new HashSet<>();

		// Counts removable volumes across all three sources, so card numbers follow discovery
		// order and don't repeat.
		int cardIndex = 0;
		
		if(excludeNullFile)
		{
			// Each dir looks like <root>/Android/data/<package>/files; the root before "/Android/"
			// becomes a volume.
			File[] dirs = Globals.mApplicationContext.getExternalFilesDirs(null);
			if(dirs != null)
			{
				String rootPath;
				int index;
				String cs;
				int number;
				
				for(File f : dirs)
				{
					if(f == null) { continue; }
					// Any exception skips only the current dir; for example substring with index
					// -1 throws when "/Android/" is absent, and the catch drops that entry.
					try
					{
						rootPath = f.getAbsolutePath();
						boolean isRemovable = Environment.isExternalStorageRemovable(f);
						number = -1;
						cs = Environment.getExternalStorageState(f);
						boolean mounted = cs.equals(Environment.MEDIA_MOUNTED) || cs.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
						boolean readonly = cs.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
						if(mounted)
						{
							index = rootPath.indexOf("/Android/");
							// A dir that starts with "/Android/" would give an empty root, so it
							// is skipped.
							if(index == 0) { continue; }
							rootPath = rootPath.substring(0, index);
							if(!paths.contains(rootPath))
							{
								if(isRemovable)	{ number = cardIndex++; }
								paths.add(rootPath);
								list.add(new StorageInfo(rootPath, readonly, isRemovable, number, false));
							}
						}
					}
					catch(Exception e) { }
				}
			}
		}

		// The primary external storage is added only if it is mounted and not already found
		// through the files dirs.
		String rootPath = Environment.getExternalStorageDirectory().getPath();
		boolean isRemovable = Environment.isExternalStorageRemovable();
		int cardNumber = -1;
		String cs = Environment.getExternalStorageState();
		boolean mounted = cs.equals(Environment.MEDIA_MOUNTED) || cs.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		boolean readonly = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED_READ_ONLY);
		//only add Environment.getExternalStorageDirectory().getPath() if it is not already
		//in the list and if it is mounted
		if(mounted && !paths.contains(rootPath))
		{
			paths.add(rootPath);
			if(isRemovable) { cardNumber = cardIndex++; }
			list.add(new StorageInfo(rootPath, readonly, isRemovable, cardNumber, false));
		}

		// Below API 30 the mounts file is also read to find further cards
    	BufferedReader bufReader = null;
    	// On API 30 and above the mount table is not read, so the list holds only the sources
    	// above.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
		{
			try
			{
				bufReader = mountsFile == null ? new BufferedReader(new FileReader("/proc/mounts")) : new BufferedReader(new FileReader(mountsFile));

				String line = null;
				while((line = bufReader.readLine()) != null)
				{
					// Example value of line:
					// /mnt/media_rw/ABCD-1234 vfat rw,dirsync,nosuid,nodev,noexec,relatime,uid=1023,gid=1023,fmask=0002,dmask=0002,allow_utime=0020,codepage=cp437,iocharset=iso8859-1,shortname=mixed,utf8,errors=remount-ro 0 0

					// Get symlinks (/mnt/... is a symlink)
					String[] s = line.split("\\s+");
					// s[0] is src, s[1] is path
					// The symlinks are used later to resolve each path to its fixed path
					if(s.length >= 2 && s[0].startsWith("/mnt")) { symlinks.put(s[0], s[1]); }

					// Only lines that mention vfat or /mnt, or that start with /dev/fuse, are
					// looked at as card candidates.
					if(line.contains("vfat") || line.contains("/mnt") || line.startsWith("/dev/fuse"))
					{
						// Tokens are split on single spaces: device, mount point, file system and
						// then the comma-separated options.
						StringTokenizer tokens = new StringTokenizer(line, " ");
						tokens.nextToken(); // device
						String mountPoint = tokens.nextToken(); // mount point
						// A mount point already taken from another source is skipped before its
						// options are parsed.
						if(paths.contains(mountPoint))
						{
							continue;
						}
						tokens.nextToken(); // file system
						List<String> flags = Arrays.asList(tokens.nextToken().split(",")); // flags
						// The "ro" option marks the mount as read-only.
						boolean readonlyMountPoint = flags.contains("ro");

						// Vold block devices count as removable cards, except secure, asec, obb,
						// device-mapper, tmpfs and sdcard0 mounts.
						if(line.contains("/dev/block/vold"))
						{
							if(line.contains("/mnt/secure") || line.contains("/mnt/asec") || line.contains("/mnt/obb") || line.contains("/dev/mapper") || line.contains("tmpfs") || line.contains("/sdcard0"))
							{
								continue;
							}

							paths.add(mountPoint);
							cardIndex++;
							list.add(new StorageInfo(mountPoint, readonlyMountPoint, true, cardIndex - 1, true));
						}

						else if(line.startsWith("/dev/fuse"))
						{
							// Fuse mounts of emulated storage and /storage/sdcard0 are the
							// internal storage, so they are skipped.
							if(mountPoint.contains("emulated") || mountPoint.equals("/storage/sdcard0"))
							{
								continue;
							}

							// Known mount points of external cards
							if(mountPoint.startsWith("/storage")
							|| mountPoint.equals("/storage/sdcard1")
							|| mountPoint.equals("/storage/external_SD")
							|| mountPoint.equals("/storage/ext_sd")
							|| mountPoint.equals("/sdcard/ext_sd")
							|| mountPoint.equals("/storage/extSDCard")
							|| mountPoint.equals("/storage/sdcard2")
							|| mountPoint.equals("/sdcard2")
							|| mountPoint.equals("/sdcard/external_sd")
							|| mountPoint.equals("/ext_card")
							|| mountPoint.equals("/mnt/_ExternalSD")
							|| mountPoint.equals("/mnt/emmc")
							|| mountPoint.equals("/mnt/extern_sd")
							|| mountPoint.equals("/mnt/external_sd")
							|| mountPoint.equals("/mnt/exsdcard")
							|| mountPoint.equals("/mnt/ext_card")
							|| mountPoint.equals("/mnt/ext_sd")
							|| mountPoint.equals("/mnt/extsd")
							|| mountPoint.equals("/mnt/extSdCard")
							|| mountPoint.equals("/mnt/sdcard/_ExternalSD")
							|| mountPoint.equals("/mnt/sdcard/external_sd")
							|| mountPoint.equals("/mnt/sdcard/ExtStorages")
							|| mountPoint.equals("/mnt/sdcard/extStorages/SdCard")
							|| mountPoint.equals("/mnt/sdcard2")
							|| mountPoint.equals("/storage/sdcard0")
							|| mountPoint.equals("/storage")
							|| mountPoint.equals("/sdcard/sd")
							|| mountPoint.equals("/mnt/sdcard-ext")
							|| mountPoint.equals("/mnt/sdcard/sd")
							|| mountPoint.equals("/mnt/sd")
							|| mountPoint.equals("/mnt/sdcard")
							|| mountPoint.equals("/mnt/sdcard1")
							|| mountPoint.equals("/mnt/ext/SdCard")
							|| mountPoint.equals("/storage/ext/SdCard")
							|| mountPoint.equals("/HWUserData")
							|| mountPoint.equals("/Removable/MicroSD")
							|| mountPoint.equals("/data/sdext2")
							|| mountPoint.equals("/mnt/external1")
							|| mountPoint.equals("/mnt/flash")
							|| mountPoint.equals("/LocalDisk")
							|| mountPoint.equals("/sdcard/sd")
							|| mountPoint.equals("/mnt/sdcard/tflash")
							|| mountPoint.equals("/mnt/nand")
							|| mountPoint.equals("/mnt/sdcard/removable_sdcard")
							|| mountPoint.equals("/mnt/sdcard/external_sdcard")
							|| mountPoint.equals("/mnt/sdcard/sdcard1")
							|| mountPoint.equals("/mnt/ext_sdcard")
							|| mountPoint.equals("/Removable/SD")
							|| mountPoint.equals("/mnt/sdcard/SD_CARD")
							|| mountPoint.equals("/FAT")
							|| mountPoint.equals("/storage/extSdCard ")
							|| mountPoint.equals("/storage/MicroSD"))
	                        {
								// An accepted fuse mount counts as a removable card that is not
								// from vold.
								paths.add(mountPoint);
								cardIndex++;
								list.add(new StorageInfo(mountPoint, readonlyMountPoint, true, cardIndex - 1, false));
	                        }
						}
					}
				}
			}

			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (bufReader != null)
				{
					try
					{
						bufReader.close();
					}
					catch (IOException ignored) {}
				}
			}
		}

		// Resolve every path through the symlinks to its fixed path, then drop entries
		// that point to the same fixed path
		ArrayList<String> fixedPaths = new ArrayList<>();
		// Holds the returned volumes; vold collects the vold entries that are dropped as
		// duplicates.
		List<StorageInfo> cardsFoundThatExistsAtStorage = new ArrayList<>();
		List<StorageInfo> vold = new ArrayList<>();
		for(StorageInfo info : list)
		{
			// Follows the mapping for at most 11 lookups, so a cycle in the table can't loop
			// forever.
			if(symlinks.containsKey(info.path))
			{
				String path = info.path;
				int hops = 0;
				while(symlinks.containsKey(path))
				{
					path = symlinks.get(path);
					if(hops >= 10) { break; }
					hops++;
				}
				info.fixedPath = path;
				info.isFixed = true;
			}
			else { info.fixedPath = info.path; }
		}
		for(StorageInfo info : list)
		{
			// For example "/mnt/media_rw/ABCD-1234" splits into segments ending in "ABCD-1234".
			String[] split = info.fixedPath.split("/");
			if(split != null && split.length > 0)
			{
				info.lastPartOfFixedPath = split[split.length - 1];
				fixedPaths.add(info.lastPartOfFixedPath);
			}
		}

		// A vold entry under /mnt/media_rw is kept only if no other entry shares its last segment.
		// For example, with "/mnt/media_rw/ABCD-1234" and "/storage/ABCD-1234", the count is 2, so
		// the vold one is dropped. Every other entry is kept unless a kept entry already has the
		// same fixedPath.
		for(StorageInfo info : list)
		{
			if(info.isVold && info.fixedPath.startsWith("/mnt/media_rw"))
			{
				if(Collections.frequency(fixedPaths, info.lastPartOfFixedPath) == 1)
				{
					cardsFoundThatExistsAtStorage.add(info);
				}
				else { vold.add(info); }
			}
			else
			{
				if(!containsFixedPath(cardsFoundThatExistsAtStorage, info.fixedPath))
				{
					cardsFoundThatExistsAtStorage.add(info);
				}
			}
		}

		// The result is cached here.
		mStorageList = cardsFoundThatExistsAtStorage;
		return cardsFoundThatExistsAtStorage;
	}
	/**
	 * Exact, case-sensitive match on fixedPath; entries whose fixedPath is null are skipped.
	 */
	public static boolean containsFixedPath(List<StorageInfo> list, String fixedPath)
	{
		for(StorageInfo info : list) { if(info.fixedPath != null && info.fixedPath.equals(fixedPath)) { return true; } }
		return false;
	}

	/**
	 * Returns the fixedPath of each cached volume, in list order.
	 */
	public static ArrayList<String> getStoragePathsAsStringArray()
	{
		ArrayList<String> roots = new ArrayList<String>();
    	List<StorageInfo> storageList = getStorageList();
    	for(StorageInfo storage : storageList) { roots.add(storage.fixedPath); }

    	return roots;
	}
	/**
	 * True if any of the app's external files dirs starts with path; null entries, which stand for
	 * unavailable volumes, are skipped.
	 */
	public static boolean isListedInGetExternalFilesDirs(String path)
	{
		File[] dirs = Globals.mApplicationContext.getExternalFilesDirs(null);
		for(int i = 0; i < dirs.length; i++)
	    {
	    	if(dirs[i] == null) { continue; }
	    	if(dirs[i].getAbsolutePath().startsWith(path)) { return true; }
	    }
		return false;
	}
	/**
	 * Case-insensitive equality with the internal storage root; a null path or null root gives
	 * false.
	 */
	public static boolean isPathInternalStorageRoot(String path)
	{
		if(path == null) { return false; }
		path = path.toLowerCase();
		String internalStorageRoot = getInternalStorageRoot();
		if(internalStorageRoot == null) { return false; }
		internalStorageRoot = internalStorageRoot.toLowerCase();
		return internalStorageRoot.equals(path);
	}
	/**
	 * Case-insensitive prefix test, so the root itself and anything below it count.
	 */
	public static boolean isPathOnInternalStorage(String path)
	{
	    if(path == null) { return false; }
	    path = path.toLowerCase();
	    String internalStorageRoot = getInternalStorageRoot();
	    if(internalStorageRoot == null) { return false; }
	    internalStorageRoot = internalStorageRoot.toLowerCase();
	    return path.startsWith(internalStorageRoot);
	}
	/**
	 * Case-sensitive exact match against the fixedPath of each cached volume.
	 */
	public static boolean isPathRoot(String path)
	{
		List<StorageInfo> storageList = getStorageList();
    	for(StorageInfo storage : storageList)
    	{
    		if(storage.fixedPath.equals(path)) { return true; }
		}
		return false;
	}
	/**
	 * Clears only the SD card root and SD/USB root caches, so they are rebuilt from
	 * getStorageList's own cached list.
	 */
	public static void reset() { mSdCardRoot = null; mSdAndUsbCardRoots = null; }
}

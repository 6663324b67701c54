/* Stand-in for the native folder scanner's callback interface: receives what NativeMethods.loopFolders finds. */
package com.fstop.Native;

public interface FolderScannedProcessor {
    void onFolderScanned(NativeFolderHolder holder);

    void onFolderScanningFinished();
}

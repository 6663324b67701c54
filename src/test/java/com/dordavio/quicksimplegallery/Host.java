package com.dordavio.quicksimplegallery;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** The host's part that Robolectric lacks: media in the device storage, the MediaStore, MIME types, the storage permission. */
public class Host {

    public static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    public static void setUp() {
        setUpNativeGraphics();
        Application app = RuntimeEnvironment.getApplication();
        MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
        String[][] types = {{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"webp", "image/webp"}, {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}};
        for (String[] type : types) {
            shadowOf(mimeTypes).addExtensionMimeTypeMapping(type[0], type[1]);
        }
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Robolectric has no storage volume: without one MediaStore.getExternalVolumeNames is empty
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary", storage(),
                "Internal storage", UserHandle.getUserHandleForUid(Process.myUid()), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    /** Runs the services that the app started, as the system would, and delivers what they post to the main thread. */
    public static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a small real image (JPEG, PNG or WEBP by the name's extension) of the given colour into the device storage. */
    public static File writeImage(String relativePath, int color) throws IOException {
        File file = new File(storage(), relativePath);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        String name = file.getName().toLowerCase();
        Bitmap.CompressFormat format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                : name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    /** Copies the folder's tree into the device storage. */
    public static void copyIntoStorage(File folder) throws IOException {
        Path from = folder.toPath();
        Path to = storage().toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    /**
     * Robolectric's native graphics look up their JNI classes on first use, through an environment
     * pointer that a second thread using them at the same time overwrites: the JVM then aborts
     * ("JniConstants: Class not found"). The first use is made here, on the main thread.
     */
    static void setUpNativeGraphics() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }
}

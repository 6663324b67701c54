/* Stand-in for the app's exiv2 JNI library: empty, so that System.loadLibrary("exiv2-jni") succeeds; the work is done in Java by com.fstop.photo.exiv2.fstopJNI. */

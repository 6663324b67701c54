/* Stand-in for the PatternLockView library's PatternLockViewListener: what a PatternLockView reports while a pattern is drawn. */
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface PatternLockViewListener {
    /** The first dot of a pattern was touched. */
    void onStarted();

    /** A dot was added; the dots so far, in drawing order. */
    void onProgress(List<PatternLockView.Dot> progressPattern);

    /** The finger was lifted; the whole pattern, in drawing order. */
    void onComplete(List<PatternLockView.Dot> pattern);

    /** The pattern was cleared. */
    void onCleared();
}

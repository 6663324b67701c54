/* Stand-in for the PinLockView library's PinLockListener: what a PinLockView reports as keys are pressed. */
package com.andrognito.pinlockview;

public interface PinLockListener {
    /** The PIN reached its full length. */
    void onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();

    /** A digit was added or deleted. */
    void onPinChange(int pinLength, String intermediatePin);

    /** The check key was pressed on a full-length PIN. */
    void onCheckClicked(String pin);
}

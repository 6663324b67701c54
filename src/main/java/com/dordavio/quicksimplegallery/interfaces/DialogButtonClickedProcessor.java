/*
 * A single no-argument callback for a dialog button click.
 */
package com.dordavio.quicksimplegallery.interfaces;

public interface DialogButtonClickedProcessor {
    void onButtonClick();
}

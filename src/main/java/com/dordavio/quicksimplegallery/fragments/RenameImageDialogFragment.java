/*
 * Lets the user edit a file name in an AlertDialog and applies it. onCreate copies the path
 * argument into mPath, and onCreateDialog builds the dialog from it. The OK handler calls
 * CommonFunctions.renameImage, moves the database row, reports through the listener and updates
 * mPath. onDismiss then reports mPath as the final path. The instance is retained, so mPath and
 * the listener survive a rotation.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;

import java.io.File;

/**
 * Asks for a new name of one image or video and renames the file in its folder. The database row
 * moves to the new path too, so thumbnail and favourite flag follow the file. A failed rename
 * shows its error and leaves the dialog open.
 */
public class RenameImageDialogFragment extends DialogFragment {

    /**
     * Callbacks for the host. onFileRenamed fires only when the path really changed, before the
     * dialog closes.
     */
    public interface RenameDialogListener {
        void onFileRenamed(String oldPath, String newPath);

        /**
         * newPath is the file's path when the dialog closes: the new one after a rename, the old
         * one otherwise.
         */
        void onDialogClosed(String newPath);
    }

    private RenameDialogListener mRenameDialogListener = null;
    /**
     * The file's current path: the argument at first, the new path after a successful rename.
     */
    String mPath;

    public static RenameImageDialogFragment newInstance(String path) {
        RenameImageDialogFragment frag = new RenameImageDialogFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener lives only in a field, so the instance is kept across configuration
        // changes.
        setRetainInstance(true);
        // Requires the arguments set by newInstance.
        mPath = getArguments().getString("path");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built from mPath rather than the argument, so a re-created dialog shows the latest name.
        final File file = new File(mPath);

        View layout = getActivity().getLayoutInflater().inflate(R.layout.input_text_dialog, null);
        ((TextView) layout.findViewById(R.id.descriptionTextView)).setText(file.getParent());
        final EditText inputEditText = layout.findViewById(R.id.inputEditText);
        inputEditText.setText(file.getName());
        // Only the part before the extension is selected, so typing keeps the extension.
        int dot = file.getName().lastIndexOf('.');
        // For IMG_01.jpg the dot is at 6 and IMG_01 is selected. A name with no dot (-1), or
        // starting with one (0) such as .nomedia, is selected whole.
        inputEditText.setSelection(0, dot > 0 ? dot : file.getName().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.imageViewer_rename);
        builder.setView(layout);
        // The OK listener is attached in onShow, because AlertDialog's own handling always
        // dismisses the dialog.
        builder.setPositiveButton(R.string.general_ok, null);
        builder.setNegativeButton(R.string.general_cancel, null);

        final AlertDialog dialog = builder.create();
        // getButton returns the button only once the dialog is shown, hence the show listener.
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                String newName = inputEditText.getText().toString().trim();
                // A blank name after trimming does nothing and the dialog stays open.
                if (newName.isEmpty()) {
                    return;
                }

                // renameImage returns null on success or a message to show. On failure the dialog
                // stays open for another try.
                String error = CommonFunctions.renameImage(file, newName);
                if (error != null) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                    return;
                }

                // renameImage also succeeds when the name is unchanged; then there is nothing to
                // report.
                String newPath = new File(file.getParent(), newName).getAbsolutePath();
                if (!newPath.equals(mPath)) {
                    // mPath still holds the old path here, so the database update and
                    // onFileRenamed both get old and new paths before mPath is replaced.
                    Globals.mDatabaseWrapper.renameImage(mPath, newPath);
                    if (mRenameDialogListener != null) {
                        mRenameDialogListener.onFileRenamed(mPath, newPath);
                    }
                    mPath = newPath;
                }
                // dismiss leads to onDismiss, which reports the path through onDialogClosed.
                dismiss();
            });
        });

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Keeps a configuration change from dismissing the retained dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancel, back and outside taps also end here, reporting the unchanged path.
        super.onDismiss(dialog);
        if (mRenameDialogListener != null) {
            mRenameDialogListener.onDialogClosed(mPath);
        }
    }

    /**
     * Sets the listener for both callbacks, not only onDialogClosed.
     */
    public void setOnDialogClosedListener(RenameDialogListener aRenameDialogListener) {
        mRenameDialogListener = aRenameDialogListener;
    }
}

/*
 * Shows a "What's new" dialog with text from a raw HTML resource chosen by app variant, a request
 * to rate the app, and a button that opens the Play Store. onCreateDialog builds the dialog, and
 * an OnShowListener wires the Rate us button once the dialog's buttons exist.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.AppVersionsManager;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;

public class WhatsNewDialogFragment extends DialogFragment {

    /**
     * Inflated dialog layout, kept so the text views can be looked up and filled.
     */
    View mLayout;

    public static DialogFragment newInstance() {
        return new WhatsNewDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the instance across configuration changes, so the same fragment reattaches to the
        // recreated activity.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        mLayout = inflater.inflate(R.layout.dialog_whats_new, null);
        builder.setView(mLayout);
        builder.setTitle("What's new");
        String whatsNewAll = "";
        // The variants are checked in this order and the first match wins. If none matches, the
        // text stays empty and the main view shows nothing.
        if (AppVersionsManager.isEZGallery())
            whatsNewAll = CommonFunctions.readRawTextFile(R.raw.whatsnew_ez_gallery);
        else if (AppVersionsManager.isGalleryElitePro())
            whatsNewAll = CommonFunctions.readRawTextFile(R.raw.whatsnew_gallery_elite);
        else if (AppVersionsManager.isGallery())
            whatsNewAll = CommonFunctions.readRawTextFile(R.raw.whatsnew_gallery);

        ((TextView) mLayout.findViewById(R.id.mainTextView)).setText(Html.fromHtml(whatsNewAll));
        ((TextView) mLayout.findViewById(R.id.rateUsTextView)).setText(Html.fromHtml("If you like our app and have a minute to spare, please rate us. Every rating helps and enables us to devote more work on this app, adding new features. If you don't like something, please contact us, so we can improve, rather than leaving low rating on Play Store"));

        // Add action buttons

        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // The Rate us listener stays empty here because its real handler is installed in onShow.
        // The Close button relies on AlertDialog dismissing after a button click.
        builder.setNeutralButton("Rate us", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog is shown, hence the
                // OnShowListener. Setting a View.OnClickListener directly replaces AlertDialog's
                // own handler, so tapping Rate us opens the Play Store and leaves the dialog open.
                Button button = (dialog).getButton(AlertDialog.BUTTON_NEUTRAL);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonFunctions.openPlayStore(getActivity());
                    }
                });
            }
        });
        // Taps outside the dialog do not close it, so the buttons are the intended way out.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;

    }

    // to enable reattaching properly
    @Override
    public void onDestroyView() {
        // Same reattach handling as the properties dialog: with no dismiss message, tearing down
        // the view of the retained fragment does not count as a dismissal.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }


}

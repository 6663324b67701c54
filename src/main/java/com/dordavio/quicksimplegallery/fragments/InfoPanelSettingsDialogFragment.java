/*
 * Shows a settings dialog for the image viewer's info panel, with a checkbox that shows or hides
 * the panel, a button that opens CustomizeInfoPanelActivity, and a close button. The checkbox
 * writes Globals.showInfoPanel and persists it at once, so the flag is already saved before the
 * dialog closes. Both the close button and onDismiss go through refreshInfoPanelInFragments, which
 * resets InfoPanelManager and sends a local "refillInfoPanel" broadcast so that listening screens
 * rebuild their panels. The fragment instance is kept across configuration changes.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.CustomizeInfoPanelActivity;
import com.dordavio.quicksimplegallery.classes.PreferencesManager;
import com.dordavio.quicksimplegallery.infoPanel.InfoPanelManager;

public class InfoPanelSettingsDialogFragment extends DialogFragment {

    View mLayout;

    public static InfoPanelSettingsDialogFragment newInstance() {
        InfoPanelSettingsDialogFragment frag = new InfoPanelSettingsDialogFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across rotation works together with onDestroyView, which stops the
        // retained dialog from being dismissed when its view is torn down.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        mLayout = inflater.inflate(R.layout.info_panel_settings_dialog, null);

        CheckBox showInfoPanelCheckBox = (CheckBox) mLayout.findViewById(R.id.showInfoPanelCheckBox);
        // The box is checked before the listener is attached, so setting the initial state does
        // not trigger a save.
        showInfoPanelCheckBox.setChecked(Globals.showInfoPanel);
        showInfoPanelCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The flag is assigned first because the save call is given no value.
                Globals.showInfoPanel = b;
                PreferencesManager.saveShowInfoPanelToPreferences();
            }
        });

        Button customizeButton = (Button) mLayout.findViewById(R.id.customizeButton);
        customizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();

                // The click can arrive after the fragment has been detached, when getActivity
                // returns null, so nothing is started then.
                if ( activity == null ) {
                    return;
                }

                Intent customizeInfoPanelActivityIntent = new Intent(activity, CustomizeInfoPanelActivity.class);
                getActivity().startActivity(customizeInfoPanelActivityIntent);
            }
        });

        builder.setView(mLayout)
                .setTitle(R.string.imageViewer_infoPanelMenuItem);

        // Set the action buttons
        builder.setPositiveButton(R.string.general_close, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // The close button takes the same reset, broadcast and dismiss path as any other
                // dismissal.
                refreshInfoPanelInFragments();
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, the dialog's dismiss message would otherwise fire when the
        // view is destroyed on a configuration change, closing the dialog. Clearing it keeps the
        // dialog open across rotation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal, including back press or a touch outside, refreshes the info panel.
        refreshInfoPanelInFragments();
    }

    /**
     * The manager is reset before the broadcast is sent, so receivers rebuild from the reset state
     * and not from stale panel data.
     */
    void refreshInfoPanelInFragments() {
        InfoPanelManager.reset();

        Intent localIntent = new Intent("com.dordavio.quicksimplegallery.refillInfoPanel");
        LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(localIntent);

        dismiss();
    }
}

/*
 * Shows a read-only dialog of details for one folder. newInstance stores the folder path in the
 * fragment arguments, and onCreateDialog reads it back to title the dialog with the decoded folder
 * name. onCreateDialog then attaches a BasicInfoAdapter and calls readData before returning the
 * built AlertDialog. readData writes rows into mListOfInfo, and the adapter reads that list
 * directly for its row count and row contents, so both share one list. Each row pairs a
 * description with a value.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.SvgIconManager;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;

import java.io.File;
import java.util.ArrayList;

public class FolderDetailsDialogFragment extends DialogFragment {
    View mLayout;
    String mPath;
    /**
     * The only store for the rows: readData replaces its contents and BasicInfoAdapter reads it on
     * every getCount and getView, so the adapter has no item list of its own.
     */
    ArrayList<BasicInfo> mListOfInfo = new ArrayList<>();

    public static FolderDetailsDialogFragment newInstance(String aPath){
        FolderDetailsDialogFragment aFolderDetailsDialogFragment = new FolderDetailsDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("path",aPath);
        aFolderDetailsDialogFragment.setArguments(arguments);

        return aFolderDetailsDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes; onDestroyView relies on this flag to
        // keep the dialog open.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are set only in newInstance, so a fragment built any other way has no
        // arguments and fails here.
        mPath = getArguments().getString("path");
        File theDir = new File(mPath);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflated with a null parent because the view is handed to the dialog builder rather than
        // attached to a container.
        mLayout = getActivity().getLayoutInflater().inflate(R.layout.folder_details_layout, null);

        builder.setView(mLayout)
                .setTitle(FolderPermissionsHelper.decodePath(theDir.getName()));

        ListView listView = mLayout.findViewById(R.id.listView);
        // The adapter is attached before readData fills mListOfInfo; this works because getCount
        // reads the list's size each time rather than copying it.
        listView.setAdapter(new BasicInfoAdapter(getActivity()));

        builder.setPositiveButton(R.string.general_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });

        readData();

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is torn down during a configuration change.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public void readData(){
        // The file count falls back to 0 when the scanner has no folder for mPath or the folder
        // has no image list; a folder holding 12 items gives the value "12".
        FolderAdapterItem aFolderAdapterItem = Globals.mFolderScannerData.getFolderByPath(mPath);
        int iCount = 0;
        if (aFolderAdapterItem != null)
            if (aFolderAdapterItem.mImages != null)
                iCount = aFolderAdapterItem.mImages.size();


        // Clearing first keeps repeated calls from appending duplicates, so the list always holds
        // exactly two rows: full path, then number of files.
        mListOfInfo.clear();
        mListOfInfo.add(new BasicInfo(CommonFunctions.getString(R.string.folderDetails_fullPath),
                FolderPermissionsHelper.decodePath(mPath)));
        mListOfInfo.add(new BasicInfo(CommonFunctions.getString(R.string.folderDetails_numberOfFiles),
                Integer.toString(iCount)));
    }

    /**
     * Built with no items of its own; getCount is overridden so the row count comes from the outer
     * mListOfInfo.
     */
    public class BasicInfoAdapter extends ArrayAdapter{
        private Activity mContext;

        public BasicInfoAdapter(Context context) {
            super(context, R.layout.data_adapter_item);
            // The context must be an Activity or this cast throws; its layout inflater is used in
            // getView.
            mContext = (Activity) context;
        }

        @Override
        public int getCount() {
            return mListOfInfo.size();
        }

        /**
         * Loaded from the SVG resource on the first call and cached for later calls.
         */
        BitmapDrawable mEditDrawable;
        public BitmapDrawable getEditDrawable(){
            if (mEditDrawable == null)
                mEditDrawable = SvgIconManager.getSvgIcon(Globals.mApplicationContext,R.raw.svg_edit);

            return mEditDrawable;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Recycles convertView when the list supplies one and inflates a new row only
            // otherwise.
            if (rowView == null)
                rowView = mContext.getLayoutInflater().inflate(R.layout.data_adapter_item, null, true);

            BasicInfo aBasicInfo = mListOfInfo.get(position);
            ImageButton aEditImageButton = rowView.findViewById(R.id.editImageButton);
            // The edit button is hidden on every row, so the rows cannot be edited.
            aEditImageButton.setVisibility(View.GONE);

            TextView descriptionTextView = (TextView) rowView.findViewById(R.id.fieldDescriptionTextView);
            descriptionTextView.setText(aBasicInfo.description);

            TextView valueTextView = (TextView) rowView.findViewById(R.id.fieldValueTextView);
            valueTextView.setText(aBasicInfo.value);

            return rowView;
        }
    }

    public static class BasicInfo{
        String description;
        String value;

        public BasicInfo(String aDescription,String aValue){
            description = aDescription;
            value = aValue;
        }
    }
}

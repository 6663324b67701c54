/*
 * Extends the basic details dialog with a second tab of file metadata. onCreateDialog reads the
 * path, builds a TabLayout above a ViewPager, and puts both in an AlertDialog titled from the
 * path. DetailsPagerAdapter creates each page and passes it back to prepareBasicInfoData or
 * prepareExifData. The basic page reuses the parent's readData and BasicInfoAdapter; the EXIF page
 * reads metadata for mPath each time it is prepared.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.adapters.DetailsPagerAdapter;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.ExifField;
import com.dordavio.quicksimplegallery.classes.MetadataInformation;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Details of one image or video on two tabs: the basic information of ImageDetailsDialogFragment
 * (name, folder, resolution, size, date) and the metadata fields of the file. Files without
 * metadata get an empty EXIF tab.
 */
public class DetailsDialogFragment extends ImageDetailsDialogFragment {

    public ViewGroup mBasicView;
    public ViewGroup mExifView;

    public static DetailsDialogFragment newInstance(String path) {
        DetailsDialogFragment instance = new DetailsDialogFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set first, because the title and both pages depend on mPath.
        mPath = getArguments().getString("path");
        Context context = getActivity();

        // The content is built in code: tabs on top, then the pager below them.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TabLayout tabLayout = new TabLayout(context);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.detailsDialogFragment_basic));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.detailsDialogFragment_exif));
        layout.addView(tabLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The pages come from DetailsPagerAdapter, which hands each one back to
        // prepareBasicInfoData or prepareExifData. Tabs and pages follow each other both ways.
        ViewPager viewPager = new ViewPager(context);
        viewPager.setAdapter(new DetailsPagerAdapter(context, this));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        // Given a fixed height of 360dp, since a ViewPager does not size itself to its pages.
        layout.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) CommonFunctions.getPixelsFromDip(360)));

        // The close button only dismisses the dialog.
        return new AlertDialog.Builder(context)
                .setTitle(getTitle(mPath))
                .setView(layout)
                .setPositiveButton(R.string.general_close, (dialog, which) -> dismiss())
                .create();
    }

    /**
     * Fills the list of the basic page exactly as ImageDetailsDialogFragment fills its dialog.
     */
    public void prepareBasicInfoData(ViewGroup aView) {
        // readData fills the parent's fields for mPath before BasicInfoAdapter lists them.
        readData();
        ((ListView) aView.findViewById(R.id.listView)).setAdapter(new BasicInfoAdapter(getActivity()));
    }

    /**
     * Lists the EXIF fields in the order the metadata reader found them: with true it lists every
     * tag of every directory, not only the XMP properties.
     */
    public void prepareExifData(ViewGroup aView) {
        // Each field becomes one row of description and value; no metadata gives an empty list.
        ArrayList<BasicInfo> exifInfo = new ArrayList<>();
        MetadataInformation metadata = new MetadataInformation();
        CommonFunctions.readMetadata(mPath, metadata, true);
        for (ExifField field : metadata.listOfExifFields) {
            exifInfo.add(new BasicInfo(field.fieldDescription, field.fieldValue));
        }

        ((ListView) aView.findViewById(R.id.listView)).setAdapter(new ArrayAdapter<BasicInfo>(getActivity(), R.layout.data_adapter_item, exifInfo) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // Recycled rows are reused as they are; every row sets all its views, so no stale
                // text remains.
                if (v == null) {
                    v = getActivity().getLayoutInflater().inflate(R.layout.data_adapter_item, parent, false);
                }

                BasicInfo item = getItem(position);
                // The layout's edit button is hidden because these rows cannot be edited.
                v.findViewById(R.id.editImageButton).setVisibility(View.GONE);
                ((TextView) v.findViewById(R.id.fieldDescriptionTextView)).setText(item.description);
                ((TextView) v.findViewById(R.id.fieldValueTextView)).setText(item.value);
                return v;
            }
        });
    }
}

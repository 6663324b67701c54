/*
 * Shows a dialog of details for one image or video path: file name, parent folder, pixel
 * resolution with megapixels, size and last-modified date. newInstance stores the path in the
 * fragment arguments, and onCreateDialog reads it back. onCreateDialog then builds an AlertDialog
 * around a list view, attaches BasicInfoAdapter and calls readData to refill mListOfInfo. The
 * adapter keeps no rows of its own; its count and each row come from mListOfInfo by index. The
 * fragment is retained across configuration changes.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.SvgIconManager;
import com.dordavio.quicksimplegallery.classes.UniversalFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public class ImageDetailsDialogFragment extends DialogFragment {

    View mLayout;

    ArrayList<BasicInfo> mListOfInfo = new ArrayList<>();
    String mPath;

    /**
     * The path goes into the arguments bundle under "path", the key onCreateDialog reads, so it is
     * still there when the framework re-creates the fragment.
     */
    public static ImageDetailsDialogFragment newInstance(String path) {
        ImageDetailsDialogFragment instance = new ImageDetailsDialogFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        instance.setArguments(args);
        return instance;
    }

    /**
     * For custom-URI paths the title is the URI's last segment, so a path ending in
     * "/photos/cat.jpg" gives "cat.jpg"; any other path is treated as a file and its name is used.
     */
    String getTitle(String path) {
        if (CommonFunctions.isFromCustomUri(path)) {
            Uri uri = Uri.parse(path);
            return uri.getLastPathSegment();
        }

        File f = new File(path);
        return f.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        mPath = b.getString("path");
        String title = getTitle(mPath);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // This layout must contain a ListView with id listView, which is looked up next.
        mLayout = inflater.inflate(R.layout.folder_details_layout, null);

        builder.setView(mLayout).setTitle(title);

        ListView listView = (ListView) mLayout.findViewById(R.id.listView);
        listView.setAdapter(new BasicInfoAdapter(getActivity()));

        builder.setPositiveButton(R.string.general_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        // The list is filled after the adapter is attached, but the adapter reads mListOfInfo
        // whenever it is asked, so the rows appear without an explicit change notification.
        readData();
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog fragment, clearing the dismiss message stops the dialog from
        // closing when its view is torn down during a configuration change.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Returns without touching the list while mPath is null. Videos get their size from
     * CommonFunctions.getVideoResolution (file type 2). Images only have their header decoded. If
     * opening the stream throws, width and height stay 0 and the row reads "0 x 0 (0.00 MP)".
     */
    public void readData() {
        if (mPath == null) {
            return;
        }

        int width = 0;
        int height = 0;
        float megapixels;
        UniversalFile f = UniversalFile.getInstance(mPath);

        // file type 2 is video
        if (CommonFunctions.getFileType(mPath) == 2) {
            Point p = CommonFunctions.getVideoResolution(mPath);
            width = p.x;
            height = p.y;
        } else {

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // With inJustDecodeBounds only outWidth and outHeight are filled, and no pixel memory
            // is allocated.
            opt.inJustDecodeBounds = true;

            try {
                InputStream fis = UniversalFile.getInstance(mPath).getInputStream();
                BitmapFactory.decodeStream(fis, null, opt);

                width = opt.outWidth;
                height = opt.outHeight;

                if (fis != null)
                    fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The product is taken in int before the float cast. For example, 4000 x 3000 = 12,000,000
        // gives 12.0, which is shown as "12.00 MP".
        megapixels = ((float) (width * height)) / 1000000.0f;


        // Formats the exact byte count with grouping and at most two fraction digits. For example,
        // 2345678 prints as "2,345,678" in a locale that groups with commas.
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setGroupingUsed(true);
        DecimalFormatSymbols otherSymbols = decimalFormat.getDecimalFormatSymbols();
        decimalFormat.setDecimalFormatSymbols(otherSymbols);
        decimalFormat.setMaximumFractionDigits(2);


        // Clearing first means a repeated call replaces the rows instead of appending a second
        // set.
        mListOfInfo.clear();
        mListOfInfo.add(new BasicInfo(CommonFunctions.getString(R.string.imageDetails_imageName), f.getName()));
        // The folder row is added only when UniversalFile reports a parent path.
        if (f.getParentPath() != null) {
            mListOfInfo.add(new BasicInfo(CommonFunctions.getString(R.string.imageDetails_imagePath), f.getParentPath()));
        }
        mListOfInfo.add(new BasicInfo(CommonFunctions.getString(R.string.imageDetails_resolution), width + " x " + height + " (" + String.format("%.2f", megapixels) + " MP)"));
        // The size appears twice: in a readable unit from getSizeNotInBytes, and as the exact byte
        // count in parentheses.
        mListOfInfo.add(new BasicInfo(CommonFunctions.getString(R.string.imageDetails_size), CommonFunctions.getSizeNotInBytes(f.getSize(), CommonFunctions.getDecimalFormatWithTwoDecimals()) + " (" + decimalFormat.format(f.getSize()) + " bytes)"));
        mListOfInfo.add(new BasicInfo(CommonFunctions.getString(R.string.imageDetails_lastModifiedDate), CommonFunctions.getFormattedDate(f.getLastModified())));
    }

    /**
     * The count and rows come from the enclosing fragment's mListOfInfo, while the ArrayAdapter's
     * own item storage is left empty.
     */
    public class BasicInfoAdapter extends ArrayAdapter {
        BitmapDrawable mEditDrawable;

        private Activity mContext;

        public BasicInfoAdapter(Context context) {
            super(context, R.layout.data_adapter_item);
            // The context is cast to Activity for its layout inflater, so callers must pass an
            // Activity, as onCreateDialog does with getActivity().
            this.mContext = (Activity) context;
        }

        @Override
        public int getCount() {
            return mListOfInfo.size();
        }

        /**
         * Builds the edit icon from its SVG on first use and caches it in mEditDrawable for later
         * calls.
         */
        public BitmapDrawable getEditDrawable() {
            if (mEditDrawable == null) {
                mEditDrawable = SvgIconManager.getSvgIcon(Globals.mApplicationContext, R.raw.svg_edit);
            }

            return mEditDrawable;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row view is reused when one is passed in, and a new one is inflated only
            // when convertView is null.
            if ((v == null)) {
                v = mContext.getLayoutInflater().inflate(R.layout.data_adapter_item, null, true);
            }

            BasicInfo item = mListOfInfo.get(position);

            ImageButton editImageButton = (ImageButton) v.findViewById(R.id.editImageButton);
            // Rows in this dialog are read-only, so the layout's edit button is hidden on every
            // row.
            editImageButton.setVisibility(View.GONE);

            TextView descriptionTextView = (TextView) v.findViewById(R.id.fieldDescriptionTextView);
            TextView valueTextView = (TextView) v.findViewById(R.id.fieldValueTextView);
            descriptionTextView.setText(item.description);
            valueTextView.setText(item.value);

            return v;
        }
    }

    /**
     * One row of the dialog: a label and the text shown for it.
     */
    public static class BasicInfo {

        String description;
        String value;


        public BasicInfo(String description, String value) {
            this.description = description;
            this.value = value;
        }
    }
}

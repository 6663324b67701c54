/*
 * Builds an AlertDialog whose content is a ViewPager of FeaturedFeaturePagerAdapter pages, with a
 * title and dialog type taken from the arguments. createDialogBuilder is separate from
 * onCreateDialog so that callers can add their own buttons.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.adapters.FeaturedFeaturePagerAdapter;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;

import java.util.ArrayList;

/**
 * Dialog paging through FeaturedFeaturePagerAdapter. Dialog type 1 ends on the "what's new" page,
 * any other type on the premium page. No featured items are given, so that page is the only one.
 */
public class FeaturedFeaturesFragmentDialog extends DialogFragment {

    /**
     * Both values go in the arguments, so they survive re-creation of the fragment.
     */
    public static DialogFragment newInstance(String aTitle, int aDialogType) {
        DialogFragment frag = new FeaturedFeaturesFragmentDialog();
        Bundle args = new Bundle();
        args.putString("title", aTitle);
        args.putInt("dialogType", aDialogType);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener on the positive button still closes the dialog, through AlertDialog's
        // default handling.
        return createDialogBuilder()
                .setPositiveButton(R.string.general_close, null)
                .create();
    }

    /**
     * The builder with the title and the pager set; the caller adds the buttons.
     */
    AlertDialog.Builder createDialogBuilder() {
        ViewPager viewPager = new ViewPager(requireActivity());
        // The dialog type is read from the arguments at every build, together with an empty list
        // of featured items.
        viewPager.setAdapter(new FeaturedFeaturePagerAdapter(requireActivity(), new ArrayList<>(), getArguments().getInt("dialogType")));

        // A pager has no height of its own, so it gets a fixed one.
        FrameLayout frameLayout = new FrameLayout(requireActivity());
        frameLayout.addView(viewPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) CommonFunctions.getPixelsFromDip(400)));

        return new AlertDialog.Builder(requireActivity())
                .setTitle(getArguments().getString("title"))
                .setView(frameLayout);
    }
}

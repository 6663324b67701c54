/*
 * Builds the pages of a feature showcase dialog: one page per featured item, each with an image
 * loaded from the app's assets, a title and a description, followed by one final page that shows a
 * local HTML file in a WebView. Pages are built on demand in getItem and added to the container in
 * instantiateItem. The returned view is the page key: isViewFromObject matches it by identity and
 * destroyItem removes it.
 */
package com.dordavio.quicksimplegallery.adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.AppVersionsManager;
import com.dordavio.quicksimplegallery.classes.FeaturedFeatureItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FeaturedFeaturePagerAdapter extends PagerAdapter {
    Context mContext;
    ArrayList<FeaturedFeatureItem> mItems = new ArrayList<>();
    int mDialogType;

    public FeaturedFeaturePagerAdapter(Context aContext, ArrayList<FeaturedFeatureItem> aItems, int aDialogType) {
        mContext = aContext;
        mItems = aItems;
        mDialogType = aDialogType;
    }

    /**
     * Reads a raw resource through the application context and joins its lines with no separator,
     * so line breaks are dropped. An IOException returns null instead of partial text.
     */
    public static String readRawTextFile(int id){
        InputStream in = Globals.mApplicationContext.getResources().openRawResource(id);
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(in));
            StringBuilder stringBuilder = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null){
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void destroyItem(ViewGroup aContainer, int aPosition, Object aObject) {
        aContainer.removeView((View) aObject);
    }

    /**
     * Decodes an asset file into a Bitmap. Any IOException propagates to the caller, which logs it
     * and leaves the image empty.
     */
    public Bitmap getBitmapFromAssets(String aPath) throws IOException {
        AssetManager assetManager = Globals.mApplicationContext.getAssets();
        InputStream inputStream = assetManager.open(aPath);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        inputStream.close();

        return bitmap;
    }

    @Override
    public int getCount() {
        // The count is one more than the number of items to make room for the trailing web page.
        // For example, with three items, positions 0 to 2 are image pages and position 3 is the
        // web page.
        return mItems.size() + 1;
    }

    public View getItem(int position) {
        // Each call inflates a fresh view with no parent, so instantiateItem attaches it to the
        // container itself.
        if (position<mItems.size()){
            View view = LayoutInflater.from(mContext).inflate(R.layout.featured_feature_adapter_item, null);
            ImageView imageView = view.findViewById(R.id.imageView);

            try {
                imageView.setImageBitmap(getBitmapFromAssets(mItems.get(position).imagePath));
            } catch (IOException e) {
                e.printStackTrace();
            }

            TextView titleTextView = view.findViewById(R.id.titleTextView);
            titleTextView.setText(mItems.get(position).title);

            TextView descriptionTextView = view.findViewById(R.id.descriptionTextView);
            descriptionTextView.setText(mItems.get(position).description);

            return view;
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.featured_feature_all_features_adapter_item, null);

            WebView webView = view.findViewById(R.id.webview);
            webView.getSettings().setJavaScriptEnabled(false);

            // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
            // handing it to another app.
            webView.setWebViewClient(new WebViewClient());

            // Dialog type 1 shows the "what's new" page, anything else the premium page
            if (mDialogType == 1) {
                // If none of the three variant checks match, no page is loaded and the view stays
                // blank.
                if (AppVersionsManager.isGalleryElitePro()) {
                    webView.loadUrl("file:///android_asset/whatsnew_elite.html");
                } else if (AppVersionsManager.isEZGallery()) {
                    webView.loadUrl("file:///android_asset/whatsnew_ez.html");
                } else if (AppVersionsManager.isGallery()) {
                    webView.loadUrl("file:///android_asset/whatsnew_gallery.html");
                }
            }

            else {
                webView.loadUrl("file:///android_asset/premium.html");
            }

            return view;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup aContainer, int aPosition) {
        View item = getItem(aPosition);
        aContainer.addView(item);
        return item;
    }

    @Override
    public boolean isViewFromObject(View aView, Object aObject) {
        return aView == aObject;
    }
}

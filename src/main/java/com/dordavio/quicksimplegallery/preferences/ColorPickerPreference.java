/*
 * A settings row that shows a colour swatch next to its title. Each constructor installs the
 * swatch layout, binding looks up the swatch image, and setColor tints it with a global colour
 * picked by the preference key. Calling changed() asks for a rebind so a new colour is drawn.
 */
package com.dordavio.quicksimplegallery.preferences;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;

public class ColorPickerPreference extends Preference {

	ImageView mImageView;

	public ColorPickerPreference(Context context) {
		super(context);
		this.init();
	}

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	private void init() {
		setWidgetLayoutResource(R.layout.preference_colorpicker);
	}
	
	public void changed() {
		this.notifyChanged();
	}

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        mImageView = (ImageView) holder.findViewById(R.id.colorImageView);
        
        setColor();
    }
    
    /**
     * Only the three listed keys tint the swatch; any other key leaves the image as the layout
     * drew it. Call this only after a bind, because mImageView is first assigned in
     * onBindViewHolder.
     */
    public void setColor() {
        if ("primaryColor".equals(this.getKey())) 
        	mImageView.setColorFilter(Globals.customPrimaryColor, PorterDuff.Mode.SRC_ATOP);
        else if ("accentColor".equals(this.getKey())) 
        	mImageView.setColorFilter(Globals.customAccentColor, PorterDuff.Mode.SRC_ATOP);
        else if ("customImageViewerBackgroundColor".equals(this.getKey())) 
        	mImageView.setColorFilter(Globals.customImageViewerBackgroundColor, PorterDuff.Mode.SRC_ATOP);
    }
    
}

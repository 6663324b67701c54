/*
 * A Toolbar that lays out its ViewGroup children, such as the action menu, either across the full
 * toolbar width or as a wrap-content group at the top end, where each ActionMenuItemView gets a
 * width equal to the toolbar height. setEvenlyDistributedIcons stores the choice while the toolbar
 * has no width yet. onSizeChanged later posts the stored choice to the message queue to apply it.
 * Applying a choice clears the stored value, so it is used once.
 */
package com.dordavio.quicksimplegallery.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

public class ToolbarWithCenteredIcons extends Toolbar {

    /**
     * Set to each child's layout params in turn by setupEvenlyDistributedToolbar, so it ends with
     * those of the last child.
     */
    ViewGroup.LayoutParams mOriginalParams;

    /**
     * Pending mode: null means nothing is waiting; otherwise it is the value to apply once the
     * toolbar has a width.
     */
    Boolean mSetupEvenlyDistributedIcons = null;

    public ToolbarWithCenteredIcons(Context context) {
        super(context);
    }

    public ToolbarWithCenteredIcons(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ToolbarWithCenteredIcons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.i("BI", "width"+ w);
        if(mSetupEvenlyDistributedIcons != null)
        {
            // The setup runs from the message queue after onSizeChanged returns, not inside it;
            // the null check is repeated because a direct call in between may already have applied
            // and cleared the pending value.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mSetupEvenlyDistributedIcons != null)
                        setEvenlyDistributedIcons(mSetupEvenlyDistributedIcons);
                }
            },0);
        }
    }

    public void setEvenlyDistributedIcons(final boolean setEvenlyDistributedIcons)
    {
        // A width of 0 means the toolbar is not laid out yet; the mode is stored for onSizeChanged
        // to apply.
        if(getWidth() == 0)
        {
            mSetupEvenlyDistributedIcons = setEvenlyDistributedIcons;
            return;
        }
        // Cleared before applying, so a later size change does not replay this mode.
        mSetupEvenlyDistributedIcons = null;

        if(setEvenlyDistributedIcons)
            setupEvenlyDistributedToolbar();
        else
            setupNotEvenlyDistributedToolbar();
    }

    void setupEvenlyDistributedToolbar()
    {
        // setContentInsetsAbsolute takes pixels, so this is 10 px at start and end.
        setContentInsetsAbsolute(10,10);
        int childCount = this.getChildCount();
        // One params object is shared by each ViewGroup child: full toolbar width, wrap-content
        // height.
        Toolbar.LayoutParams toolbarParams = new Toolbar.LayoutParams(getWidth(), Toolbar.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < childCount; i++)
        {
            View child = this.getChildAt(i);
            mOriginalParams = child.getLayoutParams();
            if (child instanceof ViewGroup) {
                child.setLayoutParams(toolbarParams);
                ViewGroup vg = (ViewGroup) child;
                int subMenuChildCount = vg.getChildCount();
                // Integer share of the width per item, e.g. 1080 / 7 = 154. A ViewGroup with no
                // children is skipped.
                if (subMenuChildCount == 0)
                    continue;
                int subMenuChildWidth = getWidth() / subMenuChildCount;
                ActionMenuView.LayoutParams lp2 = new ActionMenuView.LayoutParams(subMenuChildWidth, Toolbar.LayoutParams.WRAP_CONTENT);
                for (int ii = 0; ii < subMenuChildCount; ii++)
                {
                    View subChildView = vg.getChildAt(ii);
                    if(subChildView instanceof ActionMenuItemView)
                    {
                    }
                }
            }
        }
    }

    void setupNotEvenlyDistributedToolbar()
    {
        setContentInsetsAbsolute(10,10);
        // Shared by each ViewGroup child: wrap content on both axes, placed at the top end.
        Toolbar.LayoutParams toolbarParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
        toolbarParams.gravity = Gravity.TOP | Gravity.END;
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View child = this.getChildAt(i);
            if (child instanceof ViewGroup)
            {
                child.setLayoutParams(toolbarParams);
                ViewGroup vg = (ViewGroup) child;
                int subMenuChildCount = vg.getChildCount();
                // Each ActionMenuItemView gets a width equal to the toolbar height, so a 56 px
                // tall toolbar gives 56 px wide items; the one lp2 instance is shared by all of
                // them, and other children keep their params.
                int subMenuChildWidth = getHeight();
                ActionMenuView.LayoutParams lp2 = new ActionMenuView.LayoutParams(subMenuChildWidth, Toolbar.LayoutParams.WRAP_CONTENT);
                for (int ii = 0; ii < subMenuChildCount; ii++)
                {
                    View subChildView = vg.getChildAt(ii);
                    if(subChildView instanceof ActionMenuItemView)
                    {
                        ActionMenuItemView actionMenuItem = (ActionMenuItemView)subChildView;

                        Log.i("BI", "width = "+ subChildView.getWidth());
                        Log.i("BI", "height = "+ subChildView.getHeight());

                        subChildView.setLayoutParams(lp2);
                    }
                }
            }
        }
    }
}

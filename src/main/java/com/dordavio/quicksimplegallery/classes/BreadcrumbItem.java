/*
 * Holds one breadcrumb entry: the text and object come from the constructor, and the two views
 * stay null until assigned.
 */
package com.dordavio.quicksimplegallery.classes;

import android.widget.TextView;

/**
 * One breadcrumb: its text, the object it stands for (a File, a FolderAdapterItem or null for a
 * root), and the views BreadcrumbLayout creates for it.
 */
public class BreadcrumbItem {
    public String mText;
    public Object mObject;
    public TextView mTextView;
    public TextView mDelimiter;

    public BreadcrumbItem(String text, Object object) {
        mText = text;
        mObject = object;
    }
}

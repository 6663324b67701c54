/*
 * A plain pair of a pattern token and its description for the picker list, both set in the
 * constructor.
 */
package com.dordavio.quicksimplegallery.classes;

/**
 * One pattern part offered in the batch rename picker: the text it inserts and what it stands for.
 */
public class BatchRenameItem {
    public String text;
    public String description;

    public BatchRenameItem(String text, String description) {
        this.text = text;
        this.description = description;
    }
}

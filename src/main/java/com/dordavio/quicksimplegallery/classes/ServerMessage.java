/*
 * Plain holder of three public fields; nothing here sets or checks them.
 */
package com.dordavio.quicksimplegallery.classes;

/**
 * A notice from the server, keyed by its id in the ServerMessage table, shown to the given
 * percentage of users.
 */
public class ServerMessage {
    public String mMessageId;
    public int mPercentageOfUsersToShowMessageTo;
    public boolean mShowThisMessageForPercentage;
}

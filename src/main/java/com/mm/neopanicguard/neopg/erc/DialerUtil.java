/*
 * Holds an Android Context and a number string passed to its constructor, along with start and end
 * times kept as long fields.
 */
package com.mm.neopanicguard.neopg.erc;

import android.content.Context;

public class DialerUtil {

    private static final String TAG = "DialerUtil";
    private Context context;
    private String number;
    private long timeStart;
    private long timeEnd;

    public DialerUtil(Context context, String number) {
        this.context = context;
        this.number = number;
    }
}

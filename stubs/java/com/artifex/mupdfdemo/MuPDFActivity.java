/*
 * Stand-in for the MuPDF viewer activity (a PDF renderer with native code): it shows the title
 * and the path of the document it is opened with, and the reading direction, instead of pages.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setPadding(32, 32, 32, 32);
        view.setText(getIntent().getStringExtra("BOOKLET_CONTENTS_TITLE") + "\n"
                + getIntent().getData() + "\n"
                + (getIntent().getBooleanExtra("BOOKLET_REVERSE_MODE_KEY", false) ? "←" : "→"));
        setContentView(view);
    }
}

/*
 * Full-screen help page with no title bar, showing two FAQ entries rendered from inline HTML into
 * one TextView.
 */
package com.bravenix.otzhe.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.TextView;

import com.bravenix.otzhe.R;

public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before setContentView; Android refuses feature requests once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help);
        
        ((TextView) findViewById(R.id.help_content)).setText(Html.fromHtml("<h1>1、常见问题1</h1>"
        		+ "<p>xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx</p>"
        		+ "<h1>2、常见问题2</h1>"
        		+ "<p>xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx</p>"
        		));
    }

}

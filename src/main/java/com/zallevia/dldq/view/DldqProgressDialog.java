/*
 * Shows a dialog with one line of text, taken from an inflated layout, that a touch outside does
 * not dismiss. The title-only constructor hands a default size and theme to the full constructor.
 * That constructor must find the text view before calling setTitle, because setTitle writes only
 * to a view it has already found.
 */
package com.zallevia.dldq.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.zallevia.dldq.R;

public class DldqProgressDialog extends Dialog {
    private TextView mTextView;
    
    /**
     * Default width that the title-only constructor passes on; DEFAULT_HEIGHT below works the same
     * way.
     */
    private final static int DEFAULT_WIDTH = 160;
    private final static int DEFAULT_HEIGHT = 80;
    
    public DldqProgressDialog(Context context, String title) {
        // Default width, height, style
        this(context, DEFAULT_WIDTH, DEFAULT_HEIGHT, R.style.ThemeDialog, title);
    }

    public DldqProgressDialog(Context context, int width, int height, int style, String title) {
        super(context, style);
        
        // Set Dialog content view
        setContentView(R.layout.dldq_progress_loading_view);
        
        // This lookup has to come before setTitle below, or the first title would be dropped.
        mTextView = (TextView) findViewById(R.id.bottom_text);
        
        // Set text
        setTitle(title);
        
        // Touching outside does not cancel the dialog
        setCanceledOnTouchOutside(false);
    }
    
    /**
     * Get screen density
     */
    @SuppressWarnings("unused")
    private float getDensity(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.density;
    }

    /**
     * Set text
     */
    public void setTitle(String text) {
        // The view is null if the layout has no bottom_text view; the text is then ignored without
        // error.
        if (mTextView != null) {
            mTextView.setText(text);
        }
    }
}

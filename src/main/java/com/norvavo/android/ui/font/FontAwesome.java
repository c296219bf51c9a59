/*
 * Supplies the Font Awesome raw resource to AbstractFont, and can be built by injection from a
 * context.
 */
package com.norvavo.android.ui.font;

import android.content.Context;

import com.norvavo.android.R;

import com.google.inject.Inject;

/**
 * Font Awesome icon font
 */
public class FontAwesome extends AbstractFont {

    @Inject
    public FontAwesome(Context context) {
        super(context);
    }

    @Override
    int getFontResourceId() {
        return R.raw.applause_font_awesome;
    }

}

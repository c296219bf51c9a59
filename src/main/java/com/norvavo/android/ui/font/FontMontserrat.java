/*
 * Supplies the bold Montserrat raw resource to AbstractFont, and can be built by injection from a
 * context.
 */
package com.norvavo.android.ui.font;

import android.content.Context;

import com.norvavo.android.R;

import com.google.inject.Inject;

/**
 * Montserrat bold font
 */
public class FontMontserrat extends AbstractFont {

    @Inject
    public FontMontserrat(Context context) {
        super(context);
    }

    @Override
    int getFontResourceId() {
        return R.raw.applasue_font_montserrat_bold;
    }

}

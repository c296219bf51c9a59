/*
 * Loads a typeface from a raw resource chosen by the subclass, by copying the resource into a
 * cache file named font plus the resource id and creating the typeface from that file. apply then
 * sets it on any text view.
 */
package com.norvavo.android.ui.font;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Set up font for textviews
 */
public abstract class AbstractFont {
    public Typeface font;
    abstract int getFontResourceId();

    /**
     * getFontResourceId runs here, before subclass fields are set, so it must return a constant;
     * on IOException font stays null and apply passes null to the view.
     */
    public AbstractFont(Context context) {
        InputStream is = context.getResources().openRawResource(getFontResourceId());
        File fontfile = new File(context.getCacheDir(), "font" + getFontResourceId());
        try {
            byte[] buffer = new byte[is.available()];
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fontfile));
            int l = 0;
            while ((l = is.read(buffer)) > 0) {
                bos.write(buffer, 0, l);
            }
            bos.close();
            is.close();
            font = Typeface.createFromFile(fontfile);
        } catch (IOException e) {
            
        }
    }
    
    public void apply(TextView textView) {
        textView.setTypeface(font);
    }
}

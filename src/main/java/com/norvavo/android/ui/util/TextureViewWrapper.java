/*
 * Draws a one-time bitmap snapshot of a TextureView. setView captures the texture contents, draw
 * paints that bitmap at the view's position in its window, and recycle frees it.
 */
package com.norvavo.android.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.TextureView;
import android.view.View;

/**
 * Wraps a TextureView and draws a snapshot of its contents.
 */
public class TextureViewWrapper extends View {

    private TextureView view;

    private Bitmap viewBitmap;

    public TextureViewWrapper(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until setView has captured a bitmap; below API 14 no bitmap is ever
        // captured.
        if(view == null || viewBitmap == null){
            return;
        }
        int xyInParent[] = new int[2];
        view.getLocationInWindow(xyInParent);

        int xyOnScreen[] = new int[2];
        view.getLocationOnScreen(xyOnScreen);

        canvas.drawBitmap(viewBitmap,xyInParent[0],xyInParent[1],null);
    }
    public TextureView getView() {
        return view;
    }

    public void setView(TextureView view) {
        this.view = view;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Captured only here, so later changes to the texture do not show in draw.
            viewBitmap = view.getBitmap();
        }
    }

    public void recycle(){
        if(viewBitmap != null) {
            viewBitmap.recycle();
        }
    }

}

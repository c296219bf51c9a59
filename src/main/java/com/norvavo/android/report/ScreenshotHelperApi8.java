/*
 * Fills in the TextureView hooks that ScreenshotHelper leaves empty. Before capture each
 * TextureView under the root is replaced, at the same child index, by a TextureViewWrapper that
 * holds it; after capture each wrapper is swapped back for its held view and recycled.
 */
package com.norvavo.android.report;

import android.content.Context;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.norvavo.android.ui.util.TextureViewWrapper;
import com.norvavo.android.util.System;

import java.util.List;

public class ScreenshotHelperApi8 extends ScreenshotHelper {
    public ScreenshotHelperApi8(Context context) {
        super(context);
    }

    @Override
    void prepareTextureViewWrappers(View view) {
        List<View> customViews = System.findViewsByClass(view, TextureView.class);
        for (View v : customViews) {
            TextureView textureView = (TextureView) v;
            prepareTextureViewWrapper(textureView);
        }
    }

    /**
     * The wrapper takes the view's bounds and the view itself before the view leaves its parent;
     * the parent is cast to ViewGroup without a check.
     */
    private void prepareTextureViewWrapper(TextureView view) {
        TextureViewWrapper viewWrapper = new TextureViewWrapper(view.getContext());
        viewWrapper.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        ViewGroup viewGroup = (ViewGroup) view.getParent();

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i).equals(view)) {
                viewWrapper.setView(view);
                viewGroup.removeView(view);
                viewGroup.addView(viewWrapper, i);
                break;
            }
        }
    }

    @Override
    void removeTextureViewWrappers(View view) {
        List<View> customViews = System.findViewsByClass(view, TextureViewWrapper.class);
        for (View v : customViews) {
            removeTextureViewWrapper((TextureViewWrapper) v);
        }

    }

    /**
     * Puts the held view back at the wrapper's index; recycle runs after the loop, even when the
     * wrapper was not found among its parent's children.
     */
    private void removeTextureViewWrapper(TextureViewWrapper view) {
        ViewGroup viewGroup = (ViewGroup) view.getParent();

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i).equals(view)) {
                viewGroup.removeView(view);
                viewGroup.addView(view.getView(), i);
                break;
            }
        }
        view.recycle();
    }

}

/*
 * A Button that applies the FontMontserrat helper from AppInjector in both constructors. The
 * isInEditMode guard keeps layout-editor previews from ever calling AppInjector, so the view still
 * renders there.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.ui.font.FontMontserrat;

public class MontserratButton extends Button
{
   public MontserratButton(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      init(context);
   }
   public MontserratButton(Context context)
   {
      super(context);
      init(context);
   }
   void init(Context c)
   {
      if (!isInEditMode())
         AppInjector.getInstance( FontMontserrat.class ).apply(this);
   }
}

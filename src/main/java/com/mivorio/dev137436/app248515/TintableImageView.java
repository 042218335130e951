/*
 * An ImageView that sets a color filter from a color state list, picking the color for its current
 * drawable state; the mode defaults to SRC_IN. The tint comes from XML attributes in the two- and
 * three-argument constructors, or later from setTint or bindTint. drawableStateChanged reapplies
 * the tint when the state changes.
 */
package com.mivorio.dev137436.app248515;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tints its drawable with a color state list.
 */
public class TintableImageView extends ImageView {
   private ColorStateList tintList;
   private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

   /**
    * Reads no attributes, so no tint applies until setTint is called.
    */
   public TintableImageView(Context context) {
      super(context);
   }

   public TintableImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
      loadTintAttributes(context, attrs, 0);
   }

   public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      loadTintAttributes(context, attrs, defStyleAttr);
   }

   public static void bindTint(final TintableImageView view, final ObservableInt color) {
      // Wraps the observable's current int in a single-color list. That list isn't stateful, so
      // state changes never reapply it.
      view.setTint(ColorStateList.valueOf(color.get()), PorterDuff.Mode.SRC_IN);
   }

   public final void setTint(final ColorStateList tintList, final PorterDuff.Mode tintMode) {
      this.tintList = tintList;
      this.tintMode = tintMode;
      if( this.tintList != null ) {
         // A state with no matching entry gives color 0.
         super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
         invalidate();
      }
      else {
         // Passing null removes any filter.
         super.clearColorFilter();
      }
   }

   @Override
   protected void drawableStateChanged() {
      super.drawableStateChanged();
      // A non-stateful list resolves to one color, so it isn't reapplied here.
      if( tintList != null && tintList.isStateful() ) {
         applyTint();
      }
   }

   private void applyTint() {
      if( tintList != null ) {
         setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
      }
   }

   private void loadTintAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr) {
      // A missing resource is swallowed, leaving tintList unset and the view without a tint.
      try {
         if( context != null ) {
            final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
            try {
               // A resource id is resolved through AppCompatResources; without one, the attribute
               // is read as an inline color list.
               final int tintResId = a.getResourceId(0, 0);
               if( tintResId != 0 ) {
                  tintList = AppCompatResources.getColorStateList(context, tintResId);
               }
               else {
                  tintList = a.getColorStateList(0);
               }
            } finally {
               a.recycle();
            }
            applyTint();
         }
      } catch(Resources.NotFoundException ignored) {
      }
   }
}

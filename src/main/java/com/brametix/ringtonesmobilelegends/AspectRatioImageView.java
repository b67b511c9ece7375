/*
 * Sizes an image view from its drawable's aspect ratio, optionally capped by the scaled size of an
 * ancestor view. The constructor reads five attribute values once into final fields. onMeasure
 * then works in two stages: it first shrinks the padding-free spec sizes to the reference
 * ancestor's scaled dimensions, then derives an exact width, height or both from the drawable's
 * intrinsic proportions. Whenever a needed intrinsic dimension is not positive, there is no
 * drawable or no flag is set, the original specs go to ImageView unchanged.
 */
package com.brametix.ringtonesmobilelegends;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
   private final boolean useWidthForHeight;
   private final boolean useHeightForWidth;
   private final int referenceViewId;
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      // The integer indexes below address the styleable array by position, so they must follow its
      // attribute order.
      TypedArray attributes = context.obtainStyledAttributes(attrs, ViewAttrs.AttrStyleables.AspectRatioImageView, defStyle, 0);
      // Bit value 1 of the attribute at index 0 turns on height-from-width and bit value 2 turns
      // on width-from-height; a value of 3 sets both, which makes onMeasure fit the drawable
      // inside both bounds.
      this.useHeightForWidth = (attributes.getInt(0, 0) & 1) == 1;
      this.useWidthForHeight = (attributes.getInt(0, 0) & 2) == 2;
      // -1 means no reference view is set, and onMeasure then skips the ancestor search.
      this.referenceViewId = attributes.getResourceId(2, -1);
      // When both ratios stay at their default of 1.0, the ancestor search is skipped even if a
      // reference id is set.
      this.widthRatio = attributes.getFloat(3, 1.0F);
      this.heightRatio = attributes.getFloat(1, 1.0F);
      // Every value has already been copied into final fields, so the array can be released here.
      attributes.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      int heightSize = MeasureSpec.getSize(heightMeasureSpec);
      int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
      int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
      // These content sizes go negative when padding exceeds the spec size.
      double measuredWidth = (double)(MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
      double measuredHeight = (double)(MeasureSpec.getSize(heightMeasureSpec) - verticalPadding);
      double availableWidth;
      double availableHeight;
      ViewGroup.LayoutParams rlp;
      if (this.referenceViewId != -1 && (this.widthRatio != 1.0D || this.heightRatio != 1.0D)) {
         // Walk up to the reference view and cap the size by its scaled dimensions.
         for(ViewParent parent = this.getParent(); parent instanceof View; parent = parent.getParent()) {
            View ancestor = (View)parent;
            // Only ancestors are checked, and the first one with the id ends the search even if it
            // has no layout params; if none matches, the spec sizes stand.
            if (ancestor.getId() == this.referenceViewId) {
               rlp = ancestor.getLayoutParams();
               if (rlp != null) {
                  // A positive layout width wins over the measured width; MATCH_PARENT and
                  // WRAP_CONTENT are negative, so they fall back to getMeasuredWidth. Example:
                  // layout width 400, ratio 0.5 and padding 20 give a cap of 180.
                  availableWidth = (double)(rlp.width > 0 ? rlp.width : ancestor.getMeasuredWidth()) * this.widthRatio - (double)horizontalPadding;
                  if (rlp.height > 0) {
                     availableHeight = (double)rlp.height * this.heightRatio - (double)verticalPadding;
                  } else {
                     availableHeight = (double)ancestor.getMeasuredHeight() * this.heightRatio - (double)verticalPadding;
                  }

                  // A cap that is not positive is ignored, and a cap only ever shrinks the size.
                  if (availableWidth > 0.0D && measuredWidth > availableWidth) {
                     measuredWidth = availableWidth;
                  }

                  if (availableHeight > 0.0D && measuredHeight > availableHeight) {
                     measuredHeight = availableHeight;
                  }
               }
               break;
            }
         }
      }

      Drawable d = this.getDrawable();
      if (d != null) {
         double intrinsicSize;
         if (this.useHeightForWidth && this.useWidthForHeight) {
            double intrinsicInitialWidth = (double)d.getIntrinsicWidth();
            intrinsicSize = (double)d.getIntrinsicHeight();
            if (intrinsicInitialWidth > 0.0D && intrinsicSize > 0.0D) {
               // The scale that fits both bounds is the smaller ratio. Example: content 200x300
               // with intrinsic 100x50 gives min(2, 6) = 2, so the result is 200x100 plus padding.
               // Math.abs keeps the scale non-negative when padding exceeds the spec size.
               availableWidth = Math.min(Math.abs(measuredWidth / intrinsicInitialWidth), Math.abs(measuredHeight / intrinsicSize));
               int finalWidth = (int)(intrinsicInitialWidth * availableWidth + 0.5D) + horizontalPadding;
               int finalHeight = (int)(intrinsicSize * availableWidth + 0.5D) + verticalPadding;
               super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if (this.useHeightForWidth) {
            intrinsicSize = (double)d.getIntrinsicWidth();
            if (intrinsicSize > 0.0D) {
               availableWidth = measuredWidth * (double)d.getIntrinsicHeight() / intrinsicSize;
               // heightMeasureSpec is reused here as a plain pixel size and is only wrapped into a
               // spec on the next line. Example: content width 300 with intrinsic 600x400 gives
               // 300*400/600 = 200, plus vertical padding.
               heightMeasureSpec = (int)(0.5D + availableWidth) + verticalPadding;
               super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.EXACTLY));
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if (this.useWidthForHeight) {
            intrinsicSize = (double)d.getIntrinsicHeight();
            if (intrinsicSize > 0.0D) {
               // This mirrors the height-from-width branch: content height 200 with intrinsic
               // 600x400 gives a width of 300 plus horizontal padding, while the height spec
               // passes through unchanged.
               widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(0.5D + measuredHeight * d.getIntrinsicWidth() / intrinsicSize) + horizontalPadding, MeasureSpec.EXACTLY);
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      } else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

   }
}

/*
 * Makes a text span render with a given Typeface object rather than a family name. It applies that
 * typeface both when measuring and when drawing, so laid-out width matches the painted text. The
 * shared helper also imitates any bold or italic that the paint asked for but the new typeface
 * lacks.
 */
package pt.norvatra.companyplus.helpers;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public final class CTypefaceSpan extends TypefaceSpan {
    public static final Companion Companion = new Companion();
    private Typeface newType;

    public static final class Companion {
        private Companion() {
        }

        public final void applyCustomTypeFace(Paint paint, Typeface tf) {
            Typeface typeface = paint.getTypeface();
            // Keeps only style bits the current paint has and tf lacks. For example, a paint at
            // BOLD_ITALIC (3) with a BOLD tf gives 3 & ~1 = 2, so only italic is faked by skewing.
            int style = (typeface != null ? typeface.getStyle() : 0) & ~tf.getStyle();
            if ((style & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((style & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(tf);
        }
    }

    public CTypefaceSpan(String family, Typeface newType) {
        super(family);
        this.newType = newType;
    }

    public final Typeface getNewType() {
        return this.newType;
    }

    public final void setNewType(Typeface typeface) {
        this.newType = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        Companion.applyCustomTypeFace(ds, this.newType);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        Companion.applyCustomTypeFace(paint, this.newType);
    }
}

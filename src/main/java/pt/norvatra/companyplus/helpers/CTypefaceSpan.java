package pt.norvatra.companyplus.helpers;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CTypefaceSpan extends TypefaceSpan {
    public static final Companion Companion = new Companion(null);
    private Typeface newType;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final void applyCustomTypeFace(Paint paint, Typeface tf) {
            Typeface typeface = paint.getTypeface();
            if (!(typeface instanceof Typeface)) {
                typeface = null;
            }
            int style = (typeface != null ? typeface.getStyle() : 0) & (tf.getStyle() ^ (-1));
            if ((style & 1) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((style & 2) != 0) {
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

/*
 * Holds one entry's text, an optional color resource and a click listener. A color id of -1 marks
 * the entry as having no color, so callers check getHasColor before resolving it with getColor.
 */
package pt.norvatra.companyplus.helpers;

import android.content.Context;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

/**
 * Entrada com texto, cor opcional e ação ao clicar.
 */
public final class CEntry {
    private final CharSequence text;
    private final View.OnClickListener action;
    private final int textColorResId;

    public CEntry(CharSequence text, int textColorResId, View.OnClickListener action) {
        this.text = text;
        this.textColorResId = textColorResId;
        this.action = action;
    }

    public final View.OnClickListener getAction() {
        return this.action;
    }

    /**
     * Resolves the id through the context's resources and theme. With the -1 marker there is no
     * resource to find, so check getHasColor first.
     */
    public final int getColor(Context context) {
        return ResourcesCompat.getColor(context.getResources(), this.textColorResId, context.getTheme());
    }

    public final boolean getHasColor() {
        return this.textColorResId != -1;
    }

    public final CharSequence getText() {
        return this.text;
    }

    public final int getTextColorResId() {
        return this.textColorResId;
    }
}

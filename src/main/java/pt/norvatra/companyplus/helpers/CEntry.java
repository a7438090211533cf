package pt.norvatra.companyplus.helpers;

import android.content.Context;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import kotlin.jvm.internal.DefaultConstructorMarker;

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

    // Construtor para os argumentos por omissão: sem cor (-1) quando o bit 2 da máscara está ativo
    public CEntry(CharSequence charSequence, int textColorResId, View.OnClickListener onClickListener, int defaultsMask, DefaultConstructorMarker defaultConstructorMarker) {
        this(charSequence, (defaultsMask & 2) != 0 ? -1 : textColorResId, onClickListener);
    }

    public final View.OnClickListener getAction() {
        return this.action;
    }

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

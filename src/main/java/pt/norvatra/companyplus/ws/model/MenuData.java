package pt.norvatra.companyplus.ws.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MenuData {

    @Expose
    @SerializedName("baseUrl")
    private String baseUrl;

    @Expose
    @SerializedName("menu")
    private ArrayList<MenuEntry> menu;

    /**
     * Mask 3 sets bits 1 and 2, so this constructor leaves both baseUrl and menu null.
     */
    public MenuData() {
        this(null, null, 3, null);
    }

    public MenuData(String str, ArrayList<MenuEntry> arrayList) {
        this.baseUrl = str;
        this.menu = arrayList;
    }

    // Defaults every argument whose bit is set in the mask to null
    public MenuData(String str, ArrayList arrayList, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? null : str, (i & 2) != 0 ? null : arrayList);
    }

    public final String getBaseUrl() {
        return this.baseUrl;
    }

    /**
     * Returns the stored list itself rather than a copy, so callers' edits change this object's
     * menu.
     */
    public final ArrayList<MenuEntry> getMenu() {
        return this.menu;
    }

    public final void setBaseUrl(String str) {
        this.baseUrl = str;
    }

    public final void setMenu(ArrayList<MenuEntry> arrayList) {
        this.menu = arrayList;
    }
}

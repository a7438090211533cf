/*
 * Carries a base URL and a list of menu entries as one JSON object, with each field marked for
 * Gson by @Expose and an explicit key.
 */
package pt.norvatra.companyplus.ws.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class MenuData {

    @Expose
    @SerializedName("baseUrl")
    private String baseUrl;

    @Expose
    @SerializedName("menu")
    private ArrayList<MenuEntry> menu;

    /**
     * Leaves both baseUrl and menu null.
     */
    public MenuData() {
        this(null, null);
    }

    public MenuData(String baseUrl, ArrayList<MenuEntry> menu) {
        this.baseUrl = baseUrl;
        this.menu = menu;
    }

    public final String getBaseUrl() {
        return this.baseUrl;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this object.
     */
    public final ArrayList<MenuEntry> getMenu() {
        return this.menu;
    }

    public final void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public final void setMenu(ArrayList<MenuEntry> menu) {
        this.menu = menu;
    }
}

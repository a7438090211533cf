/*
 * Holds a pair of colour strings, primary and secundary, tied to JSON keys of the same names by
 * Gson annotations. Getters and setters read or replace either one.
 */
package pt.norvatra.companyplus.ws.model;

import com.google.gson.annotations.SerializedName;

public final class CPColors {
    @SerializedName("primary")
    private String primary;

    @SerializedName("secundary")
    private String secundary;

    /**
     * Neither value is checked here, so either may be null or hold any text.
     */
    public CPColors(String primary, String secundary) {
        this.primary = primary;
        this.secundary = secundary;
    }

    public final String getPrimary() {
        return primary;
    }

    public final String getSecundary() {
        return secundary;
    }

    public final void setPrimary(String primary) {
        this.primary = primary;
    }

    public final void setSecundary(String secundary) {
        this.secundary = secundary;
    }
}

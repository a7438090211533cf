/*
 * Pairs a key with a value in an immutable holder. SHORTCUT_KEY is a shared constant, and the
 * companion has nothing beyond its private constructor.
 */
package pt.norvatra.companyplus.helpers;

public final class Shortcut {
    public static final Companion Companion = new Companion();
    public static final String SHORTCUT_KEY = "shortcut";
    private final String key;
    private final String value;

    public static final class Companion {
        private Companion() {
        }
    }

    public Shortcut(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getValue() {
        return this.value;
    }
}

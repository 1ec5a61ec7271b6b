/* Stand-in for the outside core library's validation policy, which no registry serves. */
package jp.co.dwango.android.core.validation;

public enum ValidationPolicy {
    Strict("strict"),
    Permissive("permissive");

    private final String value;

    ValidationPolicy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

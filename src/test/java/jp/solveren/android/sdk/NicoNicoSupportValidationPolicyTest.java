/*
 * Checks that STRICT and PERMISSIVE in NicoNicoSupportValidationPolicy hold the same values as the
 * library's Strict and Permissive ValidationPolicy.
 */
package jp.solveren.android.sdk;

import static org.junit.Assert.assertEquals;

import jp.co.dwango.android.core.validation.ValidationPolicy;

import org.junit.Test;

public class NicoNicoSupportValidationPolicyTest {
    @Test
    public void policiesAreTheLibraryValues() {
        assertEquals(ValidationPolicy.Strict.getValue(), NicoNicoSupportValidationPolicy.STRICT);
        assertEquals(ValidationPolicy.Permissive.getValue(), NicoNicoSupportValidationPolicy.PERMISSIVE);
    }
}

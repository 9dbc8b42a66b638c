/*
 * Checks IBMJCE.isVerified: it must accept Seal, and refuse this test class, though it is in the
 * same package, and String.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ClassCheckTest {

    @Test
    void onlyTheProvidersOwnClassesPass() {
        assertTrue(IBMJCE.isVerified(Seal.class));
        assertFalse(IBMJCE.isVerified(ClassCheckTest.class));
        assertFalse(IBMJCE.isVerified(String.class));
    }
}

/*
 * Checks that Environment.getenv returns a variable set in the test process's environment and null
 * for one that is not set.
 */
package com.alrador.prop.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EnvironmentTest {

	/** ENVIRONMENT_TEST_VALUE is set by Surefire's environmentVariables in 001_com/pom.xml. */
	@Test
	public void getenvReadsTheProcessEnvironment() {
		assertEquals("from-surefire", Environment.getenv("ENVIRONMENT_TEST_VALUE"));
		assertNull(Environment.getenv("ENVIRONMENT_TEST_UNSET"));
	}
}

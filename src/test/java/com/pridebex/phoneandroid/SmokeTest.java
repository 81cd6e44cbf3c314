package com.pridebex.phoneandroid;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class SmokeTest extends AppTestBase {
	@Test
	public void serviceStartHandsItselfToTheCore() {
		startForms();
		assertNotNull(String.valueOf(core()), coreCall("setThis"));
	}
}

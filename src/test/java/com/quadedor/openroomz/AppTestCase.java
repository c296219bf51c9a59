package com.quadedor.openroomz;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app started as Android starts it: the manifest's Application, then activities. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@After
	public void resetParse() {
		ParseReset.reset();
	}
}

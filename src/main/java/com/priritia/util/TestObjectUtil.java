/*
 * Exercises ObjectUtil against a private bean: the set test pushes string values through
 * invokeSetMethod and reads them back via the bean's getters, while the dump tests only print dump
 * output for a ten-entry map and for the bean.
 */
package com.priritia.util;

import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Test for objectUtil
 * 
 * 
 */
public class TestObjectUtil extends TestCase {
	private static transient Log log = LogFactory
			.getLog(TestObjectUtil.class);
	/**
	 * JUnit creates one instance of this class per test method, so each test starts with a fresh
	 * TestObject.
	 */
	private TestObject testObject = new TestObject();

	public TestObjectUtil(String arg0) {
		super(arg0);
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public final void testInvokeSetMethod() {
		int testInt = 99;
		boolean testBoolean = true;
		String testString = "hello";
		try {
			// Values are passed as Strings even for the int and boolean properties, so the
			// assertions below pass only if invokeSetMethod converts them to each setter's
			// parameter type, e.g. "99" to the int 99.
			ObjectUtil.invokeSetMethod("intValue", String.valueOf(testInt),
					this.testObject);
			ObjectUtil.invokeSetMethod("booleanValue", String
					.valueOf(testBoolean), this.testObject);
			ObjectUtil.invokeSetMethod("strValue", testString, this.testObject);
			Assert.assertEquals(testInt, this.testObject.getIntValue());
			Assert.assertEquals(testBoolean, this.testObject.isBooleanValue());
			Assert.assertEquals(testString, this.testObject.getStrValue());
		} catch (Exception e) {
			this.fail(e.getMessage());
		}
		// an unknown property must fail
		try {
			ObjectUtil.invokeSetMethod("xxx", "yyy", this.testObject);
			// fail throws AssertionFailedError, an Error, so the catch of Exception below does not
			// swallow it; only a thrown exception from invokeSetMethod lets the test pass.
			this.fail("not here.");
		} catch (Exception e) {
		}
	}

	public final void testDumpMap() {
		Map attributes = new HashMap();
		for (int i = 0; i < 10; i++) {
			String key = "key-" + i;
			String value = "value - " + i;
			attributes.put(key, value);
		}
		String result = ObjectUtil.dump(attributes);
		System.out.println(result);
	}

	public final void testDumpObject() {
		String result = ObjectUtil.dump(this.testObject);
		System.out.println(result);
	}

	private static class TestObject {
		private int intValue = 100;
		private boolean booleanValue = true;
		private String strValue = "this is a test";
		private Map attributes;

		public TestObject() {

		}

		public Map getAttributes() {
			return this.attributes;
		}

		public void setAttributes(Map attributes) {
			this.attributes = attributes;
		}

		public boolean isBooleanValue() {
			return this.booleanValue;
		}

		public void setBooleanValue(boolean booleanValue) {
			this.booleanValue = booleanValue;
		}

		public int getIntValue() {
			return this.intValue;
		}

		public void setIntValue(int intValue) {
			this.intValue = intValue;
		}

		public String getStrValue() {
			return this.strValue;
		}

		public void setStrValue(String strValue) {
			this.strValue = strValue;
		}
	}
}

/*
 * Checks the argument checks, default values and output text of ImageScalingTranscodingHelper,
 * with one test per static method. generateTranscodingString is expected to build a
 * space-separated "key=value" string that starts with type=imageScaling. It is expected to drop
 * each setting that equals the default the getters return when a key is absent: width 32, height
 * 32, color 0xFFFFFF, format jpg, quality 0.8. The getters read String values from a raw HashMap
 * and reject bad ones with PririTiaException. Otherwise they return a parsed int or float, or a
 * lower-case String.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a;

import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingTranscodingHelper;
import com.priritia.util.exception.PririTiaException;

import java.util.HashMap;

import junit.framework.TestCase;

/**
 * Each block calls one static method of ImageScalingTranscodingHelper with one bad or boundary argument. An expected
 * PririTiaException is caught and ignored, and anything else reaches fail.
 */
public class TranscodingParamTest extends TestCase {

	/**
	 * Left empty because each test builds its own inputs, so no state carries from one test to the
	 * next.
	 */
	protected void setUp() {
	}

	/**
	 * Arguments go in the order width, height, color, format, quality. The assertions compare
	 * whole strings, so the entry order type, width, height, color, format, quality and the single
	 * spaces are part of what is checked.
	 */
	public void testGenerateTranscodingString() {
		// Every block reuses both locals, and each passing block sets templateStr before its
		// assertion.
		String transcodingStr = null;
		String templateStr = null;
		
		try{
			// A width of 0 must be rejected. fail raises an AssertionFailedError, which is not a
			// PririTiaException, so the catch below does not swallow it.
			transcodingStr = ImageScalingTranscodingHelper.generateTranscodingString(0, 30, "ffaaff", "jpeg", "0.9");
			fail("no expected exception thrown ");
		}catch(PririTiaException e){
			
		}
		
		try{
			// Width 32 equals the default, so the expected string has no width entry while
			// height=30 stays. The color gains a 0x prefix and the quality keeps its "0.9" text.
			transcodingStr = ImageScalingTranscodingHelper.generateTranscodingString(32, 30, "ffaaff", "jpeg", "0.9");
			templateStr = "type=imageScaling height=30 color=0xffaaff format=jpeg quality=0.9";
			assertEquals(templateStr, transcodingStr);
		}catch(PririTiaException e){
			e.printStackTrace();
			fail("unexcepted exception thrown");
		}
		
		try{
			// A height of 0 is rejected in the same way as a width of 0.
			transcodingStr = ImageScalingTranscodingHelper.generateTranscodingString(30, 0, "ffaaff", "jpeg", "0.9");
			fail("no expected exception thrown ");
		}catch(PririTiaException e){
			
		}
		
		try{
			// Mirror case: height 32 is the default and is dropped, leaving width=30.
			transcodingStr = ImageScalingTranscodingHelper.generateTranscodingString(30, 32, "ffaaff", "jpeg", "0.9");
			templateStr = "type=imageScaling width=30 color=0xffaaff format=jpeg quality=0.9";
			assertEquals(templateStr, transcodingStr);
		}catch(PririTiaException e){
			fail("unexcepted exception thrown");
		}
		
		try{
			// "-1" is not a six-digit hex color and must fail.
			transcodingStr = ImageScalingTranscodingHelper.generateTranscodingString(30, 30, "-1", "jpeg", "0.9");
			fail("no expected exception thrown ");
		}catch(PririTiaException e){
			
		}
		
		try{
			// Seven hex digits are one too many, while the six-digit ffaaff passes.
			transcodingStr = ImageScalingTranscodingHelper.generateTranscodingString(30, 30, "fffffff", "jpeg", "0.9");
			fail("no expected exception thrown ");
		}catch(PririTiaException e){
			
		}
		
		try{
			// ffffff is the default color, so the expected string has no color entry at all.
			transcodingStr = ImageScalingTranscodingHelper.generateTranscodingString(30, 30, "ffffff", "jpeg", "0.9");
			templateStr = "type=imageScaling width=30 height=30 format=jpeg quality=0.9";
			assertEquals(templateStr, transcodingStr);
		}catch(PririTiaException e){
			fail("unexcepted exception thrown");
		}
		
		try{
			// A null format must raise PririTiaException. An uncaught NullPointerException would
			// end the test as an error instead of reaching this catch.
			transcodingStr = ImageScalingTranscodingHelper.generateTranscodingString(30, 30, "ffaaff", null, "0.9");
			fail("no expected exception thrown ");
		}catch(PririTiaException e){
			
		}
		
		try{
			// "jpg" is the default format and is dropped, while "jpeg" is kept elsewhere, so the
			// two names count as different values here.
			transcodingStr = ImageScalingTranscodingHelper.generateTranscodingString(30, 30, "ffaaff", "jpg", "0.9");
			templateStr = "type=imageScaling width=30 height=30 color=0xffaaff quality=0.9";
			assertEquals(templateStr, transcodingStr);
		}catch(PririTiaException e){
			fail("unexcepted exception thrown");
		}
		
		try{
			// A negative quality such as -0.9 must fail, while 0.8 and 0.9 below are accepted.
			transcodingStr = ImageScalingTranscodingHelper.generateTranscodingString(30, 30, "ffaaff", "jpeg", "-0.9");
			fail("no expected exception thrown ");
		}catch(PririTiaException e){
			
		}
		
		try{
			// A quality above one is rejected as well.
			transcodingStr = ImageScalingTranscodingHelper.generateTranscodingString(30, 30, "ffaaff", "jpeg", "1.1");
			fail("no expected exception thrown ");
		}catch(PririTiaException e){
			
		}
		
		try{
			// 0.8 is the default quality, so the quality entry is left out.
			transcodingStr = ImageScalingTranscodingHelper.generateTranscodingString(30, 30, "ffaaff", "jpeg", "0.8");
			templateStr = "type=imageScaling width=30 height=30 color=0xffaaff format=jpeg";
			assertEquals(templateStr, transcodingStr);
		}catch(PririTiaException e){
			fail("unexcepted exception thrown");
		}
		
		try{
			// No argument is at its default here, so all five settings appear; this is the fullest
			// form of the string.
			transcodingStr = ImageScalingTranscodingHelper.generateTranscodingString(30, 30, "ffaaff", "jpeg", "0.9");
			templateStr = "type=imageScaling width=30 height=30 color=0xffaaff format=jpeg quality=0.9";
			assertEquals(templateStr, transcodingStr);
		}catch(PririTiaException e){
			fail("unexcepted exception thrown");
		}
	}
	
	/**
	 * validateTranscodingKeys returns a boolean instead of throwing, so each case asserts the
	 * result. catch(Exception) still lets a failed assertion through, because AssertionFailedError
	 * is an Error.
	 */
	public void testValidateTranscodingParam() {
		HashMap map = null;
		boolean value = false;
		
		try{
			map = new HashMap();
			map.put("test1", "test1");
			map.put("test2", "test2");
			// Neither key is a recognised transcoding key, so false is expected.
			value = ImageScalingTranscodingHelper.validateTranscodingKeys(map);
			assertFalse(value);
		}catch(Exception e){
			fail("unexcepted exception thrown");
		}
		
		try{
			map = new HashMap();
			map.put("test1", "test1");
			map.put("width", "10");
			// A known key does not make up for an unknown one: one unrecognised key is enough for
			// false.
			value = ImageScalingTranscodingHelper.validateTranscodingKeys(map);
			assertFalse(value);
		}catch(Exception e){
			fail("unexcepted exception thrown");
		}
		
		try{
			map = new HashMap();
			map.put("width", "10");
			map.put("height", "10");
			map.put("color", "0x222222");
			map.put("format", "jpg");
			map.put("quality", "0.8f");
			map.put("type", "imageScaling");
			// A map holding all six recognised keys, including type, gives true. The values are in
			// forms the getters below accept.
			value = ImageScalingTranscodingHelper.validateTranscodingKeys(map);
			assertTrue(value);
		}catch(Exception e){
			fail("unexcepted exception thrown");
		}
	}
	
	/**
	 * The second case has only a height key, so the width falls back to its default; getWidth
	 * reads the "width" entry alone.
	 */
	public void testGetWidth() {
		HashMap map = null;
		int value = -1;
		
		try{
			map = new HashMap();
			// A non-numeric value must raise PririTiaException rather than a
			// NumberFormatException.
			map.put("width", "test");
			value = ImageScalingTranscodingHelper.getWidth(map);
			fail("no excepted exception thrown");
		}catch(PririTiaException e){
			
		}
		
		try{
			map = new HashMap();
			// Zero parses as a number but is still rejected.
			map.put("width", "0");
			value = ImageScalingTranscodingHelper.getWidth(map);
			fail("no excepted exception thrown");
		}catch(PririTiaException e){
			
		}
		
		try{
			map = new HashMap();
			map.put("height", "10");
			value = ImageScalingTranscodingHelper.getWidth(map);
			// With no width key the default 32 comes back, the same value that
			// generateTranscodingString leaves out of its output.
			assertEquals(32, value);
		}catch(PririTiaException e){
			fail("unexcepted exception thrown");
		}
		
		try{
			map = new HashMap();
			map.put("width", "10");
			value = ImageScalingTranscodingHelper.getWidth(map);
			assertEquals(10, value);
		}catch(PririTiaException e){
			fail("unexcepted exception thrown");
		}
	}
	
	/**
	 * Runs the same four cases as testGetWidth with width and height swapped.
	 */
	public void testGetHeight() {
		HashMap map = null;
		int value = -1;
		
		try{
			map = new HashMap();
			map.put("height", "test");
			value = ImageScalingTranscodingHelper.getHeight(map);
			fail("no excepted exception thrown");
		}catch(PririTiaException e){
			
		}
		
		try{
			map = new HashMap();
			map.put("height", "0");
			value = ImageScalingTranscodingHelper.getHeight(map);
			fail("no excepted exception thrown");
		}catch(PririTiaException e){
			
		}
		
		try{
			map = new HashMap();
			map.put("width", "10");
			value = ImageScalingTranscodingHelper.getHeight(map);
			assertEquals(32, value);
		}catch(PririTiaException e){
			fail("unexcepted exception thrown");
		}
		
		try{
			map = new HashMap();
			map.put("height", "10");
			value = ImageScalingTranscodingHelper.getHeight(map);
			assertEquals(10, value);
		}catch(PririTiaException e){
			fail("unexcepted exception thrown");
		}
	}
	
	/**
	 * getColor is expected to accept only the 0x-prefixed six-digit form and to return it as an
	 * int.
	 */
	public void testGetBackgroundColor() {
		HashMap map = null;
		int value = -1;
		
		try{
			map = new HashMap();
			// Eight hex digits without the 0x prefix are rejected.
			map.put("color", "FFFFFFFF");
			value = ImageScalingTranscodingHelper.getColor(map);
			fail("no excepted exception thrown");
		}catch(PririTiaException e){
			
		}
		
		try{
			map = new HashMap();
			// A 0x prefix followed by only four digits is rejected too.
			map.put("color", "0xFFFF");
			value = ImageScalingTranscodingHelper.getColor(map);
			fail("no excepted exception thrown");
		}catch(PririTiaException e){
			
		}
		
		try{
			map = new HashMap();
			map.put("width", "10");
			value = ImageScalingTranscodingHelper.getColor(map);
			// With no color key the default 0xFFFFFF is returned, which is 16777215 in decimal.
			assertEquals(16777215, value);
		}catch(PririTiaException e){
			fail("unexcepted exception thrown");
		}
		
		try{
			map = new HashMap();
			map.put("color", "0xFFFFaa");
			value = ImageScalingTranscodingHelper.getColor(map);
			// Mixed-case hex digits are accepted. 0xFFFFaa is 16777215 - 0x55 (85) = 16777130.
			assertEquals(16777130, value);
		}catch(PririTiaException e){
			fail("unexcepted exception thrown");
		}
	}
	
	/**
	 * Format names are matched regardless of case and returned in lower case. "jpeg" and "jpg" are
	 * each kept as given rather than merged.
	 */
	public void testGetFormat() {
		HashMap map = null;
		String value = null;
		
		try{
			map = new HashMap();
			// An unknown format name is rejected.
			map.put("format", "test");
			value = ImageScalingTranscodingHelper.getFormat(map);
			fail("no excepted exception thrown");
		}catch(PririTiaException e){
			
		}
		
		try{
			map = new HashMap();
			map.put("width", "10");
			value = ImageScalingTranscodingHelper.getFormat(map);
			// An absent format defaults to "jpg".
			assertEquals("jpg", value);
		}catch(PririTiaException e){
			fail("unexcepted exception thrown");
		}
		
		try{
			map = new HashMap();
			map.put("format", "JpEG");
			value = ImageScalingTranscodingHelper.getFormat(map);
			assertEquals("jpeg", value);
			
			map = new HashMap();
			map.put("format", "JpG");
			value = ImageScalingTranscodingHelper.getFormat(map);
			assertEquals("jpg", value);
		}catch(PririTiaException e){
			fail("unexcepted exception thrown");
		}
	}
	
	/**
	 * getQuality returns a float, so the assertions allow a 0.001 tolerance instead of exact
	 * equality.
	 */
	public void testGetQuality() {
		HashMap map = null;
		float value = 0.0f;
		
		try{
			map = new HashMap();
			map.put("quality", "test");
			value = ImageScalingTranscodingHelper.getQuality(map);
			fail("no excepted exception thrown");
		}catch(PririTiaException e){
			
		}
		
		try{
			map = new HashMap();
			// Values just below zero (-0.1) and just above one (1.1) are rejected.
			map.put("quality", "-0.1");
			value = ImageScalingTranscodingHelper.getQuality(map);
			fail("no excepted exception thrown");
		}catch(PririTiaException e){
			
		}
		
		try{
			map = new HashMap();
			map.put("quality", "1.1");
			value = ImageScalingTranscodingHelper.getQuality(map);
			fail("no excepted exception thrown");
		}catch(PririTiaException e){
			
		}
		
		try{
			map = new HashMap();
			map.put("width", "10");
			value = ImageScalingTranscodingHelper.getQuality(map);
			// An absent quality defaults to 0.8.
			assertEquals(0.8f, value, 0.001f);
		}catch(PririTiaException e){
			fail("unexcepted exception thrown");
		}
		
		try{
			map = new HashMap();
			// Leading-dot and trailing-f forms must all parse to 0.5, so the same value is checked
			// written four ways.
			map.put("quality", ".5");
			value = ImageScalingTranscodingHelper.getQuality(map);
			assertEquals(0.5f, value, 0.001f);
			
			map = new HashMap();
			map.put("quality", "0.5");
			value = ImageScalingTranscodingHelper.getQuality(map);
			assertEquals(0.5f, value, 0.001f);
			
			map = new HashMap();
			map.put("quality", ".5f");
			value = ImageScalingTranscodingHelper.getQuality(map);
			assertEquals(0.5f, value, 0.001f);
			
			map = new HashMap();
			map.put("quality", "0.5f");
			value = ImageScalingTranscodingHelper.getQuality(map);
			assertEquals(0.5f, value, 0.001f);
		}catch(PririTiaException e){
			// Prints the stack trace before failing so the cause of an unexpected rejection shows.
			e.printStackTrace();
			fail("unexcepted exception thrown");
		}
	}
}

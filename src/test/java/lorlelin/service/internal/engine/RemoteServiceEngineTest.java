package lorlelin.service.internal.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The rules of the engine that a call over a connection rests on (the call itself: webTop.comm.CommManagerTest). */
public class RemoteServiceEngineTest {

	@Test
	public void sequenceNumbersRestartAtOneBeforeTheIntRangeEnds() throws Exception {
		RemoteServiceEngine engine = new RemoteServiceEngine();
		Field field = RemoteServiceEngine.class.getDeclaredField("sequenceNumber");
		field.setAccessible(true);
		field.setInt(engine, Integer.MAX_VALUE - 1000);

		assertEquals(Integer.MAX_VALUE - 1000, engine.getNextSequenceNumber());
		assertEquals(1, engine.getNextSequenceNumber());
		assertEquals(2, engine.getNextSequenceNumber());
	}

	@Test
	public void theExamplePolicyGivesService1001ToDevice1157Only() {
		lorlelin.service.examples.AccessPolicy policy = new lorlelin.service.examples.AccessPolicy(new long[] { 1157 });

		assertTrue(policy.getAllowService(1157, 1001));
		assertFalse(policy.getAllowService(2002, 1001));
		assertFalse(policy.getAllowService(1157, 1002));
	}
}

package lorlelin.service.internal.engine;

import static org.junit.Assert.assertEquals;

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
}

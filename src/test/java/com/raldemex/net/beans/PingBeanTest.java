/*
 * Drives PingBean against an in-process EngineStandIn. A successful connectNow fires one
 * beanConnected change with true. Shutting the engine down makes the 100 ms connection polling
 * fire a second change with false. Constructing a bean toward a port with no listener throws
 * CompoundException.
 */
package com.raldemex.net.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldemex.util.CompoundException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import stubs.engine.EngineStandIn;

class PingBeanTest {

	@Test
	void connectsAndNoticesWhenTheEngineStops() throws Exception {
		EngineStandIn engine = new EngineStandIn(19530, new String[0]);
		engine.start();
		PingBean bean = new PingBean();
		try {
			List<Object> connected = new CopyOnWriteArrayList<>();
			// Records each new value in firing order; a copy-on-write list because the polling
			// thread adds while the test thread reads.
			bean.addPropertyChangeListener("beanConnected", e -> connected.add(e.getNewValue()));
			bean.setPort(19530);
			bean.setConnectionPollingInterval(100);
			bean.connectNow();
			assertEquals(List.of(true), connected);

			engine.shutdown();
			long deadline = System.currentTimeMillis() + 5000;
			while (connected.size() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50);
			assertEquals(List.of(true, false), connected);
			assertFalse(bean.isBeanConnected());
		} finally {
			bean.close();
			engine.shutdown();
		}
	}

	@Test
	void connectingWhereNothingListensFails() {
		assertThrows(CompoundException.class, () -> new PingBean("localhost", 19539, "test"));
	}
}

/*
 * Checks that getValues reads seqNoLength as "6" from rabbitmq.properties and returns null for a
 * key it lacks.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RabbitMQPropertiesUtilTest {

	@Test
	public void getValuesReadsRabbitmqProperties() throws Exception {
		assertEquals("6", RabbitMQPropertiesUtil.getValues("seqNoLength"));
		assertNull(RabbitMQPropertiesUtil.getValues("noSuchKey"));
	}
	
}

package com;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** RabbitMQ Properties Util **/
public class RabbitMQPropertiesUtil {
	/** Get the value of a key in rabbitmq.properties; null for an unknown key **/
	public static String getValues (String key) throws IOException {
		Properties properties = new Properties();
		// Read anew on each call; without the resource the stream is null and load throws.
		try (InputStream in = RabbitMQPropertiesUtil.class.getResourceAsStream("/rabbitmq.properties")) {
			properties.load(in);
		}
		return properties.getProperty(key);
	}
}

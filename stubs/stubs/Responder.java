/** Stand-in for the other system that answers on RealRecvQ000001; not part of the project's code **/
package stubs;

import com.RabbitMQPropertiesUtil;
import com.RabbitMQUtil;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Answers each request with its own header fields, resCd "0000" and its records as the reply content **/
public class Responder {

	public static void main(String[] args) throws IOException {
		String qname = args.length > 0 ? args[0] : "RealRecvQ000001";
		Map<String, Object> connectionInfo = new HashMap<String, Object>();
		for (String key : new String[] {"host", "port", "username", "password", "virtualHost"})
			connectionInfo.put(key, RabbitMQPropertiesUtil.getValues(key));
		
		Connection connection = RabbitMQUtil.getConnection(connectionInfo);
		final Channel channel = connection.createChannel();
		channel.queueDeclare(qname, false, false, false, null);
		channel.basicConsume(qname, true, new DefaultConsumer(channel) {
			@Override
			public void handleDelivery(String consumerTag, Envelope envelope,
					AMQP.BasicProperties properties, byte[] body) throws IOException {
				// The request has the reply's layout, so getResponseMsg cuts it; its records come as resMsg.
				Map<String, Object> msgInfoMap = RabbitMQUtil.getResponseMsg(new String(body, "UTF-8"));
				msgInfoMap.put("resCd", "0000");
				msgInfoMap.put("records", msgInfoMap.get("resMsg"));
				String reply = RabbitMQUtil.combineMessage(msgInfoMap);
				
				AMQP.BasicProperties replyProps = new AMQP.BasicProperties
													.Builder()
													.correlationId(properties.getCorrelationId())
													.build();
				channel.basicPublish("", properties.getReplyTo(), replyProps, reply.getBytes("UTF-8"));
				System.out.println("answered : " + reply);
			}
		});
		System.out.println("Responder (stand-in) consuming " + qname);
	}

}

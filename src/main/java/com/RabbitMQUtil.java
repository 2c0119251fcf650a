/*
 * Builds fixed-width text messages from field lengths held in RabbitMQPropertiesUtil, sends them
 * over RabbitMQ as a request and reply, and splits the reply back into named fields. setMessage
 * merges connection settings from the properties with the caller's header values, zero-pads seqNo
 * and stores the joined text under "msg". sendMessage takes that same map, publishes "msg" to
 * "qname" with a private reply queue and a correlation id, waits for the matching reply and parses
 * it with getResponseMsg. isAvailable checks the caller's header values against the configured
 * lengths. Checked exceptions are printed and become a null, an empty string or a partly filled
 * map instead of being thrown.
 */
package com;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** RabbitMQ Util **/
public class RabbitMQUtil {
	/** Make Connection **/
	public static Connection getConnection (Map<String, Object> connectionInfo) {
		// Stays null if newConnection throws IOException or TimeoutException, so callers get null.
		// The port may be an Integer or a String because it goes through toString; setMessage
		// stores it as an Integer.
		Connection connection = null;
		ConnectionFactory factory;
		
		try {
			factory = new ConnectionFactory();
			factory.setHost((String) connectionInfo.get("host"));
			factory.setPort(Integer.parseInt(connectionInfo.get("port").toString()));
			factory.setUsername((String) connectionInfo.get("username"));
			factory.setPassword((String) connectionInfo.get("password"));
			factory.setVirtualHost((String) connectionInfo.get("virtualHost"));
			
			// The caller owns the opened connection and must close it.
			connection = factory.newConnection();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return connection;
	}
	
	/** Close Connection **/
	public static void closeConnection (Connection connection) {
		try {
			// A null connection throws NullPointerException here, which is not caught.
			connection.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** Set Message **/
	public static Map<String, Object> setMessage (Map<String, Object> msgInfoMap) {
		Map<String, Object> returnMap = null;
		try {
			// One map holds both the connection settings read by getConnection and the fields read
			// by combineMessage, so it can be passed straight to sendMessage.
			returnMap = new HashMap<String, Object>();
			returnMap.put("host", RabbitMQPropertiesUtil.getValues("host"));
			returnMap.put("port", Integer.parseInt(RabbitMQPropertiesUtil.getValues("port").toString()));
			returnMap.put("qname", (String) msgInfoMap.get("qname"));
			returnMap.put("username", RabbitMQPropertiesUtil.getValues("username"));
			returnMap.put("password", RabbitMQPropertiesUtil.getValues("password"));
			returnMap.put("virtualHost", RabbitMQPropertiesUtil.getValues("virtualHost"));
			
			returnMap.put("orgCd", (String) msgInfoMap.get("orgCd"));
			returnMap.put("occrDiv", (String) msgInfoMap.get("occrDiv"));
			returnMap.put("busiDiv", (String) msgInfoMap.get("busiDiv"));
			returnMap.put("msgType", (String) msgInfoMap.get("msgType"));
			int seqNoLength = Integer.parseInt(RabbitMQPropertiesUtil.getValues("seqNoLength").toString());
			// Pads seqNo with leading zeros to seqNoLength, so "7" with length 4 becomes "0007". A
			// longer value keeps only its last digits, and a missing seqNo throws
			// NullPointerException out of this method.
			returnMap.put("seqNo", lPad((String) msgInfoMap.get("seqNo"), seqNoLength, '0'));
			returnMap.put("resCd", (String) msgInfoMap.get("resCd"));
			returnMap.put("records", (String) msgInfoMap.get("records"));
			
			// Must run last because combineMessage reads the fields just put into returnMap,
			// including the padded seqNo.
			returnMap.put("msg", combineMessage(returnMap));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If the properties cannot be read, the map holds only the entries put before the failure
		// and has no "msg".
		return returnMap;
	}
	
	/** Send Message And Get Return Message **/
	public static Object sendMessage (Map<String, Object> msgInfoMap) {
		Connection connection = null;
		Channel channel = null;
		Object returnMap = null;
		
		try {
			connection = getConnection(msgInfoMap);
			// If getConnection returned null, this throws NullPointerException, which the catch
			// below prints, and the method returns null.
			channel = connection.createChannel();
			
			final String corrId = UUID.randomUUID().toString();
			// queueDeclare with no arguments makes a server-named, exclusive, auto-delete queue,
			// so the reply queue goes away when this connection closes.
			String replyQueueName = channel.queueDeclare().getQueue();
			AMQP.BasicProperties props = new AMQP.BasicProperties
												.Builder()
												.correlationId(corrId)
												.replyTo(replyQueueName)
												.build();
			// The empty exchange name is the default exchange, which routes by queue name, so
			// qname must name the request queue itself. The body is the UTF-8 bytes of "msg".
			channel.basicPublish("", (String) msgInfoMap.get("qname"), props, msgInfoMap.get("msg").toString().getBytes("UTF-8"));
			
			// Capacity one: the first matching reply is kept and offer drops any later one without
			// blocking the consumer thread.
			final BlockingQueue<String> response = new ArrayBlockingQueue<String>(1);
			
			// Auto-ack is on, so replies are acknowledged on delivery. The consumer is registered
			// after publishing, but a fast reply still waits in the already declared queue.
			String replyConsumerTag = channel.basicConsume(replyQueueName, true, new DefaultConsumer(channel) {
				@Override
				public void handleDelivery(String consumerTag, Envelope envelope,
						AMQP.BasicProperties properties, byte[] body) throws IOException {
					// Replies with another correlation id are ignored. A reply with no correlation
					// id makes getCorrelationId return null and throws NullPointerException on the
					// consumer thread.
					if (properties.getCorrelationId().equals(corrId))
						response.offer(new String(body, "UTF-8"));
				}
			});
			// Waits up to responseTimeout seconds for a reply carrying this corrId; if none comes,
			// throws TimeoutException, so null is returned.
			int responseTimeout = Integer.parseInt(RabbitMQPropertiesUtil.getValues("responseTimeout").toString());
			String responseMsg = response.poll(responseTimeout, TimeUnit.SECONDS);
			if (responseMsg == null)
				throw new TimeoutException("No reply on " + msgInfoMap.get("qname") + " within " + responseTimeout + " seconds");
			System.out.println("respMsg : " + responseMsg);
			
			// Reached only on success. On any error, closing the channel in the finally block also
			// ends this consumer.
			channel.basicCancel(replyConsumerTag);
			
			// The declared type is Object, but the value is the Map built by getResponseMsg.
			returnMap = getResponseMsg(responseMsg);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, so each call opens and closes its own connection and channel;
			// nothing is reused between calls.
			try {
				if (channel != null && channel.isOpen())
					channel.close();
				if (connection != null)
					connection.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
		}
			
		// Null after any failure, including a timeout or a failed connection.
		return returnMap;
	}
	
	/** Combine Message Header & Message Content **/
	public static String combineMessage(Map<String, Object> msgInfoMap) {
		String returnMsg = "";
		try {
			/** Message Header **/
			String orgCd = (String) msgInfoMap.get("orgCd");
			String occrDiv = (String) msgInfoMap.get("occrDiv");
			String busiDiv = (String) msgInfoMap.get("busiDiv");
			String msgType = (String) msgInfoMap.get("msgType");
			String seqNo = (String) msgInfoMap.get("seqNo");
			SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMddHHmmss");
			// A 14-character local timestamp, such as the one for 1 March 2024 at 09:05:07, which
			// becomes "20240301090507".
			String currentDt = dayTime.format(new Date());
			String resCd = (String) msgInfoMap.get("resCd");
			String records = (String) msgInfoMap.get("records");
			
			// Fields are joined with no separators, so each must already have its fixed width; a
			// missing field becomes the text "null".
			String msgHeader = orgCd + occrDiv + busiDiv + msgType + seqNo + currentDt + resCd + records;
			
			int msgLengthFormat = Integer.parseInt(RabbitMQPropertiesUtil.getValues("msgLength").toString());
			// The prefix is the header length in uppercase hex, zero-padded to msgLength digits. A
			// 60-character header with msgLength 4 gives "003C". The prefix counts only the
			// header, not itself.
			String msgLength = String.format("%0" + msgLengthFormat + "X", msgHeader.length());
			returnMsg = msgLength + msgHeader;	/** Combine Message **/
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Empty when the msgLength property is not a number or the properties cannot be read.
		return returnMsg;
	}
	
	/** Fill blanks starting from the front so that the specified string can be a specific length **/
	public static String lPad(String str, Integer len, char car) {
		// Takes the last len chars of a zero run followed by str. Example: str "42", len 5 gives
		// "00042". Text longer than len keeps its last len chars, so "1234567" with len 5 gives
		// "34567". A null str throws NullPointerException.
		return (String.format("%" + len + "s", "").replace(" ", String.valueOf(car)) + str).substring(str.length(),  len + str.length());
	}
	
	/** Fill blanks from the rear of the specified string to a specific length **/
	public static String rPad(String str, Integer len, char car) {
		// Appends len copies of car and keeps the first len chars, so "ab", 4, ' ' gives "ab  ". A
		// longer str is cut to its first len chars.
		return (str + String.format("%" + len + "s", "").replace(" ", String.valueOf(car))).substring(0, len);
	}
	
	/** Validate the message header entries; returns "OK" or the reason they are not valid **/
	public static String isAvailable(Map<String, Object> msgInfoMap) {
		// Checks fields in a fixed order and returns the first problem found; "records" is never
		// checked.
		if(msgInfoMap.isEmpty())
			return "message header is empty";
		
		try {
			// A non-numeric length property throws NumberFormatException, which is not caught
			// here.
			int orgCdLength = Integer.parseInt(RabbitMQPropertiesUtil.getValues("orgCdLength").toString());
			int occrDivLength = Integer.parseInt(RabbitMQPropertiesUtil.getValues("occrDivLength").toString());
			int busiDivLength = Integer.parseInt(RabbitMQPropertiesUtil.getValues("busiDivLength").toString());
			int msgTypeLength = Integer.parseInt(RabbitMQPropertiesUtil.getValues("msgTypeLength").toString());
			int seqNoLength = Integer.parseInt(RabbitMQPropertiesUtil.getValues("seqNoLength").toString());
			int resCdLength = Integer.parseInt(RabbitMQPropertiesUtil.getValues("resCdLength").toString());
			
			// Lengths are measured on toString, and seqNo must already be padded, unlike in
			// setMessage, which pads it.
			if (msgInfoMap.get("orgCd") == null || "".equals(msgInfoMap.get("orgCd").toString())) {
				return "Organ code entry is null";
			} else {
				if ( msgInfoMap.get("orgCd").toString().length() != orgCdLength ) {
					return "The length of the Organ code entry is not valid";
				}
			}
			if (msgInfoMap.get("busiDiv") == null || "".equals(msgInfoMap.get("busiDiv").toString())) {
				return "Business division entry entry is null";
			} else {
				if ( msgInfoMap.get("busiDiv").toString().length() != busiDivLength ) {
					return "The length of the business division entry is not valid";
				}
			}
			if (msgInfoMap.get("msgType") == null || "".equals(msgInfoMap.get("msgType").toString())) {
				return "Message type entry is null";
			} else {
				if ( msgInfoMap.get("msgType").toString().length() != msgTypeLength ) {
					return "The length of the Message type entry is not valid";
				}
			}
			if (msgInfoMap.get("occrDiv") == null || "".equals(msgInfoMap.get("occrDiv").toString())) {
				return "Occur division entry is null";
			} else {
				if ( msgInfoMap.get("occrDiv").toString().length() != occrDivLength ) {
					return "The length of the Occur division entry is not valid";
				}
			}
			if (msgInfoMap.get("seqNo") == null || "".equals(msgInfoMap.get("seqNo").toString())) {
				return "Sequence number entry is null";
			} else {
				if ( msgInfoMap.get("seqNo").toString().length() != seqNoLength ) {
					return "The length of the sequence number entry is not valid";
				}
			}
			if (msgInfoMap.get("resCd") == null || "".equals(msgInfoMap.get("resCd").toString())) {
				return "response code entry is null";
			} else {
				if ( msgInfoMap.get("resCd").toString().length() != resCdLength ) {
					return "The length of the response code entry is not valid";
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return "The length properties could not be read";
		}
		
		return "OK";
	}

	/** Devide Message from response message **/
	public static Map<String, Object> getResponseMsg(String responseMsg) {
		Map<String, Object> returnMap = new HashMap<String, Object>();
		
		try {
			// Here msgLength is the width of the hex length prefix, which is skipped rather than
			// read.
			int msgLength = Integer.parseInt(RabbitMQPropertiesUtil.getValues("msgLength").toString());
			
			int orgCdLength = Integer.parseInt(RabbitMQPropertiesUtil.getValues("orgCdLength").toString());
			int occrDivLength = Integer.parseInt(RabbitMQPropertiesUtil.getValues("occrDivLength").toString());
			int busiDivLength = Integer.parseInt(RabbitMQPropertiesUtil.getValues("busiDivLength").toString());
			int msgTypeLength = Integer.parseInt(RabbitMQPropertiesUtil.getValues("msgTypeLength").toString());
			int seqNoLength = Integer.parseInt(RabbitMQPropertiesUtil.getValues("seqNoLength").toString());
			int sendDateLength = Integer.parseInt(RabbitMQPropertiesUtil.getValues("sendDateLength").toString());
			int resCdLength = Integer.parseInt(RabbitMQPropertiesUtil.getValues("resCdLength").toString());
			
			// The offset moves past each fixed-width field in order. For example, with msgLength 4
			// and orgCdLength 3, orgCd is chars 4 to 6 and occrDiv starts at 7.
			int subStrNumber = 0;
			
			returnMap.put("orgCd" , responseMsg.substring(msgLength, msgLength + orgCdLength));
			subStrNumber = msgLength + orgCdLength;
			returnMap.put("occrDiv" , responseMsg.substring(subStrNumber, subStrNumber + occrDivLength));
			subStrNumber += occrDivLength;
			returnMap.put("busiDiv" , responseMsg.substring(subStrNumber, subStrNumber + busiDivLength));
			subStrNumber += busiDivLength;
			returnMap.put("msgType" , responseMsg.substring(subStrNumber, subStrNumber + msgTypeLength));
			subStrNumber += msgTypeLength;
			returnMap.put("seqNo" , responseMsg.substring(subStrNumber, subStrNumber + seqNoLength));
			subStrNumber += seqNoLength;
			// The reply's timestamp is stored under "resDate" and is sendDateLength chars wide.
			returnMap.put("resDate" , responseMsg.substring(subStrNumber, subStrNumber + sendDateLength));
			subStrNumber += sendDateLength;
			returnMap.put("resCd" , responseMsg.substring(subStrNumber, subStrNumber + resCdLength));
			subStrNumber += resCdLength;
			// Whatever follows the fixed fields becomes resMsg and may be empty. A reply shorter
			// than the fixed fields throws StringIndexOutOfBoundsException, which is not caught
			// here; sendMessage catches it and returns null.
			returnMap.put("resMsg" , responseMsg.substring(subStrNumber));
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// After a property failure, holds only the fields parsed before it.
		return returnMap;
	}
	
}

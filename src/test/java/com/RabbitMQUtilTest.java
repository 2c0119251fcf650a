/*
 * Exercises RabbitMQUtil through message building, header checks, a request-reply round trip,
 * reply cutting, connections and padding. startResponder runs Responder once before the tests so
 * that a consumer answers on RealRecvQ000001, and the round trip and connection tests need the
 * broker to be reachable. Each test builds its own map from fields(), so no map is shared between
 * tests.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rabbitmq.client.Connection;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Responder;

/** Needs the broker of rabbitmq.properties running **/
public class RabbitMQUtilTest {

	@BeforeClass
	public static void startResponder() throws Exception {
		// With no arguments Responder consumes on RealRecvQ000001, the qname that fields() uses,
		// and its consumer keeps replying after main returns.
		Responder.main(new String[0]);
	}
	
	/** The message fields that trans.Runner sends, with seqNo "7" **/
	private static Map<String, Object> fields() {
		Map<String, Object> msgInfoMap = new HashMap<String, Object>();
		msgInfoMap.put("qname", "RealRecvQ000001");
		msgInfoMap.put("orgCd", "000001");
		msgInfoMap.put("occrDiv", "C");
		msgInfoMap.put("busiDiv", "0100");
		msgInfoMap.put("msgType", "0010");
		// This is shorter than seqNoLength 6, so setMessage is expected to left-pad it to
		// "000007".
		msgInfoMap.put("seqNo", "7");
		msgInfoMap.put("resCd", "0000");
		msgInfoMap.put("records", "11000000000000000000");
		return msgInfoMap;
	}
	
	@Test
	public void setMessagePadsSeqNoAndFramesTheHeader() {
		Map<String, Object> message = RabbitMQUtil.setMessage(fields());
		assertEquals("localhost", message.get("host"));
		assertEquals(5672, message.get("port"));
		assertEquals("000007", message.get("seqNo"));
		// 6 + 1 + 4 + 4 + 6 + 14 + 4 + 20 = 59 = 0x3B
		String msg = (String) message.get("msg");
		// The frame is the hex length 003B, then orgCd, occrDiv, busiDiv, msgType, the padded
		// seqNo, a 14-digit date slot, resCd and the 20-character records.
		assertTrue(msg, msg.matches("003B000001C01000010000007\\d{14}000011000000000000000000"));
	}
	
	@Test
	public void isAvailableGivesTheFirstFailingReason() {
		Map<String, Object> msgInfoMap = RabbitMQUtil.setMessage(fields());
		assertEquals("OK", RabbitMQUtil.isAvailable(msgInfoMap));
		// An empty map gives the header message rather than a field message.
		assertEquals("message header is empty", RabbitMQUtil.isAvailable(new HashMap<String, Object>()));
		
		msgInfoMap.put("busiDiv", "01000");
		assertEquals("The length of the business division entry is not valid", RabbitMQUtil.isAvailable(msgInfoMap));
		msgInfoMap.put("busiDiv", "");
		assertEquals("Business division entry entry is null", RabbitMQUtil.isAvailable(msgInfoMap));
		msgInfoMap.put("busiDiv", "0100");
		msgInfoMap.remove("seqNo");
		assertEquals("Sequence number entry is null", RabbitMQUtil.isAvailable(msgInfoMap));
		// With both orgCd and seqNo gone the orgCd reason is returned, so orgCd is checked before
		// seqNo.
		msgInfoMap.remove("orgCd");
		assertEquals("Organ code entry is null", RabbitMQUtil.isAvailable(msgInfoMap));
	}
	
	@Test(timeout = 30000)
	public void sendMessageReturnsTheReplyCutIntoFields() {
		@SuppressWarnings("unchecked")
		Map<String, Object> reply = (Map<String, Object>) RabbitMQUtil.sendMessage(RabbitMQUtil.setMessage(fields()));
		assertEquals("000001", reply.get("orgCd"));
		assertEquals("000007", reply.get("seqNo"));
		assertEquals("0000", reply.get("resCd"));
		assertEquals("11000000000000000000", reply.get("resMsg"));
		
		// No one answers on this queue, so the wait ends after responseTimeout with null.
		Map<String, Object> unanswered = fields();
		unanswered.put("qname", "NoReplyQ");
		assertNull(RabbitMQUtil.sendMessage(RabbitMQUtil.setMessage(unanswered)));
	}
	
	@Test
	public void getResponseMsgCutsWhatCombineMessageJoins() {
		Map<String, Object> msgInfoMap = fields();
		// The value is set already padded because this map skips setMessage and goes straight to
		// combineMessage.
		msgInfoMap.put("seqNo", "000007");
		Map<String, Object> cut = RabbitMQUtil.getResponseMsg(RabbitMQUtil.combineMessage(msgInfoMap));
		for (String key : new String[] {"orgCd", "occrDiv", "busiDiv", "msgType", "seqNo", "resCd"})
			assertEquals(key, msgInfoMap.get(key), cut.get(key));
		// resDate is not among the input fields, so only its 14-digit shape is checked.
		assertTrue(cut.get("resDate").toString().matches("\\d{14}"));
		assertEquals(msgInfoMap.get("records"), cut.get("resMsg"));
	}
	
	@Test
	public void getConnectionOpensAndCloseConnectionCloses() {
		Map<String, Object> connectionInfo = RabbitMQUtil.setMessage(fields());
		Connection connection = RabbitMQUtil.getConnection(connectionInfo);
		assertTrue(connection.isOpen());
		RabbitMQUtil.closeConnection(connection);
		assertTrue(!connection.isOpen());
		
		connectionInfo.put("port", 1);
		// Nothing listens on port 1, so getConnection returns null instead of throwing.
		assertNull(RabbitMQUtil.getConnection(connectionInfo));
	}
	
	@Test
	public void padsFillAndCut() {
		assertEquals("00042", RabbitMQUtil.lPad("42", 5, '0'));
		// lPad keeps the rightmost characters of an over-long value and rPad keeps the leftmost,
		// each cutting to the given length.
		assertEquals("34567", RabbitMQUtil.lPad("1234567", 5, '0'));
		assertEquals("ab  ", RabbitMQUtil.rPad("ab", 4, ' '));
		assertEquals("abcd", RabbitMQUtil.rPad("abcdef", 4, ' '));
	}
	
}

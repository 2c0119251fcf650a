/*
 * Assembles one outgoing message and sends it only after an availability check. Connection
 * settings come from properties, while the organisation code, type codes, result code and record
 * flags are fixed. The map holds these connection settings and message fields, then the combined
 * message text, and is what the availability check and the send receive.
 */
package trans;

import com.RabbitMQPropertiesUtil;
import com.RabbitMQUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Runner {

    public static void main(String[] args) {
		Map<String, Object> returnMap = null;
		try {
			returnMap = new HashMap<String, Object>();
			returnMap.put("host", RabbitMQPropertiesUtil.getValues("host"));
			// A non-numeric port value throws NumberFormatException, which the IOException handler
			// below does not catch.
			returnMap.put("port", Integer.parseInt(RabbitMQPropertiesUtil.getValues("port").toString()));
			returnMap.put("qname", "RealRecvQ000001");
			
			returnMap.put("username", RabbitMQPropertiesUtil.getValues("username"));
			returnMap.put("password", RabbitMQPropertiesUtil.getValues("password"));
			returnMap.put("virtualHost", RabbitMQPropertiesUtil.getValues("virtualHost"));
			
			//이하 Message에 포함되는 항목
			returnMap.put("orgCd", "000001");
			returnMap.put("occrDiv", "C");
			returnMap.put("busiDiv", "0100");
			returnMap.put("msgType", "0010");
			int seqNoLength = Integer.parseInt(RabbitMQPropertiesUtil.getValues("seqNoLength").toString());
			returnMap.put("seqNo", RabbitMQUtil.lPad("1", seqNoLength, '0'));
			returnMap.put("resCd", "0000");
			returnMap.put("records", "11000000000000000000");
			// This must run last among the puts, so the combined message sees every field above.
			returnMap.put("msg", RabbitMQUtil.combineMessage(returnMap));
			
			String isAvailable = RabbitMQUtil.isAvailable(returnMap);
			System.out.println(isAvailable);
			// Only the exact string "OK" triggers sending; any other status, including null, is
			// stored under isAvailable instead.
			if("OK".equals(isAvailable)) {
				returnMap = (Map<String, Object>) RabbitMQUtil.sendMessage(returnMap);
				
			} else {
				returnMap.put("isAvailable", isAvailable);
			}
		} catch (IOException e) {
			// Failures reading properties or talking to the broker are printed, and main then ends
			// normally.
			e.printStackTrace();
		}
	}

}

/*
 * Wraps one IBM MQ client connection for a single user. createMQQueueManager must run first to
 * build the queue manager, then createSendQueue_Topic and createReceiveQueue_Topic open the put
 * and get handles, as a queue when type is 0 and as a topic otherwise. sendMessage builds a
 * message from IDs, expiry, priority and typed properties whose text may hold {name} placeholders
 * filled from a shared replacements map, then puts it to the matching handle. doReceive gets one
 * message under syncpoint, commits, and writes the received IDs and requested properties back into
 * the same map as strings. finishReset closes the handles and disconnects.
 */
package ibm.mq;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.MQTopic;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.MQConstants;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import kylinPET.IIIlIlll1IllIl1l;

import org.apache.log4j.Logger;

public class IBMMQService {
	static Logger logger = Logger.getLogger(IBMMQService.class);
	//MQ集群对象
	private MQQueueManager mqMgr;
	
	/**
	 * Topic handles opened by the create methods when type is not 0; sendMessage uses publisher
	 * and doReceive uses consumer, so the matching create call must come first.
	 */
	private MQTopic publisher=null;
	private MQTopic consumer=null;
	
	private MQQueue  mqQueuePut;
	private MQQueue  mqQueueGet;
	
	/**
	 * Used only in error log lines, so a failed property parse can be tied to a user.
	 */
	long userId;
	
	public IBMMQService(long userId){
		this.userId=userId;
	}
	
	public static void setCCSID(String ccsid){
		try{
			// A null or non-integer value throws NumberFormatException, which is swallowed,
			// leaving the previous CCSID in place.
			MQEnvironment.CCSID=Integer.valueOf(ccsid);
		}catch(Exception e){
		}
	}
	
	//判断MQQueueManager是否为空
	public boolean isNull(){
		// Stays true until createMQQueueManager succeeds; finishReset does not reset the field, so
		// it stays false after a disconnect.
		if(mqMgr==null) return true;
		return false;
	}
	
	//MQ集群连接
	public void createMQQueueManager(ConcurrentHashMap<String,String> replacements,String host,String port,String channel,String header, String username,String password,String manager) throws Exception{
		if(logger.isInfoEnabled()){
			// The password itself never reaches the log; only a fixed mask is written.
			logger.info("createMQQueueManager"
					+" host="+host
					+", port="+port
					+", channel="+channel
					+", header="+header
					+", username="+username
					+", password=******"
					+", manager="+manager
					);
		}
		//mq连接参数
		Hashtable<String,Object> properties=new Hashtable<String,Object>();
		properties.put(MQConstants.HOST_NAME_PROPERTY, host);
		if(port!=null)
		{
			// A non-numeric port throws NumberFormatException before any connection is tried; a
			// null port leaves the port out of the property table.
			int portNo=Integer.parseInt(port);	
			properties.put(MQConstants.PORT_PROPERTY, portNo);
		}
		properties.put(MQConstants.CHANNEL_PROPERTY, channel);
		// MQCSP authentication is enabled when the header contains "mqcsp" anywhere, e.g.
		// "x-mqcsp"; a null or other header sets it to false explicitly.
		if(header!=null && header.contains("mqcsp"))
			properties.put(MQConstants.USE_MQCSP_AUTHENTICATION_PROPERTY, true);
		else{
			properties.put(MQConstants.USE_MQCSP_AUTHENTICATION_PROPERTY, false);
		}
		
		// A blank or whitespace-only username sends no credentials at all; a password is only
		// passed alongside a non-blank username.
		if(username!=null && username.trim().length()>0){
			properties.put(MQConstants.USER_ID_PROPERTY, username);
			if(password!=null && password.trim().length()>0){
				properties.put(MQConstants.PASSWORD_PROPERTY, password);
			}
		}
		
		//创建MQ集群对象
		mqMgr = new MQQueueManager(manager, properties);
	}
	
	//访问MQ的队列或者主题
	public void createSendQueue_Topic(int type,String name) throws Exception{
		if(logger.isInfoEnabled()){
			logger.info("createSendQueue_Topic type="+type+", name="+name);
		}
		//MQ的Queue
		if(type==0){
			// Opened for output only, so this handle can put but not get.
			mqQueuePut=mqMgr.accessQueue(name, CMQC.MQOO_OUTPUT);
		}
		//MQ的Topic
		else{
			// The same name is passed both as the topic string and as the topic object name.
			publisher   = mqMgr.accessTopic(name, name, MQConstants.MQTOPIC_OPEN_AS_PUBLICATION, MQConstants.MQOO_OUTPUT);
		}
	}
	
	//访问MQ的队列或者主题
	public void createReceiveQueue_Topic(int type,String name) throws Exception{
		if(logger.isInfoEnabled()){
			logger.info("createReceiveQueue_Topic type="+type+", name="+name);
		}
		//MQ的Queue		
		if(type==0){
			// Input access follows the queue's default sharing setting.
			mqQueueGet=mqMgr.accessQueue(name, CMQC.MQOO_INPUT_AS_Q_DEF);
		}
		//MQ的Topic
		else{
			consumer  = mqMgr.accessTopic(name, name, MQConstants.MQTOPIC_OPEN_AS_SUBSCRIPTION, MQConstants.MQOO_INPUT_AS_Q_DEF);
		}
	}
	
	//MQ集群--发送消息
	public void sendMessage(ConcurrentHashMap<String,String> replacements, String properties,byte[] sendData,int type, String jmsMessageID,String jmsCorrelationID,int timeTolive_xmppStatus,int jmsPriority_xmppAction,boolean jmsDiliveryMode) throws Exception{
		
		if(logger.isInfoEnabled()){
			logger.info("sendMessage"
					+" type="+type
					+", properties="+properties
					+", sendData len="+sendData.length
					+", messageID="+jmsMessageID
					+", correlationID="+jmsCorrelationID
					+", timeTolive="+timeTolive_xmppStatus
					+", priority="+jmsPriority_xmppAction
					);
		}
		
		MQMessage mqMessage=new MQMessage();
		//MessageId
		if(jmsMessageID!=null && jmsMessageID.trim().length()>0){
			// A blank ID leaves the message's default ID in place; otherwise the trimmed text is
			// converted with the platform charset.
			mqMessage.messageId = jmsMessageID.trim().getBytes();
		}
		
		//CorrelationId
		if(jmsCorrelationID!=null && jmsCorrelationID.trim().length()>0){
			mqMessage.correlationId = jmsCorrelationID.trim().getBytes();
		}
		
		//time to live
		if(timeTolive_xmppStatus>0) mqMessage.expiry = timeTolive_xmppStatus;
		
		//priority
		if(jmsPriority_xmppAction>0) mqMessage.priority = jmsPriority_xmppAction;
		
		//persistence
		if(jmsDiliveryMode) mqMessage.persistence = CMQC.MQPER_NOT_PERSISTENT;
		
		//properties
		setProperties(mqMessage,properties,replacements);
		
		//发送报文
		mqMessage.write(sendData);
		
		//put to queue or topic
		if(type==0){
			// The handle for this type must have been opened by createSendQueue_Topic, otherwise
			// it is null here.
			mqQueuePut.put(mqMessage, new MQPutMessageOptions());
		}
		//Topic
		else{
			publisher.put(mqMessage, new MQPutMessageOptions());
		}
	}
	
	//MQ集群--接收消息
	//needData：是否需要消息内容
	public byte[] doReceive(boolean needData, int[] length,int timeout, int type, String properties, ConcurrentHashMap<String,String> replacements,String correlationId, String messageId, boolean getMessageId, boolean getCorrelationId) throws Exception {
		if(logger.isInfoEnabled()){
			logger.info("doReceive"
					+" type="+type
					+", properties="+properties
					+", needData="+needData
					+", correlationId="+correlationId
					+", messageId="+messageId
					+", getMessageId="+getMessageId
					+", getCorrelationId="+getCorrelationId
					);
		}
		MQMessage msg = new MQMessage(); // IBM WMQ 接口
		MQGetMessageOptions gmo = new MQGetMessageOptions(); 
		// Flags are combined by addition, so each one must be added only once or the sum would set
		// a different bit.
		gmo.options=gmo.options+CMQC.MQGMO_SYNCPOINT;
		gmo.options=gmo.options+CMQC.MQGMO_WAIT;// 设置等待时间等
		gmo.options=gmo.options+CMQC.MQGMO_FAIL_IF_QUIESCING;
		// Wait interval in milliseconds for MQGMO_WAIT; if no matching message arrives in time,
		// get throws and nothing below runs.
		gmo.waitInterval=timeout;
		
		// The correlation ID takes precedence: when both IDs are given, only the correlation ID
		// filters the get.
		if(correlationId!=null && correlationId.trim().length()>0){
			gmo.matchOptions=CMQC.MQMO_MATCH_CORREL_ID;
			msg.correlationId=correlationId.getBytes();
			if(logger.isInfoEnabled()){
				logger.info("filter correlationId="+ correlationId);
			}
		}
		else if(messageId!=null && messageId.trim().length()>0 ){
			gmo.matchOptions= CMQC.MQMO_MATCH_MSG_ID;
			msg.messageId=messageId.getBytes();
			if(logger.isInfoEnabled()){
				logger.info("filter messageId="+messageId);
			}
		}
		
		//Queue获取内容
		if(type==0){
			mqQueueGet.get(msg, gmo);
		}
		//Topic获取内容
		else{
			consumer.get(msg, gmo);
		}
		// the get ran under syncpoint: commit it so the unit of work does not grow with each receive
		mqMgr.commit();
		IIIlIlll1IllIl1l.inc1();
		// length is a one-element output array, so the caller gets the body size even when
		// needData is false.
		length[0] = msg.getDataLength();
		IIIlIlll1IllIl1l.inc3(length[0]);
		
		//增加messageID
		if(getMessageId){
			// The received ID is decoded with the platform charset and stored under the fixed key
			// messageId, overwriting any earlier value.
			replacements.put("messageId", new String(msg.messageId));
			if(logger.isInfoEnabled()){
				logger.info("get messageId="+ new String(msg.messageId));
			}
		}
		
		//增加correlationId
		if(getCorrelationId ){
			replacements.put("correlationId", new String(msg.correlationId));
			if(logger.isInfoEnabled()){
				logger.info("get correlationId="+ new String(msg.correlationId));
			}
		}
		
		//属性
		getProperties(msg,properties,replacements);
		
		if(logger.isInfoEnabled()){
			logger.info("doReceive messageId="+new String(msg.messageId)+", correlationId="+new String(msg.correlationId));
		}
		
		// When needData is false the body is never read and null is returned.
		if(needData)
			return getMsgData(msg,length[0]);
		else return null;
		
	}
	
	//关闭和MQ集群之间的连接
	public void finishReset(){
		if(logger.isInfoEnabled()){
			logger.info("finishReset");
		}
		// Each close has its own try, so one failure does not stop the rest; the fields keep their
		// old references afterwards.
		if (publisher!= null) {
			try {
				publisher.close();
			}
			catch (Exception e) {
			}
		}
		if (consumer!= null) {
			try {
				consumer.close();
			}
			catch (Exception e) {
			}
		}
		if (mqQueuePut!= null) {
			try {
				mqQueuePut.close();
			}
			catch (Exception e) {
			}
		}
		if (mqQueueGet!= null) {
			try {
				mqQueueGet.close();
			}
			catch (Exception e) {
			}
		}
		try{
			// The manager is disconnected last, after every handle opened from it has been closed.
			if(mqMgr!=null){
				IIIlIlll1IllIl1l.inc8();
				mqMgr.disconnect();
			}
		}catch(Exception e){
		}
	}
	
	//属性格式：key|value|type|key|value|type...
	private void setProperties(MQMessage message,String properties,ConcurrentHashMap<String,String> replacements) throws Exception{
		if(properties!=null && properties.length()>0 ){
			try{
				// Entries are read as key, value, type triples, e.g. "region|{city}|0|count|3|1"
				// sets string region to the replacement for city and int count to 3; empty tokens
				// are dropped, so "k||0" yields key k, value 0 and then a missing type.
				StringTokenizer st=new StringTokenizer(properties, "|");
				while(st.hasMoreTokens()){
					String key=replaceMorePara(st.nextToken(),replacements);
					String value=replaceMorePara(st.nextToken(),replacements);
					// A type outside 0 to 6 is skipped silently; a non-numeric type, a missing
					// token or a bad number throws, is logged and rethrown, aborting the send.
					int type=Integer.valueOf(st.nextToken());
					switch(type){
					case 0:
						message.setStringProperty(key, value);
						break;
					case 1:
						message.setIntProperty(key, Integer.valueOf(value));
						break;
					case 2:
						message.setBooleanProperty(key, Boolean.valueOf(value));
						break;
					case 3:
						message.setLongProperty(key, Long.valueOf(value));
						break;
					case 4:
						message.setFloatProperty(key, Float.valueOf(value));
						break;
					case 5:
						message.setDoubleProperty(key, Double.valueOf(value));
						break;
					case 6:
						message.setObjectProperty(key, value);
						break;
					}
				}
			}catch(Exception e){
				logger.error("public void setProperties(): userId="+userId,e);
				throw e;
			}
		}
	}
	
	//属性格式：key|type|key|type...
	private void getProperties(MQMessage message,String properties,ConcurrentHashMap<String,String> replacements){
		
		if(properties!=null && properties.length()>0 ){
			try{
				StringTokenizer st=new StringTokenizer(properties, "|");
				while(st.hasMoreTokens()){
					// Entries are key, type pairs with keys used verbatim and no placeholder
					// replacement; e.g. "count|1" stores an int property 3 as "3" under count.
					String key=st.nextToken();
					int type=Integer.valueOf(st.nextToken());
					switch(type){
					case 0:
						String string=message.getStringProperty(key);
						// A null string property is not stored, so any earlier value for that key
						// stays in the map.
						if(string!=null) replacements.put(key, string);
						break;
					case 1:
						int intValue=message.getIntProperty(key);
						replacements.put(key, String.valueOf(intValue));
						break;
					case 2:
						boolean booleanValue=message.getBooleanProperty(key);
						replacements.put(key, String.valueOf(booleanValue));
						break;
					case 3:
						long longValue=message.getLongProperty(key);
						replacements.put(key, String.valueOf(longValue));
						break;
					case 4:
						float floatValue=message.getFloatProperty(key);
						replacements.put(key, String.valueOf(floatValue));
						break;
					case 5:
						double doubleValue=message.getDoubleProperty(key);
						replacements.put(key, String.valueOf(doubleValue));
						break;
					case 6:
						Object object=message.getObjectProperty(key);
						replacements.put(key, String.valueOf(object));
						break;
					}
				}
			}catch(Exception e){
				// Processing stops at the first failing pair; pairs handled before it remain in
				// the map.
				logger.error("userId="+userId,e);
			}
		}
	}
	
	//获取接收到的数据内容
	private byte[] getMsgData(MQMessage msg,int dataLen) throws Exception{	
		// dataLen comes from getDataLength, the count of unread body bytes, so one readFully takes
		// the whole body.
		byte[] receiveData=new byte[dataLen];
		msg.readFully(receiveData);
		return receiveData;
	}
	
	//根据{para}代入具体值
	private  String replaceMorePara(String sendMessage, ConcurrentHashMap<String,String> replacements) {
		// 判断是否包含格式为{para}的参数，无该参数直接返回
		int loc = sendMessage.indexOf("{");
		if (loc < 0) {
			return sendMessage;
		}
		// 发送报文替换

		StringBuilder sb = new StringBuilder(sendMessage.length() + 160);
		sb.append(sendMessage);
		// Unknown placeholders are left as written and the scan moves past their "{"; e.g.
		// "{a}{b}" with only b known gives "{a}" followed by b's value.
		while (loc >= 0) {
			int endLoc = sb.indexOf("}", loc + 1);
			// An unmatched "{" ends the scan, leaving the rest of the text unchanged.
			if (endLoc <= 0) {
				break;
			}
			String para = sb.substring(loc + 1, endLoc);
			String value = replacements.get(para);
			if(value!=null){
				// 替换
				sb.replace(loc, endLoc + 1, value);
				// loc moves to the last inserted character, so the next search starts past the
				// value and braces inside it are not expanded. Example: "{x}{y}" with x="ab" gives
				// "ab{y}", loc 1, next "{" found at 2.
				loc = loc + value.length() - 1;
				loc = sb.indexOf("{", loc + 1);
			}else{
				loc = sb.indexOf("{", loc + 1);
			}
		}
		return sb.toString();
	}
}

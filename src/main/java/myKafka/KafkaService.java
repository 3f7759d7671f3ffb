/*
 * Thin client over one Kafka producer and one consumer that exchange String keys and values. A
 * static block reads acks and syn settings from kafka.txt in the working directory before any
 * instance exists; createProducer uses acks, and send uses syn to choose between blocking on each
 * send and fire-and-forget. The consumer side needs createConsumer, then subscribe, then repeated
 * pool calls; finish closes both clients.
 */
package myKafka;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import kylinPET.IIIlIlll1IllIl1l;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

public class KafkaService {
	private  KafkaProducer<String, String> producer;
	private KafkaConsumer<String, String> consumer;
	/**
	 * Defaults kept when kafka.txt is absent, unreadable or lacks the matching line.
	 */
	private static String acks="all";
	private static boolean sendSyn=false;
	static{
		try{
			File f= new File("kafka.txt");
			if(f.exists()){
				// Lines are split on CR and LF, so blank lines vanish; e.g. "acks=1" sets acks to
				// "1" and "syn=true" makes every send block. A null read from the file throws here
				// and is swallowed.
				StringTokenizer st=new StringTokenizer(new String(getDataFromFile(f.getAbsolutePath())),"\r\n");
				while(st.hasMoreTokens()){
					String line = st.nextToken().trim();
					if(line.startsWith("acks=")){
						acks=line.substring("acks=".length());
					}
					else if(line.startsWith("syn=")){
						sendSyn=Boolean.valueOf(line.substring("syn=".length()));
					}
				}
			}
		}catch(Exception e){
		}
	}
	
	/**
	 * 创建Producer
	 *
	 */
	public void createProducer( String server ){
		// Only the first call builds a producer; later calls keep it even when server differs.
		if( producer == null){
			Properties productProps = new Properties();
			productProps.put("bootstrap.servers", server);
			//Kafka接收的ack的类型
			productProps.put("acks", acks);
			// With retries at 0 a failed send is not resent.
			productProps.put("retries", 0);
			productProps.put("batch.size", 16384);
			productProps.put("key.serializer", StringSerializer.class.getName() );
			productProps.put("value.serializer", StringSerializer.class.getName() );
			
			producer = new KafkaProducer<String, String>(productProps);
		}
	}
	
	/**
	 * 创建Consumer
	 * 
	 */
	public void createConsumer(String GROUPID,String server,int maxRecords,int interval,int overtime,String reset,boolean commit){
		
		// Each call builds a new consumer and replaces the field.
		Properties props = new Properties();    
		props.put("bootstrap.servers", server);    
		props.put("group.id", GROUPID);
		props.put("enable.auto.commit", String.valueOf(commit));//是否自动提交offset		
		props.put("auto.commit.interval.ms", String.valueOf(interval));// 自动提交offset的间隔时间
		props.put("session.timeout.ms", String.valueOf(overtime)); 
		props.put("max.poll.records", maxRecords);
		//设定消费模式， earliest从头开始消费， latest从最后的offset开始消费           
		props.put("auto.offset.reset", reset); 
		props.put("key.deserializer", StringDeserializer.class.getName() );
		props.put("value.deserializer", StringDeserializer.class.getName() );
		consumer = new KafkaConsumer <String, String>(props);
	        
	}
	
	/**
	 * 订阅同一类消息
	 *
	 * @param list topics
	 */
	public void subscribe(ArrayList<String> list){
		// createConsumer must have run first, otherwise consumer is null.
		consumer.subscribe(list);
	}
	
	public ArrayList<String> pool(int timeout,boolean dealContent,int maxRecords){	
		ArrayList<String> result=null;
		// timeout is in milliseconds
		ConsumerRecords<String, String> msgList=consumer.poll(Duration.ofMillis(timeout));
		if(msgList!=null && msgList.count()>0){
			// Below 10000 each record adds its value, or "1" when dealContent is false so the
			// caller can still count; at 10000 or more nothing is collected and null is returned.
			if(maxRecords<10000){
				result=new ArrayList<String>(msgList.count());
				for (Iterator<ConsumerRecord<String, String>> iterator = msgList.iterator(); iterator.hasNext();) {
					ConsumerRecord<String, String> record = iterator.next();
					IIIlIlll1IllIl1l.inc3(record.value().length()+record.key().length());
					if(dealContent){
						result.add(  record.value() );
					}
					else{
						result.add("1");
					}
				}
			}
			else{
				// 大批量时只做统计，不返回内容
				for (Iterator<ConsumerRecord<String, String>> iterator = msgList.iterator(); iterator.hasNext();) {
					ConsumerRecord<String, String> record = iterator.next();
					IIIlIlll1IllIl1l.inc2();
					IIIlIlll1IllIl1l.inc3(record.value().length()+record.key().length());
				}
			}
		}
		// Also null when no records arrive within the timeout.
		return result;
	}
	
	//判断Consumer是否为空
	public boolean isConsumer(){
		if(consumer==null) return true;
		return false;
	}
	
	/**
	 * 发送消息
	 *
	 * @param topic   topic
	 * @param message message
	 * @throws Exception Exception
	 */
	public void send(String topic, String message) throws Exception {
		if( sendSyn ) {
			// Every record uses the fixed key "Message"; with syn, get blocks until the broker
			// answers and rethrows a failed send.
			producer.send( new ProducerRecord<String, String>(topic, "Message", message) ).get();
		}
		else {
			producer.send( new ProducerRecord<String, String>(topic, "Message", message) );
		}
	}
	
	/**
	 * 关闭Producer和Consumer
	 */
	public void finish(){
		if(producer!=null){
			try{
				// Each close waits at most one second for pending work.
				producer.close(Duration.ofSeconds(1));
			}catch(Exception e){
			}
		}
		if(consumer!=null){
			try{
				consumer.close(Duration.ofSeconds(1));
			}catch(Exception e){
			}
		}
	}
	
	private static byte[] getDataFromFile(String filename) {
		byte[] data;
		try {
			FileInputStream file_in = new FileInputStream(filename);
			// Any failure returns null instead of throwing.
			int length=file_in.available();
			data = new byte[length];
			file_in.read(data);
			file_in.close();
			return data;
		} catch (Exception e) {
			return null;
		}

	}

	
}

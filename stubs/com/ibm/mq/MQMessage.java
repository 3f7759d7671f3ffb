// Stand-in for the IBM MQ client (no queue manager can be had here): a message, its descriptor fields, data and properties.
package com.ibm.mq;

import java.io.EOFException;
import java.util.Arrays;
import java.util.HashMap;

import com.ibm.mq.constants.CMQC;

public class MQMessage {
	public byte[] messageId = new byte[24];
	public byte[] correlationId = new byte[24];
	public int expiry = -1;
	public int priority = -1;
	public int persistence = 2;
	private byte[] data = new byte[0];
	private int position;
	private HashMap<String, Object> properties = new HashMap<String, Object>();

	public void write(byte[] bytes) {
		data = Arrays.copyOf(data, Math.max(data.length, position + bytes.length));
		System.arraycopy(bytes, 0, data, position, bytes.length);
		position += bytes.length;
	}

	public void readFully(byte[] bytes) throws EOFException {
		if (bytes.length > getDataLength())
			throw new EOFException("MQMessage.readFully()");
		System.arraycopy(data, position, bytes, 0, bytes.length);
		position += bytes.length;
	}

	// bytes left to read
	public int getDataLength() {
		return data.length - position;
	}

	public void setStringProperty(String name, String value) {
		properties.put(name, value);
	}

	public void setIntProperty(String name, int value) {
		properties.put(name, value);
	}

	public void setBooleanProperty(String name, boolean value) {
		properties.put(name, value);
	}

	public void setLongProperty(String name, long value) {
		properties.put(name, value);
	}

	public void setFloatProperty(String name, float value) {
		properties.put(name, value);
	}

	public void setDoubleProperty(String name, double value) {
		properties.put(name, value);
	}

	public void setObjectProperty(String name, Object value) {
		properties.put(name, value);
	}

	public String getStringProperty(String name) throws MQException {
		return (String) getObjectProperty(name);
	}

	/**
	 * Each typed getter only casts the stored value, so one stored under another type throws
	 * ClassCastException, unlike the real client, which converts between property types where it
	 * can.
	 */
	public int getIntProperty(String name) throws MQException {
		return (Integer) getObjectProperty(name);
	}

	public boolean getBooleanProperty(String name) throws MQException {
		return (Boolean) getObjectProperty(name);
	}

	public long getLongProperty(String name) throws MQException {
		return (Long) getObjectProperty(name);
	}

	public float getFloatProperty(String name) throws MQException {
		return (Float) getObjectProperty(name);
	}

	public double getDoubleProperty(String name) throws MQException {
		return (Double) getObjectProperty(name);
	}

	public Object getObjectProperty(String name) throws MQException {
		Object value = properties.get(name);
		if (value == null)
			throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_PROPERTY_NOT_AVAILABLE, this);
		return value;
	}

	// takes over another message's descriptor, data (to be read from the start) and properties
	void copyFrom(MQMessage other) {
		messageId = other.messageId.clone();
		correlationId = other.correlationId.clone();
		expiry = other.expiry;
		priority = other.priority;
		persistence = other.persistence;
		data = other.data.clone();
		position = 0;
		properties = new HashMap<String, Object>(other.properties);
	}
}

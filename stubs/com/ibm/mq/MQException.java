// Stand-in for the IBM MQ client (no queue manager can be had here): a failure with its reason code.
package com.ibm.mq;

public class MQException extends Exception {
	public int completionCode;
	public int reasonCode;

	public MQException(int completionCode, int reasonCode, Object source) {
		super("MQ completion code " + completionCode + ", reason " + reasonCode);
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
	}
}

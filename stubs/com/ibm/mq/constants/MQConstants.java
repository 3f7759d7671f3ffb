// Stand-in for the IBM MQ client (no queue manager can be had here): the constants, through CMQC.
package com.ibm.mq.constants;

public abstract class MQConstants implements CMQC {
}

// Stand-in for the IBM MQ client (no queue manager can be had here): put options, none of them read.
package com.ibm.mq;

public class MQPutMessageOptions {
}

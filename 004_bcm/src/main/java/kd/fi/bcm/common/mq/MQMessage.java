/*
 * Carries a message type and a string-keyed body between publishers and consumers. Sending
 * serializes the whole object to JSON and passes it through compress4GZip. cast reverses this,
 * uncompressing only strings with the gzip prefix before binding them back to MQMessage.
 */
package kd.fi.bcm.common.mq;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class MQMessage implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private MQMessageTypeEnum messageType;
	
	private Map<String, Object> sendMessage;

	/**
	 * The annotated constructor parameter lets JSON binding build instances from the messageType
	 * field.
	 */
	public MQMessage(@JsonProperty("messageType") MQMessageTypeEnum messageType) {
		this.messageType = messageType;
	 }

	public String genSendMQFormatMessage() {
		Objects.nonNull(messageType);
		try {
			return ObjectSerialUtil.compress4GZip(JSONUtils.toString(this));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public MQMessageTypeEnum getMessageType() {
		return messageType;
	}

	public void setMessageType(MQMessageTypeEnum messageType) {
		this.messageType = messageType;
	}

	public Map<String, Object> getSendMessage() {
		return sendMessage;
	}

	/**
	 * 根据key从sendMessage中取值
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> T getSendMessageValue(String key, T defaultVal) {
		// A missing body or key yields defaultVal. When defaultVal is an enum, a String value
		// becomes a constant of its class, so "Type_Integration" with an MQMessageTypeEnum default
		// returns Type_Integration. Other values are cast unchecked.
		if(getSendMessage() == null) return defaultVal;
		java.lang.Object value = getSendMessage().get(key);
		if (null != value) {
			if ((defaultVal instanceof Enum) && value instanceof String) {
				return (T) Enum.valueOf(
						(Class<? extends Enum>) defaultVal.getClass(),
						(String) value);
			}
			return (T) value;
		}
		return defaultVal;
	}

	public void setSendMessage(Map<String,Object> sendMessage) {
		this.sendMessage = sendMessage;
	}
	
	public static MQMessage cast(String json) {
		try {
			if (json.startsWith("#gzip#")) {
				json = ObjectSerialUtil.uncompress4GZip(json);
			}
			return JSONUtils.cast(json, MQMessage.class);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}

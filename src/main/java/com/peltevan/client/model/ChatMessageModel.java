/*
 * Holds one chat message with its sender, date and text, plus two flags: one for a send in
 * progress and one for a failed send. Only the date and the two flags have setters, so the text
 * and sender stay fixed while the send state is updated.
 */
package com.peltevan.client.model;

import java.io.Serializable;

//聊天訊息
public class ChatMessageModel implements Serializable {
	private String OpenDate;//開啟日期
	private String SendDate;//訊息日期
	private String MessageContent;//訊息內容
	private int MeggageId;//訊息編號 (ID)
	private String Sender;//發送者
	private String Receiver;//接收者
	private boolean isSending;//發送中
	private boolean isSendError;//發送失敗

	/**
	 * Sets the id and both send flags. Receiver and OpenDate are never assigned anywhere in this
	 * class, so their getters return null.
	 */
	public ChatMessageModel(int MeggageId, String Sender, String SendDate, String MessageContent, boolean isSending, boolean isSendError) {
		this.MeggageId = MeggageId;
		this.Sender = Sender;
		this.SendDate = SendDate;
		this.MessageContent = MessageContent;
		this.isSending = isSending;
		this.isSendError = isSendError;
	}

	/**
	 * In this short form, MeggageId stays 0 and both flags stay false, the Java defaults.
	 */
	public ChatMessageModel(String Sender, String SendDate, String MessageContent) {
		this.Sender = Sender;
		this.SendDate = SendDate;
		this.MessageContent = MessageContent;
	}

	public int getMeggageId() {
		return MeggageId;
	}

	public String getSender() {
		return Sender;
	}

	public String getReceiver() {
		return Receiver;
	}

	public void setSendDate(String SendDate) {
		this.SendDate = SendDate;
	}
	public String getSendDate() {
		return SendDate;
	}

	public String getOpenDate() {
		return OpenDate;
	}

	public String getMessageContent() {
		return MessageContent;
	}

	public void setIsSending(boolean isSending) {
		this.isSending = isSending;
	}
	public boolean getIsSending() {
		return isSending;
	}

	public void setIsSendError(boolean isSendError) {
		this.isSendError = isSendError;
	}
	public boolean getIsSendError() {
		return isSendError;
	}
}

/*
 * Carries one command between page parts: who sent it, who should receive it, the operation name
 * and its arguments, plus flags for module targeting, refresh and opening in the main window. It
 * also records which receivers have already handled it, so a repeated delivery can be detected.
 */
package kd.fi.bcm.formplugin.pageinteraction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 浏览器命令对象 */
public class CommandParam {
	// 当前指令是不是给子模块(module)发的
	private boolean isModule; 
	// 指令是从哪里发出的
	private String sender;
	// 指令的接收者
	private String receiver;
	//命令
	private String operation;
	//参数
	private List<Object> param;
	//是否需要刷新
	private boolean reFlect;
	//是否在主窗口中打开
	private boolean asMainPage;
	//已处理过该指令的接收者
	private Set<String> receiverList = new HashSet<>(3);
	
	
	public CommandParam(String sender,String receiver, String operation,
			Object... param) {
		this.operation = operation;
		// The varargs array is wrapped as a fixed-size list, so callers can read or replace
		// elements but adding or removing throws; a call with no extra arguments yields an empty
		// list.
		this.param = Arrays.asList(param);;
		this.sender = sender;
		this.receiver = receiver;
	}

	public String getOperation() {
		return operation; 
	}

	public List<Object> getParam() {
		return param;
	}
	
	public String getReceiver() {
		return receiver;
	}
	
	public String getSender() {
		return sender;
	}
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setParam(List<Object> param) {
		this.param = param;
	}

	
	public void setModule(boolean isModule) {
		this.isModule = isModule;
	}
	
	public boolean isModule() {
		return isModule;
	}

	public void setReFlect(boolean reFlect) {
		this.reFlect = reFlect;
	}

	public boolean isReFlect() {
		return reFlect;
	}

	public boolean isAsMainPage() {
		return asMainPage;
	}

	public void setAsMainPage(boolean asMainPage) {
		this.asMainPage = asMainPage;
	}

	/**
	 * Returns true only the first time a given receiver is recorded; a second call with the same
	 * name returns false, which lets the caller skip handling the same command twice.
	 */
	public boolean addCompletedReceiver(String receiver) {
		return receiverList.add(receiver);
	}
}

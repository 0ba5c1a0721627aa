/*
 * Holds one customs declaration record: the parties, the declaration number, and the clearance,
 * inspection and overall status. The constructor fills all twelve fields in declaration order and
 * the getters read them back. Every field is also public, so it may be changed directly.
 */
package com.peltevan.client.model;

import java.io.Serializable;

public class DeclarationModel implements Serializable {
	public String LastUpdate;
	public String GID;
	public String Consignee;
	public String Agent;
	public String AgentId;
	public String DeclareNum;
	public String ClearanceType;
	public String ClearanceStatus;
	/**
	 * Status is kept apart from ClearanceStatus and InspectionStatus; the constructor stores each
	 * as given and never checks them against one another.
	 */
	public String Status;
	public String Memo;
	public String Type;
	public String InspectionStatus;

	/**
	 * Takes twelve positional String arguments, so the compiler cannot catch two swapped values;
	 * match this order exactly at every call site.
	 */
	public DeclarationModel(String LastUpdate, String GID, String Consignee, String Agent, String AgentId, String DeclareNum, String ClearanceType, String ClearanceStatus, String Status, String Memo, String Type, String InspectionStatus) {
		this.LastUpdate = LastUpdate;
		this.GID = GID;
		this.Consignee = Consignee;
		this.Agent = Agent;
		this.AgentId = AgentId;
		this.DeclareNum = DeclareNum;
		this.ClearanceType = ClearanceType;
		this.ClearanceStatus = ClearanceStatus;
		this.Status = Status;
		this.Memo = Memo;
		this.Type = Type;
		this.InspectionStatus = InspectionStatus;
	}

	public String getLastUpdate() {
		return LastUpdate;
	}

	public String getGID() {
		return GID;
	}

	public String getConsignee() {
		return Consignee;
	}

	public String getAgent() {
		return Agent;
	}

	public String getAgentId() {
		return AgentId;
	}

	public String getDeclareNum() {
		return DeclareNum;
	}

	public String getClearanceType() {
		return ClearanceType;
	}

	public String getClearanceStatus() {
		return ClearanceStatus;
	}

	public String getStatus() {
		return Status;
	}

	public String getMemo() {
		return Memo;
	}

	public String getType() {
		return Type;
	}

	public String getInspectionStatus() {
		return InspectionStatus;
	}
}

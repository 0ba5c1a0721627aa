/*
 * Mutable static values shared app-wide; each is null until assigned.
 */
package com.peltevan.client.model;

public class Constant {
	public static String currentOrderId;
	public static String pushType;
	public static String deliveryMethod;
	public static String pushParameter;
	public static String pushMessage;
}

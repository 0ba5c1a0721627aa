/*
 * Holds the latest version number and download URL as shared static values.
 */
package com.peltevan.client.unit;

/**
 * 版本更新資料.
 */
public class VersionData {
	public static String VersionNum = "0"; //版本號
	public static String FileUrl = ""; //下載網址
}

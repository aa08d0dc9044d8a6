/*
 * JSON form of the file GetUUID reads and writes. uuid defaults to an empty string.
 */
package jp.co.bririnix.bnom_alliance;

public class SystemSaveInfo {
	public String uuid;
	
	public SystemSaveInfo() {
		uuid = "";
	}
}

/*
 * Plain mutable record of one client's portal activity on a site: first and last seen times,
 * per-action counters, key changes and the latest action.
 */
package com.pelvora.wnam.web.cp;

public class ConnectionHistoryItem {
	public enum Action {AUTH, REDIR, LOGIN, WEBCILOGIN};
	public String mac;
	public String site;
	public long firstseen;
	public long lastseen;
	public int auths;
	public int redirects;
	public int logins;
	public int webcilogins;
	public int clickafterloginfast;
	public int clickafterloginslow;
	public String key;
	public int keychanges;
	public Action action;
}

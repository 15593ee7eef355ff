package com.pelvora.wnam.utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Checks a user's name and password against Active Directory over LDAP and reads the user's
 * entry.
 */
public class ActiveDirectory {

	private static final String[] USER_ATTRIBUTES = {"distinguishedName", "cn", "userPrincipalName", "memberOf"};

	private ActiveDirectory() {
	}

	/**
	 * Binds to the domain controller as the user; a failed bind (wrong password, unknown user)
	 * throws NamingException.
	 *
	 * @param username   "user" or "user@domain"
	 * @param domainName DNS name of the domain, e.g. corp.example.com
	 * @param serverName domain controller host; the domain name when empty
	 */
	public static LdapContext getConnection(String username, String password, String domainName, String serverName)
			throws NamingException {
		if (password == null || password.isEmpty()) {
			// an empty password would make an anonymous bind that always succeeds
			throw new NamingException("Empty password");
		}
		Hashtable<String, String> props = new Hashtable<>();
		props.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		props.put(Context.PROVIDER_URL, "ldap://" + (Utils.isData(serverName) ? serverName : domainName) + "/");
		props.put(Context.SECURITY_AUTHENTICATION, "simple");
		props.put(Context.SECURITY_PRINCIPAL, principal(username, domainName));
		props.put(Context.SECURITY_CREDENTIALS, password);
		props.put(Context.REFERRAL, "follow");
		return new InitialLdapContext(props, null);
	}

	/**
	 * The user's entry, looked up by user principal name or account name; null if not found.
	 */
	public static User getUser(String username, LdapContext context) throws NamingException {
		String bound = (String) context.getEnvironment().get(Context.SECURITY_PRINCIPAL);
		String domainName = bound.substring(bound.indexOf('@') + 1);
		String principal = principal(username, domainName);
		String account = principal.substring(0, principal.indexOf('@'));

		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setReturningAttributes(USER_ATTRIBUTES);
		NamingEnumeration<SearchResult> answer = context.search(toDC(domainName),
				"(&(objectClass=user)(|(userPrincipalName={0})(sAMAccountName={1})))",
				new Object[]{principal, account}, controls);
		if (answer.hasMore()) {
			Attributes attr = answer.next().getAttributes();
			Attribute upn = attr.get("userPrincipalName");
			return new User(attr, upn != null ? (String) upn.get() : principal);
		}
		return null;
	}

	private static String principal(String username, String domainName) {
		return username.contains("@") ? username : username + "@" + domainName;
	}

	/**
	 * corp.example.com becomes DC=corp,DC=example,DC=com.
	 */
	private static String toDC(String domainName) {
		StringBuilder sb = new StringBuilder();
		for (String part : domainName.split("\\.")) {
			if (part.length() > 0) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append("DC=").append(part);
			}
		}
		return sb.toString();
	}

	public static class User {
		private final String distinguishedName;
		private final String userPrincipal;
		private final String commonName;
		private final List<String> groups = new ArrayList<>();

		User(Attributes attr, String userPrincipal) throws NamingException {
			this.userPrincipal = userPrincipal;
			Attribute cn = attr.get("cn");
			Attribute dn = attr.get("distinguishedName");
			this.commonName = cn != null ? (String) cn.get() : null;
			this.distinguishedName = dn != null ? (String) dn.get() : null;
			Attribute memberOf = attr.get("memberOf");
			if (memberOf != null) {
				NamingEnumeration<?> e = memberOf.getAll();
				while (e.hasMore()) {
					groups.add(groupName((String) e.next()));
				}
			}
		}

		/**
		 * Common name of a group from its DN, e.g. "CN=WiFi Users,OU=Groups,DC=corp" gives "WiFi Users".
		 */
		private static String groupName(String dn) {
			if (dn.regionMatches(true, 0, "CN=", 0, 3)) {
				int j = dn.indexOf(',');
				return j > 0 ? dn.substring(3, j) : dn.substring(3);
			}
			return dn;
		}

		public String getDistinguishedName() {
			return distinguishedName;
		}

		public String getUserPrincipal() {
			return userPrincipal;
		}

		public String getCommonName() {
			return commonName;
		}

		public List<String> getGroups() {
			return groups;
		}
	}
}

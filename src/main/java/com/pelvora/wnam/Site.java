/*
 * Describes one node of a location tree, stored as a MongoDB document in the "areas" collection.
 * Type marks the node as REGION, SITE, ZONE or WAP, and parent links it upward. The optional
 * parameter objects authParams, redirectParams, limitParams, socnet and radius start null;
 * getSocnetParams, getRadiusParams and isAdv wrap three of them with null checks so that callers
 * get null, a default object or false instead of an exception. setId keeps number in step with a
 * numeric id, and compareTo sorts sites by that number. The SMS batch fields hold a remaining
 * quota and two notification flags, and only setters change them.
 */
package com.pelvora.wnam;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.Coordinates;
import com.pelvora.wnam.documents.LimitParams;
import com.pelvora.wnam.documents.NamedDocument;
import com.pelvora.wnam.documents.RadiusParams;
import com.pelvora.wnam.documents.RedirectParams;
import com.pelvora.wnam.documents.SocnetParams;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.documents.SsidParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "areas")
public class Site extends NamedDocument implements Comparable<Site> {
	private static final long		serialVersionUID	= 1L;
	/**
	 * Derived from a numeric id by setId, or set directly; compareTo orders sites by it. Stays 0
	 * for a site whose id never parsed as a number.
	 */
	private int						number;

	private String					address;
	private String					contactName;
	private Coordinates				coordinates;
	private String					assigned_subnet;
	private String					access_server;
	private String					access_server_ext;
	private String					ad_key;
	public String getAd_key() {
		return ad_key;
	}

	public void setAd_key(String ad_key) {
		this.ad_key = ad_key;
	}

	/**
	 * Returns the live LinkedHashSet declared further down, so changes to it change the site.
	 */
	public Set<String> getAdUnits() {
		return adUnits;
	}

	public void setAdUnits(Set<String> adUnits) {
		this.adUnits = adUnits;
	}

	/**
	 * Each constant carries a display title, which both getType and toString return.
	 */
	public static enum Type {
		REGION("Регион"), SITE("Площадка"), ZONE("Зона"), WAP("Точка доступа");

		private String	title;

		Type(String title) {
			setTitle(title);
		}

		public String getType() {
			return title;
		}

		/**
		 * Public setter on an enum constant: a new title is shared by every use of that constant
		 * in the running JVM.
		 */
		public void setTitle(String title) {
			this.title = title;
		}

		@Override
		public String toString() {
			return this.title;
		}
	}

	/**
	 * LinkedHashSet keeps insertion order and drops duplicates; categories below works the same
	 * way.
	 */
	private Set<String>					adUnits = new LinkedHashSet<>();
	/**
	 * Null by default, like redirectParams, limitParams, socnet and radius below.
	 */
	private AuthParams					authParams;
	private RedirectParams				redirectParams;
	private LimitParams					limitParams;
	/**
	 * A new site is SITE until setType says otherwise.
	 */
	private Type						type				= Type.SITE;

	/**
	 * Upper level id
	 */
	private String						parent;
	private String						parentV;
	private String						ap_mac;
	private String						ap_name;

	private String						tag;
	private String						comment;
	private Map<SocnetType, SocnetParams>	socnet;
	/**
	 * Defaults to false.
	 */
	private boolean						enabled;

	/**
	 * квота на убыванание количества дополнительно разрешаемых SMS для этого сайта
	 */
	private int							smsSiteBatchLimitLeft;
	/**
	 * уведомление о том что квота в 80 процентов была использована
	 */
	private boolean						smsSiteBatchLimitNotified80Percent;
	/**
	 * уведомление о том что квота в 100 процентов была использована
	 */
	private boolean						smsSiteBatchLimitNotified100Percent;

	private RadiusParams				radius;

	/**
	 * This class has only a getter for it, so the field stays 0 unless it is set by other means.
	 */
	private long                        lastUsed;

    private String                      lang;

    /**
     * список слагов категорий сайта
     */
    private Set<String>					categories = new LinkedHashSet<>();
    
    /**
     * Список методов авторизации на сайте.
     */
    private Collection<String> authMethods = new ArrayList<>();
    
    /**
     * Site SSID
     */
    private String ssid;
    private SsidParams ssidParams;
    
    private String bclient;
    
    private boolean request_em;
    
    
	public Site() {
		super();
	}

	/**
	 * Routes the id through setId, so number is derived as well.
	 */
	public Site(String id) {
		super();
		setId(id);
	}

	@JsonIgnore
	@Override
	public String getName() {
		// Id and address joined by a space: id "7" and address "Depot Road" give "7 Depot Road",
		// and a null address yields "7 null".
		return getId() + " " + address;
	}

	/**
	 * Overrides the NamedDocument setter so that id and number stay in step.
	 */
	@Override
	public void setId(String id) {
		super.setId(id);
		// numeric ids also set the site number; others leave it unchanged
		try {
			// Example: "0042" sets number to 42, while "A-12" or a null id throws
			// NumberFormatException, which is swallowed, leaving number at its previous value.
			number = Integer.parseInt(id);
		} catch (Exception e) {
		}
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public Coordinates getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(Coordinates coordinates) {
		this.coordinates = coordinates;
	}

	public void setAssigned_subnet(String assigned_subnet) {
		this.assigned_subnet = assigned_subnet;
	}

	public String getAssigned_subnet() {
		return assigned_subnet;
	}

	public AuthParams getAuthParams() {
		return authParams;
	}

	public void setAuthParams(AuthParams authParams) {
		this.authParams = authParams;
	}

	public RedirectParams getRedirectParams() {
		return redirectParams;
	}

	public void setRedirectParams(RedirectParams redirectParams) {
		this.redirectParams = redirectParams;
	}

	public LimitParams getLimitParams() {
		return limitParams;
	}

	public void setLimitParams(LimitParams limitParams) {
		this.limitParams = limitParams;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getAp_mac() {
		return ap_mac;
	}

	public void setAp_mac(String ap_mac) {
		this.ap_mac = ap_mac;
	}

	public String getAp_name() {
		return ap_name;
	}

	public void setAp_name(String ap_name) {
		this.ap_name = ap_name;
	}

	public String getParentV() {
		return parentV;
	}

	public void setParentV(String parentV) {
		this.parentV = parentV;
	}

	public String getAccess_server() {
		return access_server;
	}

	public void setAccess_server(String access_server) {
		this.access_server = access_server;
	}

	public String getAccess_server_ext() {
		return access_server_ext;
	}

	public void setAccess_server_ext(String access_server_ext) {
		this.access_server_ext = access_server_ext;
	}

	/**
	 * @return the socnet
	 */
	public Map<SocnetType, SocnetParams> getSocnet() {
		return socnet;
	}

	/**
	 * @param socnet the socnet to set
	 */
	public void setSocnet(Map<SocnetType, SocnetParams> socnet) {
		this.socnet = socnet;
	}

	/**
	 * Get social network config
	 */
	public SocnetParams getSocnetParams(SocnetType sn) {
		// A null map and a missing entry both give null, so callers cannot tell the two cases
		// apart.
		if (socnet == null)
			return null;
		return socnet.get(sn);
	}

	@Override
	public int compareTo(Site o) {
		// Ascending by number: 3 against 10 gives -7, so site 3 sorts first. Sites with equal
		// numbers, such as two with non-numeric ids, compare as 0.
		return this.number - o.getNumber();
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The setter stores any int, negative values included; nothing here keeps it in a range.
	 */
	public int getSmsSiteBatchLimitLeft() {
		return smsSiteBatchLimitLeft;
	}

	public void setSmsSiteBatchLimitLeft(int smsSiteBatchLimitLeft) {
		this.smsSiteBatchLimitLeft = smsSiteBatchLimitLeft;
	}

	public RadiusParams getRadius() {
		return radius;
	}

	/**
	 * @return site radius parameters if it is not null, or default parameters
	 */
	public RadiusParams getRadiusParams() {
		// Builds a fresh RadiusParams on every call without storing it, so changes made to that
		// default object are not kept.
		if (radius != null)
			return radius;
		return new RadiusParams();
	}

	public void setRadius(RadiusParams radius) {
		this.radius = radius;
	}

    public long getLastUsed() {
        return lastUsed;
    }

    /**
     * Returns the live set; edits go straight into the site.
     */
    public Set<String> getCategories() {
        return categories;
    }

    public void setCategories(Set<String> categories) {
        this.categories = categories;
    }

	public boolean isSmsSiteBatchLimitNotified80Percent() {
		return smsSiteBatchLimitNotified80Percent;
	}

	public void setSmsSiteBatchLimitNotified80Percent(boolean smsSiteBatchLimitNotified80Percent) {
		this.smsSiteBatchLimitNotified80Percent = smsSiteBatchLimitNotified80Percent;
	}

	public boolean isSmsSiteBatchLimitNotified100Percent() {
		return smsSiteBatchLimitNotified100Percent;
	}

	public void setSmsSiteBatchLimitNotified100Percent(boolean smsSiteBatchLimitNotified100Percent) {
		this.smsSiteBatchLimitNotified100Percent = smsSiteBatchLimitNotified100Percent;
	}

    public Collection<String> getAuthMethods() {
        return authMethods;
    }

    public void setAuthMethods(Collection<String> authMethods) {
        this.authMethods = authMethods;
    }

    /**
     * @return the ssid
     */
    public String getSsid() {
        return ssid;
    }

    /**
     * @param ssid the ssid to set
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * @return the lang
     */
    public String getLang() {
        return lang;
    }

    /**
     * @param lang the lang to set
     */
    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * @return the ssidParams
     */
    
    public SsidParams getSsidParams() {
        return ssidParams;
    }

    /**
     * @param ssidParams the ssidParams to set
     */
    public void setSsidParams(SsidParams ssidParams) {
        this.ssidParams = ssidParams;
    }
    
    
    public String getBclient() {
		return bclient;
	}

	public void setBclient(String bclient) {
		this.bclient = bclient;
	}


    
    
    
    public boolean isAdv() {
    	// False when redirectParams is null, which is its initial value, or when its method is
    	// anything other than ADV.
    	return getRedirectParams()!=null && getRedirectParams().getMethod()==RedirectParams.Method.ADV;
    }

	/**
	 * @return the request_em
	 */
	public boolean isRequest_em() {
		return request_em;
	}

	/**
	 * @param request_em the request_em to set
	 */
	public void setRequest_em(boolean request_em) {
		this.request_em = request_em;
	}    
}

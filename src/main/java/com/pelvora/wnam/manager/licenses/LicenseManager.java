/*
 * Keeps the application's license state and enforces its limits. At startup it builds a trust
 * store from an embedded root certificate, makes sure the instance has an id, and restores a
 * license previously saved in settings. checkForLicensing posts the key and usage counts to
 * license server 1, and tries server 2 when the first cannot be reached. Each check then refreshes
 * the derived feature state, the status text and the grace-period expiry. After that,
 * checkOverlimits compares live counts with the licensed limits, sets or clears overlimit flags,
 * and disables surplus access points or sites. Other code asks for feature flags through
 * InternalLicense, and getStatus shows the status text followed by the active overlimit titles.
 */
package com.pelvora.wnam.manager.licenses;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.Mongo;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.Brand;
import com.pelvora.wnam.documents.Page;
import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.PageManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.WirelessAccessPointManager;
import com.pelvora.wnam.reports.StatisticInfo;
import com.pelvora.wnam.services.LicensingException;
import com.pelvora.wnam.services.StatisticService;
import com.pelvora.wnam.services.sms.SmsService;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.net.ssl.SSLContext;
import javax.servlet.ServletContext;

import org.apache.commons.net.util.Base64;
import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Class for manage client/master licenses.
 */
@Service
public class LicenseManager {

	/**
	 * User-facing status texts; the ones with %D get the literal token replaced by a number
	 * through String.replace in updateStatus, not through String.format.
	 */
	public static final String OUTOFLIMITS = "Превышено лизензируемое ограничение";

	public static final String VALIDLIC = "Лицензия действует";

	private static final String NOLIC = "Лицензия не установлена";

	private static final String EXPIREDLIC = "Лицензия истекла";

	public static final String FAILEDLIC = "Лицензия неисправна";

	/**
	 * %D becomes the hours returned by updateExpire, which may be negative once the grace period
	 * has run out.
	 */
	private static final String NOTREACHED = "Сервера лицензий не доступны, отключение через %D часов";

	/**
	 * %D becomes the result of getLicenseDaysToExpiration, which is never negative here.
	 */
	private static final String EXPIRES_IN = "Лицензия истекает через %D дней";

	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Base64 DER of the X.509 certificate that init puts in the trust store;
	 * checkLicenseKeyOnServer uses that store as its TLS trust material.
	 */
	private static final String lisensing2_root_cert = "MIIFmDCCA4CgAwIBAgIJAJOssYw8wKzAMA0GCSqGSIb3DQEBCwUAMHMxCzAJBgNVBAYTAlJVMQ8wDQYDVQQIDAZNb3Njb3cxDzANBgNVBAcMBk1vc2NvdzEUMBIGA1UECgwLTmV0YW1zLCBMTEMxDTALBgNVBAsMBFdOQU0xHTAbBgNVBAMMFExpY2Vuc2Ugc2VydmVyIHJldiAyMB4XDTIwMDUwMTA4MTE0NVoXDTMwMDQyOTA4MTE0NVowczELMAkGA1UEBhMCUlUxDzANBgNVBAgMBk1vc2NvdzEPMA0GA1UEBwwGTW9zY293MRQwEgYDVQQKDAtOZXRhbXMsIExMQzENMAsGA1UECwwEV05BTTEdMBsGA1UEAwwUTGljZW5zZSBzZXJ2ZXIgcmV2IDIwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQDjp+tKtyOTnpdcxKGmuRgED35RWjtV6LRMTrGEuMj6C/sjRYeBLek8kSnAZr85SOMNvx6HPPIufFRLMW1cpTPAt6jqkmxt0qtNVZ2BDynj1ECCLWRz45fnSJHmSjinu7Zpnr40Q5FLpCsSRdIQws+xddQgRzka0wD/pRVTxiUOE+DrEqGGoVood1zmDDMgIKXUra6rNEVWgujXTpKwpyWq/W9sXN6NOQatGqC9rh0CU2LCxQFqEwLjvjWCAz/2Og1A1EuQZCGZumkUROgeBbAHYGEdPPv+WMYrGaM+24GsxhUpGdLKDmGEHP6XFA7ooiba7lRyAuUOAech6V2gE0rvFNzH9vXJlcTNkptjWZI/VjzyCG0ubWCnp6d8kqJgMsn6JzGJ6jh3a/a2Nbw0qsbsFUT/DV0aCAJS4E1uFqhLpENUJfLt56q0WUJPeJt+c/qzLy4xD8aPbQZQacxOCIG86f9AGDzja4Eunt2HztT+7DxlTUo7TNhtKQqrZ9jKIlMpzFKcsHyY4+hQSPFMe3v1fjnddGCPps2/mJzEfXwI2kTyFVtz5jSo3aOk4OUJqeKYSvRxu3DJu6IWQDWTC5qF8cSg2CaRiJQil/mgARCpmRxlgJlJ6Ga5T/4dPsFiW4jSfzWcpcodN6EYqb3SOYh///6dC/Lxo2OVMKV4uM9uywIDAQABoy8wLTArBgNVHREEJDAigg9saWMxLm5ldGFtcy5jb22CD2xpYzIubmV0YW1zLmNvbTANBgkqhkiG9w0BAQsFAAOCAgEAhMhX9jVR+x118d5iXfMCWjTuORa09P1sXEunn3lHOhn2GAJZvq/thYa4yepuPM6AnJiy6O9VouOIJ5V0rpjPqK0eC2G7ckmT8Z7nO0J68gcdyO9X6by6dvhou3Kdk/tnOB4XctmwQa3ZwnJVYTMHgWY53CZKidnG3FuUI3IUE9p1LW8eeBbhpxtmEXqn1uNXMbxsmLH8LqsUTzHPF1H+LkreNi1c80WdntzeAKtFxuwDFYud3Qdo1Vn9XYg1PUATbhXONE0dWZrohKEBw5Vy32OwrtWvnG+PEv9SYMmu8SrY9KX5q9npSvjcP4FPoTKN1Am4e6Y1xym9er53G3QrDtzpRP8dF7sdQ1beESv6ZW1sCZA6LnL36tapCD8yvdDng0wCd0XKtCwomVZGd0WfNpNavE/07XQiX6ve/dnUso1EnPWIZoyAdDTXdZ5EcPfXw5x13lmwrg6YIBwz9p7+YrxY3vc6USSTyH+tXrWFKwXUQVLi5BsHxzF5giZpqbZWolFZ7ey2Mo8H8qtAQATcGDGbvyDz3q5PjiHPbwnvimHorAvJfRv8vfHe8GBCQHIV++odwU8pQ6AF0EgAOKiLJXf6bnWcaFPsqejKD/XQeZplkWthIbI+NZa80P6l9xpHOQMnN8DEV4oGtRmn3JXPM3dJd3Y/pMgVmltws1eKUXM=";
	
	private KeyStore trustStore;

	/**
	 * The license currently in force, whether unpacked from settings or returned by a server; null
	 * means no license, and then updateStatus reports MISSING.
	 */
	private License license;
	private InternalLicense internal;

	/**
	 * Set on every checkForLicensing call, whether or not it succeeds.
	 */
	private long last_check;
	private long start_time;
	/**
	 * Zero until a server check succeeds in this run, so updateExpire counts the short grace
	 * period from start_time.
	 */
	private long last_check_success = 0;
	private String last_check_status;
	/**
	 * Insertion-ordered and free of duplicates, so getStatus lists each flag once, in the order it
	 * was first raised.
	 */
	private final Set<OverlimitLicense> overlimits = new LinkedHashSet<>();

	/**
	 * Grace period of 168 hours after the last successful check before updateExpire marks the
	 * license FAILED.
	 */
	private static int MAX_CHECKED_NOTREACHED_HOURS = 7 * 24;

	/**
	 * Grace period of 12 hours from startup when no check has succeeded yet.
	 */
	private static int MAX_UNCHECKED_LIC_NOTREACHED_HOURS = 12;

	/**
	 * Expiry time of the "version" sublicense in milliseconds; zero means none has been seen,
	 * which makes getLicenseDaysToExpiration return -1.
	 */
	private long expiration_time;

	@Autowired
	private SettingsManager settingsManager;

	@Autowired
	private SiteManager siteManager;

	@Autowired
	private SmsService smsService;

	@Autowired
	private StatisticService statisticService;

	@Autowired
	private CustomerManager customerManager;

	@Autowired
	private WirelessAccessPointManager wapManager;

	@Autowired
	private PageContainerManager pageContainerManager;

	@Autowired
	private PageManager pageManager;

	@Autowired
	private Mongo mongo;

	/**
	 * Optional; when it is absent, reading the version in init throws, the exception is swallowed
	 * and wnamVersion stays null.
	 */
	@Autowired(required = false)
	private ServletContext servletContext;

	private String wnamVersion;

	@Autowired
	private AppParameterManager environment;

	private Brand brand;

	/**
	 * Inclusive threshold: an SMS balance at or below this value raises NOSMSMONEY.
	 */
	private int min_sms_balance;

	/**
	 * Runs once after injection; each step below is inside one try, so an exception logs and skips
	 * every later step.
	 */
	@PostConstruct
	public void init() {
		log.debug("LicenseManager start");
		
		this.start_time = System.currentTimeMillis();
		
		// Matched case-insensitively against Brand names; an empty or unknown value falls back to
		// Brand.NONE.
		String b = environment.getProperty("branding", "").toUpperCase();
		for(Brand x : Brand.values()) {
			if(x.name().equalsIgnoreCase(b)) {
				this.brand = x;
				break;
			}
		}
		if(this.brand == null) this.brand = Brand.NONE;

		this.min_sms_balance = Utils.parseInt(environment.getProperty("min_sms_balance", "0"));

		try {
            ByteArrayInputStream in = new ByteArrayInputStream(Base64.decodeBase64(lisensing2_root_cert));
			Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(in);

			this.trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null turns the keystore into an empty in-memory store, which setEntry
			// requires.
			trustStore.load(null,null);
			trustStore.setEntry("licensing2", new KeyStore.TrustedCertificateEntry(cert), null);
			
			Settings settings = settingsManager.find();
			String license_key = settings.getLicenseKey();
			String instance_id = settings.getInstanceId();

			try {
				// The version becomes "1.6." plus the first line of the resource; any failure
				// leaves it null.
				BufferedReader reader = new BufferedReader(new InputStreamReader(this.servletContext.getResourceAsStream("/WEB-INF/jsp/version.jsp")));
				this.wnamVersion = "1.6." + reader.readLine();
				reader.close();
			} catch (Exception e) {}
			
			// Creates a random id once and saves it, so later server checks send the same instance
			// id.
			if(instance_id==null || instance_id.length() == 0) {
				instance_id = UUID.randomUUID().toString().toLowerCase();
				settings.setInstanceId(instance_id);
				settingsManager.update(settings);
				log.debug("Creating new Instance ID: " + instance_id);
			}
			
			log.debug("License key: " + ("".equals(license_key)?"is not set":"is set") );
			
			this.internal = new InternalLicense();

			String license_body = settings.getLicenseBody();
			// A saved body is trusted only if it unpacks with the stored key; only then is the
			// status set to OK and the status text computed.
			if(Utils.isData(license_body)) {
				License tmp = License.unpack(license_key, license_body);
				if(tmp != null ) {
					this.license = tmp;
					this.internal.setStatus(InternalLicense.Status.OK);
					updateStatus();
					log.debug("License is unpacked from settings db");
				}
			}
			
			// Called even when no license was restored, so the feature state always reflects the
			// current (possibly null) license.
			this.internal.fill(license);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	};
	
	public void checkForLicensing() {
		Settings settings = settingsManager.find();
		String license_key = settings.getLicenseKey();
		checkForLicensing(license_key);
	}

	/**
	 * A key counts only if it is exactly 19 characters; any other key, including null, sets
	 * MISSING without contacting a server.
	 */
	public void checkForLicensing(final String license_key) {
		Settings settings = settingsManager.find();
		String instance_id = settings.getInstanceId();
		long now = System.currentTimeMillis();
		// Recorded before any network call, so getLastCheck moves forward even when both servers
		// fail.
		this.last_check = now;
		License lic;
		if (license_key != null && license_key.length() == 19) {
			try {
				lic = checkLicenseKeyOnServer(1, license_key, instance_id);
				if (lic != null) {
					this.license = lic;
					this.last_check_success = now;
				}
			} catch (LicensingException x) {
				// Only an unreachable server triggers the fallback to server 2; WRONGKEY,
				// PARSEPROBLEM or CERTPROBLEM are just logged, and the previous license stays in
				// force.
				if (x.getStatus() == LicensingException.status.SERVER_NOT_REACHABLE) {
					log.debug("checkForLicensing: cannot reach server 1");
					try {
						lic = checkLicenseKeyOnServer(2, license_key, instance_id);
						if (lic != null) {
							this.license = lic;
							this.last_check_success = now;
						}
					} catch (LicensingException xx) {
						if (xx.getStatus() == LicensingException.status.SERVER_NOT_REACHABLE) {
							log.debug("checkForLicensing: cannot reach server 2, license={}", license);
							// When an earlier license exists, the status becomes NOSRV and the
							// method returns early: the saved license is not rewritten, the
							// overlimits are not re-evaluated, and updateExpire counts down the
							// grace hours.
							if( license != null ) {
								this.internal.setStatus(InternalLicense.Status.NOSRV);
								updateStatus();
								return;
							}
							this.internal.setStatus(InternalLicense.Status.MISSING);
						} else {
							log.debug("checkForLicensing: invalid license key");
						}
					}
				} else {
					log.debug("checkForLicensing: invalid license key");
				}
			}
		} else {
			this.internal.setStatus(InternalLicense.Status.MISSING);
			log.debug("checkForLicensing: no license key is installed");
		}

		// Reached after success and after most failures, so the status text and the overlimit
		// flags reflect whatever license is now held.
		updateLicense();
		checkOverlimits();
	}

	/**
	 * Does nothing without a license, so flags raised earlier stay set.
	 */
	private void checkOverlimits() {
		if(this.license == null)
			return;

		String smsbalance = this.smsService.getBalance();

		// An empty balance string skips the SMS check and leaves NOSMSMONEY as it was.
		if(Utils.isData(smsbalance)) {
			double b = Utils.parseDouble(smsbalance);
			// Example with the default threshold of 0: a balance of "0.00" parses to 0, which is
			// at or below 0, so the flag is raised.
			if( b <= this.min_sms_balance ) {
				setOverlimit(OverlimitLicense.NOSMSMONEY);
			} else {
				removeOverlimit(OverlimitLicense.NOSMSMONEY);
			}
		}

		// More than one MongoDB server address counts as a cluster, which needs the "cluster"
		// feature.
		if(mongo.getServerAddressList().size() > 1 && !this.internal.isEnabled("cluster")) {
			setOverlimit(OverlimitLicense.CLUSTER);
		} else {
			removeOverlimit(OverlimitLicense.CLUSTER);
		}

		int jj = (int) wapManager.getCount(true);
		int n_ap = this.numEnabled("ap");
		// A limit of 0 means no limit. Example: a limit of 10 with 13 enabled points disables 3.
		// When the counts are equal, the flag is left unchanged.
		if(n_ap>0 && n_ap<jj) {
			setOverlimit(OverlimitLicense.ACCESS_POINTS);
			wapManager.disableAps( jj - n_ap );
			log.error("Enforcing license limit {} to Access Points (was enabled: {})", n_ap, jj);
		} else if(n_ap>0 && n_ap>jj) {
			removeOverlimit(OverlimitLicense.ACCESS_POINTS);
		}

		// Customers are only flagged, never disabled; unlike access points, an equal count clears
		// the flag.
		int maxc = this.numEnabled("customers");
		if(maxc!=0 && maxc<customerManager.getCount()) {
			setOverlimit(OverlimitLicense.CUSTOMERS);
		} else if(maxc!=0 && maxc>=customerManager.getCount()) {
			removeOverlimit(OverlimitLicense.CUSTOMERS);
		}

		int maxs = this.numEnabled("location");
		jj = siteManager.getCount(Site.Type.SITE);
		// Same scheme as access points: with a limit of 5 and 7 sites, 2 sites are disabled.
		if(maxs!=0 && maxs<jj) {
			setOverlimit(OverlimitLicense.SITES);
			siteManager.disableSites( jj - maxs );
			log.error("Enforcing license limit {} to Sites (was enabled: {})", maxs, jj);
		} else if(maxs!=0 && maxs>siteManager.getCount(Site.Type.SITE)) {
			removeOverlimit(OverlimitLicense.SITES);
		}

		// Runs only when branding is not licensed; when it is licensed, this method never touches
		// the BRANDING flag.
		if(!this.isEnabled("branding")) {
			boolean branding_violated = false;
			for(PageContainer p : pageContainerManager.findAll()) {
				// Only the listed container types are checked; any other type is skipped.
				if(p.getType() != PageContainerType.CALL&&
				   p.getType() != PageContainerType.CALL_RECV&&
				   p.getType() != PageContainerType.CALL_RECV_POOL&&
				   p.getType() != PageContainerType.SMS&&
				   p.getType() != PageContainerType.SMS_RECV&&
				   p.getType() != PageContainerType.VOUCHER&&
				   p.getType() != PageContainerType.OVERLIMIT&&
				   p.getType() != PageContainerType.REDIRECT) continue;
				if(p.isArchieved()) continue;
				// Any internal page that is not branded, in an unarchived container, counts as a
				// violation; the loop keeps going so that every such page is logged.
				for(Page pp : pageManager.findByContainer(p.getId())) {
					if(pp.isExternal()) continue;
					if(pp.isBranded()) continue;
					branding_violated = true;

					log.debug("Branding violated for page: pc='{}', base={}, type={}", p.getName(), pp.getName() ,p.getType().name());
				}
			}
			if(branding_violated) {
				setOverlimit(OverlimitLicense.BRANDING);
			} else {
				removeOverlimit(OverlimitLicense.BRANDING);
			}
		}
	}

	/**
	 * Returns a license only when the server answers with status "VALID"; any other failure
	 * becomes a LicensingException whose status tells the caller whether to try the other server.
	 */
	public License checkLicenseKeyOnServer(final int serverid, final String licenseKey, final String instanceId) throws LicensingException {
		log.debug("checkLicenseKeyOnServer " + serverid + " at " + DateUtils.dtf(System.currentTimeMillis()));
		// The server id is inserted into the host name, so ids 1 and 2 select the two license
		// servers.
		String url ="https://lic"+serverid+".license-server.example/index.php/main/client";
		
		StatisticInfo si = statisticService.getStatistic();
		
		License lic = null;
		
		try {
			SSLContext sslcontext = SSLContexts.custom()
					.loadTrustMaterial(this.trustStore,null)
					.build();
			
			// Allows only TLSv1.2 and checks the host name against the server certificate, which
			// must chain to the embedded root.
			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslcontext, new String[]{ "TLSv1.2" }, null, new DefaultHostnameVerifier());
			
			// One-second timeouts: a slow server raises an IOException, which is reported as
			// SERVER_NOT_REACHABLE and so leads the caller to try server 2.
			RequestConfig defaultRequestConfig = RequestConfig.custom()
			        .setSocketTimeout(1000)
			        .setConnectTimeout(1000)
			        .setConnectionRequestTimeout(1000)
			        .build();
			
			CloseableHttpClient httpclient = HttpClients.custom()
					.setSSLSocketFactory(sslsf)
					.setDefaultRequestConfig(defaultRequestConfig)
					.build();
			
			HttpPost request = new HttpPost(url);
			request.addHeader("User-Agent", "WNAM 1.6");
	        
	        List<NameValuePair> formData = new ArrayList<NameValuePair>();
	        formData.add(new BasicNameValuePair("master_key", licenseKey));
	        formData.add(new BasicNameValuePair("id", instanceId));
	        
	        formData.add(new BasicNameValuePair("apCount", si.getActiveAccessPoints() + ""));
	        formData.add(new BasicNameValuePair("customerCount", si.getCustomerCount() + ""));
	        formData.add(new BasicNameValuePair("sessionCount", si.getSessionCount() + ""));
	        formData.add(new BasicNameValuePair("serverCount", si.getServerCount() + ""));
	        formData.add(new BasicNameValuePair("siteCount", si.getSiteCount() + ""));
	        
	        formData.add(new BasicNameValuePair("version", wnamVersion));
	        
	        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formData, Consts.UTF_8);
	        request.setEntity(entity);
	        
	        HttpResponse response = httpclient.execute(request);
	        
	        // An HTTP 500 is handled like a network failure so that the caller falls back; any
	        // other status code is read as JSON.
	        if(response.getStatusLine().getStatusCode() == 500) {
	        	throw new LicensingException(LicensingException.status.SERVER_NOT_REACHABLE);
	        }
	        	
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"));

			StringBuilder result = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}

			ObjectMapper mapper = new ObjectMapper();
			lic = mapper.readValue(result.toString(), License.class);
			
			if(lic != null) {
				// Sets the master key on the license so that updateLicense can save the key
				// together with the packed body.
				lic.bindCommentToSubkey();
				lic.setMaster_key(licenseKey);
			}
			
			// Any status other than the exact string "VALID" rejects the key.
			if( ! "VALID".equals(lic.getStatus()) ) {
				throw new LicensingException(LicensingException.status.WRONGKEY);
			}
			
			return lic;
	        
		} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
			e.printStackTrace();
			throw new LicensingException(LicensingException.status.CERTPROBLEM);
		} catch (JsonParseException | JsonMappingException e) {
			e.printStackTrace();
			throw new LicensingException(LicensingException.status.PARSEPROBLEM);
		} catch (IOException e) {
			e.printStackTrace();
			throw new LicensingException(LicensingException.status.SERVER_NOT_REACHABLE);
		}
	
	}

	/**
	 * Refreshes the feature state and the status, then saves the key and the packed body so that
	 * init can restore them after a restart.
	 */
	private void updateLicense() {
		this.internal.fill(this.license);
		updateStatus();
		if( this.license != null ) {
			Settings settings = this.settingsManager.find();
			settings.setLicenseKey(this.license.getMaster_key());
			settings.setLicenseBody(this.license.pack());
			this.settingsManager.update(settings);
		}
	}

	private void updateStatus() {
		if(this.license == null) {
			this.internal.setStatus(InternalLicense.Status.MISSING);
			setStatus(NOLIC);
			return;
		}

		// Takes the expiry of the first sublicense named "version"; if there is none,
		// expiration_time keeps its earlier value.
		for(SubLicense sl : license.getLicense()) {
			if("version".equals(sl.getName())) {
				this.expiration_time = sl.getExpires().getTime();
				break;
			}
		}

		// May change the internal status to EXPIRED or FAILED, so it must run before the switch
		// reads the status.
		int e = updateExpire();

		switch(this.internal.getStatus()) {

		case OK:
			// Example: an expiry 2.5 days from now gives "expires in 2 days"; when no expiry is
			// known (-1), the plain valid text is used instead.
			int exp = getLicenseDaysToExpiration();
			if(exp != -1) {
				String s = EXPIRES_IN.replace("%D", Integer.toString(exp));
				setStatus(s);
			} else {
				setStatus(VALIDLIC);
			}
			break;

		case NOSRV:
			String s1 = NOTREACHED.replace("%D", Integer.toString(e));
			setStatus(s1);
			break;

		case EXPIRED:
			setStatus(EXPIREDLIC);
			break;

		case FAILED:
			setStatus(FAILEDLIC);
			break;

		case MISSING:
			setStatus(NOLIC);
			break;
		}
	}

	/**
	 * Returns the hours left in the current grace window, with int division truncating toward
	 * zero. Example: no success yet and 5 hours since startup gives left = 12h − 5h = 7h, so it
	 * returns 7. A last success 170 hours ago gives −2 and marks the license FAILED.
	 */
	private int updateExpire() {

		boolean needFlush = false;

		long now = System.currentTimeMillis();

		//expires by unable to check
		long left = 0;

		//never checked successfully: count from start_time
		if(last_check_success == 0) {
			left = MAX_UNCHECKED_LIC_NOTREACHED_HOURS * 3600 * 1000 - (now - start_time);
			if(left < 0) {
				needFlush = true;
			}
		}

		//After CheckForLicensing
		if(last_check_success > 0) {
			left = MAX_CHECKED_NOTREACHED_HOURS * 3600 * 1000 - (now - last_check_success);
			if(left < 0) {
				needFlush = true;
			}
		}

		// By time of licensing
		if(isExpired()) {
			this.internal.setStatus(InternalLicense.Status.EXPIRED);
			return 0;
		}

		// This only ever downgrades the status; it never restores OK.
		if(needFlush) {
			this.internal.setStatus(InternalLicense.Status.FAILED);
		}

		return (int)(left / (3600*1000));
	}

	private void setStatus(String string) {
		this.last_check_status = string;
	}

	public String getWnamVersion() {
		return this.wnamVersion;
	}

	public boolean isEnabled(String feature) {
		return this.internal.isEnabled(feature);
	}

	public int numEnabled(String feature) { 
		return this.internal.numEnabled(feature);
	}

	public License getLicense() {
		return license;
	}

	public Brand getBrand() {
		return this.brand;
	}

	/**
	 * Truncates to whole days and clamps the result at 0: 2.5 days left gives 2, a past expiry
	 * gives 0, and no known expiry gives -1.
	 */
	public int getLicenseDaysToExpiration() {
		if(this.expiration_time != 0) {
			int days = (int) ( (this.expiration_time - System.currentTimeMillis()) / 86400000 );
			return Math.max(days, 0);
		}
		return -1;
	}

	/**
	 * NOSRV still counts as valid, so the instance keeps running during the unreachable-server
	 * grace period.
	 */
	public boolean isValid() {
		if(this.license == null)
			return false;
		if(this.internal.getStatus() != InternalLicense.Status.OK && this.internal.getStatus() != InternalLicense.Status.NOSRV)
			return false;

		return true;
	}

	/**
	 * Having no license counts as expired; a zero expiration_time means no time limit.
	 */
	public boolean isExpired() {
		if(this.license == null)
			return true;
		if(this.expiration_time != 0 && this.expiration_time < System.currentTimeMillis())
			return true;

		return false;
	}

	/**
	 * The status text comes first, then each overlimit title after an HTML line break, in the
	 * order the flags were raised.
	 */
	public String getStatus() {
		StringBuilder sb = new StringBuilder();
		if(last_check_status!=null) {
			sb.append(this.last_check_status);
		}
		for(OverlimitLicense s : this.overlimits) {
			sb.append("<br/>").append(s.getTitle());
		}

		return sb.toString();
	}

	public long getLastCheck() {
		return last_check;
	}

	/**
	 * Adding a flag that is already present has no effect because the set keeps no duplicates.
	 */
	public void setOverlimit(OverlimitLicense s) {
		this.overlimits.add(s);
	}

	public void removeOverlimit(OverlimitLicense s) {
		this.overlimits.remove(s);
	}
}

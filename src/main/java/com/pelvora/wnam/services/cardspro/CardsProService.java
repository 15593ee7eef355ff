/*
 * Talks to a remote card API over mutual TLS. init loads a client keystore and the server
 * certificate into one KeyStore and builds a RestTemplate on it. searchCards and issueCard then
 * post JSON carrying the configured partner id. A null cardsproTruststore marks the integration as
 * off, whether because no partner is configured or because loading failed, and both remote calls
 * refuse to run. existsCards turns a search into a CardsProStatus, and the URL builders add a
 * per-site partner value taken from site tags.
 */
package com.pelvora.wnam.services.cardspro;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.SiteManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class CardsProService {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    private static final String CARDS_PRO_URL = "https://api.cardspro.ru/rest/card/";

    @Autowired
    private AppParameterManager environment;

    @Autowired
    private ApplicationContext appContext;

    @Autowired
    private SiteManager siteManager;

    private RestTemplate restTemplate;

    /**
     * Sent inside PartnerInfo with every request; an empty value leaves the integration disabled.
     */
    private String cardsproPartner;
    /**
     * Holds both the client private key and the trusted server certificate; null means remote
     * calls are refused.
     */
    private KeyStore cardsproTruststore;
    private String cardsproKeystorePassword;

    private String productCode;

    /**
     * Nothing here throws to the container, so a bad keystore only leaves the service disabled.
     */
    @PostConstruct
    void init() {
        cardsproPartner = environment.getProperty("cardspro_partner");
        productCode = environment.getProperty("cardspro_product_code", "kalimera_loyal");

        if (!StringUtils.isEmpty(cardsproPartner)) {
            try {
                cardsproTruststore = KeyStore.getInstance("PKCS12");

                // Сертификат cardspro
                String cardsproCertPath = environment.getProperty("cardspro_cert_path", "api_cardspro.cer");
                // Хранилище ключей клиента
                String cardsproKeystorePath = environment.getProperty("cardspro_keystore_path");
                cardsproKeystorePassword = environment.getProperty("cardspro_keystore_password");

                InputStream in;
                // A path starting with "/" is read from the file system and anything else from the
                // classpath, e.g. "keys/client.p12" opens "classpath:keys/client.p12"; the
                // certificate path follows the same rule.
                if (cardsproKeystorePath.startsWith("/")) {
                    in = new FileInputStream(cardsproKeystorePath);
                } else {
                    in = appContext.getResource("classpath:" + cardsproKeystorePath).getURL().openStream();
                }
                try (InputStream keystoreIn = in) {
                    cardsproTruststore.load(keystoreIn, cardsproKeystorePassword.toCharArray());
                }

                InputStream certStream;
                if (cardsproCertPath.startsWith("/")) {
                    certStream = new FileInputStream(cardsproCertPath);
                } else {
                    certStream = appContext.getResource("classpath:" + cardsproCertPath).getURL().openStream();
                }

                Certificate cert;
                try (InputStream certIn = certStream) {
                    cert = CertificateFactory.getInstance("X.509").generateCertificate(certIn);
                }
                // Putting the server certificate into the client store lets one KeyStore serve as
                // both trust and key material.
                cardsproTruststore.setCertificateEntry("cardspro", cert);

                // Built last so the SSL context sees the certificate just added; any earlier
                // failure leaves restTemplate null.
                restTemplate = createHttpsRestTemplate();
            } catch (Exception e) {
                // Any failure, from a missing path to a wrong password, resets the store to null,
                // so later remote calls fail with "Key store not found".
                log.error("Failed read keystore", e);
                cardsproTruststore = null;
            }
        }
    }

    private String getProductCode() {
        return productCode;
    }

    // Проверка наличия карты по номеру телефона клиента
    public List<CardInfo> searchCards(Customer cust) throws Exception {
        // Checks run in the order store, customer, phone, so a disabled integration is reported
        // first, even for a null customer.
        if (cardsproTruststore == null) {
            throw new IllegalArgumentException("Key store not found");
        }

        if (cust == null) {
            throw new IllegalArgumentException("Customer is null");
        }

        log.debug("CardsPro partner=" + cardsproPartner + ", MAC=" + cust.getMac() + ", PHONE=" + cust.getPhone());

        if (StringUtils.isEmpty(cust.getPhone())) {
            throw new IllegalArgumentException("Customer phone is null");
        }

        SearchCard searchCard = new SearchCard();

        searchCard.setPartnerInfo(new PartnerInfo(cardsproPartner));
        searchCard.setUserForm(new UserForm(cust.getPhone()));

        CardsSearchResponse response =
                restTemplate.postForObject(CARDS_PRO_URL + "search", searchCard, CardsSearchResponse.class);

        log.debug("CardsPro search response: {}", response);

        // The reply must echo the request id held by PartnerInfo; a mismatch fails the search.
        if (!searchCard.getPartnerInfo().getRequestId().equals(response.getRequestId())) {
            throw new Exception("Invalid request id");
        }

        // Errors are raised only when no cards came back. Cards that arrive with error messages
        // are returned as usual, and a reply with neither returns the list as is, possibly null.
        if (CollectionUtils.isEmpty(response.getUserCard())
                && !CollectionUtils.isEmpty(response.getErrorMessages())) {

            throw new Exception("Errors: " + response.getErrorMessages());
        }

        return response.getUserCard();
    }

    /**
     * Tags are split on commas, semicolons and spaces, and the first token starting with
     * cardspro_partner= wins, e.g. "wifi;cardspro_partner=abc" yields "abc". Returns null when the
     * site, its tag or such a token is missing.
     */
    private String getGuid(String siteId) {
        Site site = siteManager.find(siteId);
        if (site != null && !StringUtils.isEmpty(site.getTag())) {
            String[] tags = site.getTag().split("[,; ]");
            for (String t : tags) {
                if (t.startsWith("cardspro_partner=")) {
                    return t.substring("cardspro_partner=".length());
                }
            }
        }
        return null;
    }

    public CardsProResult existsCards(Customer cust) {
        CardsProResult result = new CardsProResult();

        try {
            List<CardInfo> cardInfos = searchCards(cust);

            // Status only rises: NOTFOUND after a successful search, FOUND_INACTIVE once any card
            // has a balance, FOUND_ACTIVE once any balance has statusCode ACTIVE. Balances with
            // codes X and ACTIVE give FOUND_ACTIVE.
            result.setStatus(CardsProStatus.NOTFOUND);
            // The phone's first character is replaced by %2B, an encoded plus: "+70000000000"
            // becomes "%2B70000000000".
            result.setReference("https://cardspro.ru/client/auth?p=$(guid)&phone=%2B" + cust.getPhone().substring(1));

            if (!CollectionUtils.isEmpty(cardInfos)) {

                List<CardBalance> balances = cardInfos.stream()
                        .filter(card -> !CollectionUtils.isEmpty(card.getBalances()))
                        .flatMap(card -> card.getBalances().stream())
                        .collect(Collectors.toList());

                if (balances.size() > 0) {
                    result.setStatus(CardsProStatus.FOUND_INACTIVE);
                }

                for (CardBalance balance : balances) {
                    if ("ACTIVE".equals(balance.getStatusCode())) {
                        result.setStatus(CardsProStatus.FOUND_ACTIVE);
                    }
                }
            }

        } catch (Exception e) {
            // Only the exception text is logged. The result keeps whatever status was set before
            // the failure, which is none if the search itself threw.
            log.error(e.toString());
        }

        return result;
    }

    public void asyncIssueCard(Customer cust) {
        // Without an executor, supplyAsync runs on the common ForkJoinPool and the caller returns
        // at once. The future is not kept, so failures show only in the log.
        CompletableFuture.supplyAsync(() -> {
            try {
                return issueCard(cust);
            } catch (Exception e) {
                log.error(e.toString());
                throw new RuntimeException(e);
            }
        });
    }

    // Выпуск карты клиенту
    private CardIdentifier issueCard(Customer cust) throws Exception  {
        if (cardsproTruststore == null) {
            throw new IllegalArgumentException("Key store not found");
        }

        if (cust == null) {
            throw new IllegalArgumentException("Customer is null");
        }

        log.debug("CardsPro partner={}, MAC={}, PHONE={}", cardsproPartner, cust.getMac(), cust.getPhone());

        if (StringUtils.isEmpty(cust.getPhone())) {
            throw new IllegalArgumentException("Customer phone is null");
        }

        // Unlike search, the user form here also carries the MAC, and the IssueCard constructor
        // marks the request offline.
        IssueCard issueCard = new IssueCard(new PartnerInfo(cardsproPartner), new UserForm(cust.getPhone(), cust.getMac()), productCode);

        IssueCardResponse response =
                restTemplate.postForObject(CARDS_PRO_URL + "issue", issueCard, IssueCardResponse.class);

        log.debug("CardsPro issue response: {}", response);

        if (!issueCard.getPartnerInfo().getRequestId().equals(response.getRequestId())) {
            throw new Exception("Invalid request id");
        }

        // As in searchCards, errors are raised only without an identifier; with neither an
        // identifier nor errors, null is returned.
        if (response.getCardIdentifier() == null
                && !CollectionUtils.isEmpty(response.getErrorMessages())) {

            throw new Exception("Errors: " + response.getErrorMessages());
        }

        return response.getCardIdentifier();
    }

    // Ссылка на страницу выпуска карты
    public String getActivationUrl(Customer cust, String siteId) throws UnsupportedEncodingException {
        // The phone passes through UserForm.preparePhone and is then URL-encoded. Product code and
        // type are semicolon-separated path parameters, and ?p= follows only when the site tags
        // name a partner.
        String url = "https://cardspro.ru/client/auth/activation;productCode="
                + getProductCode() + ";type=issue;phone=" + URLEncoder.encode(UserForm.preparePhone(cust.getPhone()), "UTF-8");
        String guid = getGuid(siteId);
        if (guid != null) {
            url += "?p=" + guid;
        }
        return url;
    }

    // Ссылка на страницу авторизации
    public String getAuthUrl(Customer cust, String siteId) throws UnsupportedEncodingException {
        // Same phone handling and partner suffix as getActivationUrl, without product or type.
        String url = "https://cardspro.ru/client/auth;phone="
                + URLEncoder.encode(UserForm.preparePhone(cust.getPhone()), "UTF-8");
        String guid = getGuid(siteId);
        if (guid != null) {
            url += "?p=" + guid;
        }
        return url;
    }

    private HttpClientBuilder createClientBuilder() throws Exception {

        // The single store is loaded twice: as trust material with no custom trust strategy, and
        // as key material unlocked with the keystore password.
        SSLContext sslcontext = SSLContexts.custom()
                // load trust store
                .loadTrustMaterial(cardsproTruststore, null)
                // load private certificate
                .loadKeyMaterial(cardsproTruststore, cardsproKeystorePassword.toCharArray())
                .build();


        HttpClientBuilder client = HttpClientBuilder.create();
        client.setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        client.setSSLContext(sslcontext);

        return client;
    }

    private RestTemplate createHttpsRestTemplate() throws Exception {
        RestTemplate template = new RestTemplate();
        HttpClientBuilder client = createClientBuilder();
        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
        // An Apache HttpClient carrying that SSL context replaces the default request factory, so
        // every call through this template presents the client certificate.
        factory.setHttpClient(client.build());
        template.setRequestFactory(factory);
        return template;
    }

}

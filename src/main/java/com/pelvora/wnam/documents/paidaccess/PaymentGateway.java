package com.pelvora.wnam.documents.paidaccess;

import java.io.Serializable;

import org.springframework.core.env.PropertyResolver;

/**
 * Payment gateway account: the Yandex.Kassa form address, shop and showcase ids and the password
 * that signs its notices, and the Payme merchant id. Made from the application parameters.
 */
public class PaymentGateway implements Serializable {
    private static final long serialVersionUID = 2330931957212447170L;

    private String url; // адрес формы оплаты Яндекс.Кассы
    private String shopId; // идентификатор магазина
    private String scId; // идентификатор витрины
    private String password; // пароль магазина для подписи уведомлений
    private String paymeId; // идентификатор кассы Payme

    public PaymentGateway() {
    }

    public PaymentGateway(PropertyResolver env) {
        this.url = env.getProperty("yandex_kassa_url", "");
        this.shopId = env.getProperty("yandex_kassa_shop_id", "");
        this.scId = env.getProperty("yandex_kassa_scid", "");
        this.password = env.getProperty("yandex_kassa_password", "");
        this.paymeId = env.getProperty("payme_merchant_id", "");
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getScId() {
        return scId;
    }

    public void setScId(String scId) {
        this.scId = scId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPaymeId() {
        return paymeId;
    }

    public void setPaymeId(String paymeId) {
        this.paymeId = paymeId;
    }
}

/*
 * Persisted paid-access tariff. It holds the per-client daily limits, the pay and info forms, the
 * action taken when free reloads run out, the payment gateway and its vendor, validity times,
 * advertising and cookie flags, and a list of tariff elements. Apart from getElements, the class's
 * own methods only get and set fields. No method here checks the validity dates, the limits or the
 * vendor choice against each other.
 */
package com.pelvora.wnam.documents.paidaccess;

import com.pelvora.wnam.documents.BaseDocument;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class Tariff extends BaseDocument{
	
	/**
	 * Each constant carries a Russian display title read through getTitle. toString is not
	 * overridden, so it still yields URL or FORM.
	 */
	public enum OverlimitAction {
        URL("Заданная ссылка"), FORM("Страница-заглушка");

		private String title;

        OverlimitAction(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

	}

	public enum PaymentGatewayVendor{
		// выбор поставщика шлюза платежей
		YANDEX_KASSA,
		UNITELLER,
		PAYME
	}

	private static final long serialVersionUID = 3451162853547735522L;

	private String name; // имя тариффа

    private int maxFreePerDay; // кол-во бесплатных перезагрузок в день на 1 мак клиента

    private int maxPaymentsAttemptPerDay; // кол-во неудачных оплат в день

    private String payForm; // форма оплаты

    private String infoForm; // информационная форма

    private int freeSessionTimeout; // время бесплатной сессии в минутах


    private OverlimitAction overlimitAction; // действие при превышении кол-ва бесплатных перезагрузок
    
    private String overlimitUrl; // ссылка заданная при превышении кол-ва бесплатных перезагрузок
    
    private String overlimitForm; // вил страниц-заглушки при превышении кол-ва бесплатных перезагрузок
    
    private PaymentGateway paymentGateway; //шлюз оплаты
    
    /**
     * Starts as the first vendor constant, so a new tariff has a vendor even if none is set; a
     * setter call with null clears it.
     */
    private PaymentGatewayVendor paymentGatewayVendor = PaymentGatewayVendor.YANDEX_KASSA;
    
    /**
     * Stored as given; nothing in this class compares validFrom with validUntil.
     */
    private long validFrom;
    
    private long validUntil;
    
    private boolean disabled;

    private boolean vipShowAdv;
    private boolean freeShowAdv;

    private boolean setCookie; // признак, показывающий, нужно ли добавлять на страницу payForm javascript функцию для добавления
    // cookie в зависимости от минут в каждом элементе тарифа
    private String setCookieDomain; // домен для записи в cookie


    /**
     * Starts as an empty mutable list. getTariffElements returns this same list, so a caller that
     * adds to it changes the tariff. setTariffElements may replace it with null.
     */
    private List<TariffElement> tariffElements = new ArrayList<TariffElement>();
    
    private boolean production;

    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMaxFreePerDay() {
		return maxFreePerDay;
	}

	public void setMaxFreePerDay(int maxFreePerDay) {
		this.maxFreePerDay = maxFreePerDay;
	}

	public int getMaxPaymentsAttemptPerDay() {
		return maxPaymentsAttemptPerDay;
	}

	public void setMaxPaymentsAttemptPerDay(int maxPaymentsAttemptPerDay) {
		this.maxPaymentsAttemptPerDay = maxPaymentsAttemptPerDay;
	}

	public String getPayForm() {
		return payForm;
	}

	public void setPayForm(String payForm) {
		this.payForm = payForm;
	}

	public int getFreeSessionTimeout() {
		return freeSessionTimeout;
	}

	public void setFreeSessionTimeout(int freeSessionTimeout) {
		this.freeSessionTimeout = freeSessionTimeout;
	}

	public OverlimitAction getOverlimitAction() {
        return overlimitAction;
    }

	public void setOverlimitAction(OverlimitAction overlimitAction) {
        this.overlimitAction = overlimitAction;
    }

	public String getOverlimitUrl() {
        return overlimitUrl;
    }

	public void setOverlimitUrl(String overlimitUrl) {
        this.overlimitUrl = overlimitUrl;
    }

	public String getOverlimitForm() {
        return overlimitForm;
    }

	public void setOverlimitForm(String overlimitForm) {
        this.overlimitForm = overlimitForm;
    }

	public PaymentGateway getPaymentGateway() {
		return paymentGateway;
	}

	public void setPaymentGateway(PaymentGateway paymentGateway) {
		this.paymentGateway = paymentGateway;
	}

	public long getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(long validFrom) {
		this.validFrom = validFrom;
	}

	public long getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(long validUntil) {
		this.validUntil = validUntil;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isVipShowAdv() {
		return vipShowAdv;
	}

	public void setVipShowAdv(boolean vipShowAdv) {
		this.vipShowAdv = vipShowAdv;
	}

	public List<TariffElement> getTariffElements() {
		return tariffElements;
	}

	public void setTariffElements(List<TariffElement> tariffElements) {
		this.tariffElements = tariffElements;
	}
	
	/**
	 * Counts the tariff elements, returning 0 instead of throwing when the list has been set to
	 * null.
	 */
	public int getElements(){
		return this.tariffElements!=null?this.tariffElements.size():0; 
	}

	public PaymentGatewayVendor getPaymentGatewayVendor() {
		return paymentGatewayVendor;
	}

	public void setPaymentGatewayVendor(PaymentGatewayVendor paymentGatewayVendor) {
		this.paymentGatewayVendor = paymentGatewayVendor;
	}

    public boolean isProduction() {
        return production;
    }

    public void setProduction(boolean production) {
        this.production = production;
    }

    public boolean isSetCookie() {
        return setCookie;
    }

    public void setSetCookie(boolean setCookie) {
        this.setCookie = setCookie;
    }

    public String getSetCookieDomain() {
        return setCookieDomain;
    }

    public void setSetCookieDomain(String setCookieDomain) {
        this.setCookieDomain = setCookieDomain;
    }

    public boolean isFreeShowAdv() {
        return freeShowAdv;
    }

    public void setFreeShowAdv(boolean freeShowAdv) {
        this.freeShowAdv = freeShowAdv;
    }

    public String getInfoForm() {
        return infoForm;
    }

    public void setInfoForm(String infoForm) {
        this.infoForm = infoForm;
    }
}

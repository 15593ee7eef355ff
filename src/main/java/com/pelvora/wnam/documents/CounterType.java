/*
 * Counter kinds, each with a Russian label and a FREQ tag. The six connection and traffic counters
 * are tagged ONEMIN, and the other seventeen are tagged FIVEMIN. Adding a constant requires
 * supplying both values.
 */
package com.pelvora.wnam.documents;

public enum CounterType {
	PROBE("Пакеты 802.11 probe", FREQ.FIVEMIN), 
	REDIRECT("Редирект на портал", FREQ.FIVEMIN), 
	GETPAGE("Запрос страницы или файла", FREQ.FIVEMIN),
	AUTH_REQ("Запрос авторизации", FREQ.FIVEMIN), 
	AUTH_CONFIRM("Подтверждение авторизации", FREQ.FIVEMIN),
	SESSION_REQ("Запрос сессии", FREQ.FIVEMIN), 
	SESSION_START("Запуск сессии", FREQ.FIVEMIN), 
	SESSION_REDIRECT("Редирект с портала",FREQ.FIVEMIN), 
	RADIUS_AUTH("Сообщение RADIUS AUTH", FREQ.FIVEMIN),
	RADIUS_ACCT("Сообщение RADIUS ACCT", FREQ.FIVEMIN),
	RADIUS_COA("Сообщение RADIUS CoA", FREQ.FIVEMIN),
	API("Запрос API", FREQ.FIVEMIN),
	NETFLOW("Сообщение NETFLOW", FREQ.FIVEMIN),
	DHCP("Сообщение о DHCP-привязке", FREQ.FIVEMIN),
    NBN("Внешнее уведомление о событии", FREQ.FIVEMIN),
	INTERNET_CONNECTED("Подключено к Интернет", FREQ.ONEMIN), 
	WLAN_CONNECTED("Подключено к WiFi", FREQ.ONEMIN),
	WLAN_CONNECTED_24("Подключено к WiFi в 2.4 ГГц", FREQ.ONEMIN),
	WLAN_CONNECTED_5("Подключено к WiFi в 5 ГГц", FREQ.ONEMIN),
	TRAFFIC_IN("Входящий трафик", FREQ.ONEMIN), 
	TRAFFIC_OUT("Исходящий трафик", FREQ.ONEMIN),
    WNAM_EM_REQ("Запросов к WNAM EM", FREQ.FIVEMIN),
    WNAM_EM_RESPOK("Успешных ответов от WNAM EM", FREQ.FIVEMIN);
	
	/**
	 * The two tags a counter's freq can take, read through getFreq.
	 */
	public static enum FREQ {
		FIVEMIN, ONEMIN
	}

	private final String label;
	private final FREQ freq;

	CounterType(String label, FREQ freq) {
		this.label = label;
		this.freq = freq;
	}

	public String getLabel() {
		return label;
	}

	public FREQ getFreq() {
		return freq;
	}
}

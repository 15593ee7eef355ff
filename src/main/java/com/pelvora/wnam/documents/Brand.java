/*
 * Brand identifiers, each with a display label; NONE has an empty label.
 */
package com.pelvora.wnam.documents;

public enum Brand {
	NONE(""),
	DOMRU("Дом.ру"), 
	WIFINOW("WifiNOW"),
	TTK("ТрансТелеКом"),
	FIFA("FIFA-2018"),
	MRFSOUTH("RTK MRF South"),
	MSKDIT("Отчётность ВУЗов Москвы, ДИТ"),
    KRSK2019("Универсиада Красноярск 2019"),
    WIFIUNITED("Wi-Fi United");
	
	private final String label;
	Brand(String label) {
		this.label = label;
	}
	public String getLabel() {
		return label;
	}
}

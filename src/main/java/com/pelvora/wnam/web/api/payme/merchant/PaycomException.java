package com.pelvora.wnam.web.api.payme.merchant;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An error of the Payme merchant API: its code and its message in each language, returned to
 * Payme as the JSON-RPC error.
 */
public class PaycomException extends Exception {

    private static final long serialVersionUID = -3914576329021658772L;

    private final int code;
    private final Map<String, String> localMessages = new LinkedHashMap<>();
    private Object data;

    public PaycomException(int code) {
        super("Paycom error " + code);
        this.code = code;
    }

    public PaycomException addMessage(String lang, String message) {
        localMessages.put(lang, message);
        return this;
    }

    public int getCode() {
        return code;
    }

    public Map<String, String> getLocalMessages() {
        return localMessages;
    }

    public Object getData() {
        return data;
    }

    public PaycomException setData(Object data) {
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        return "PaycomException{code=" + code + ", messages=" + localMessages + ", data=" + data + '}';
    }
}

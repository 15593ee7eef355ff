package com.pelvora.wnam;

import com.pelvora.wnam.documents.BaseDocument;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * SMPP route reached through a Kannel sendsms gateway. SMPPProviderManager picks, among enabled
 * providers with a positive priority, the highest priority one whose route regex matches the
 * phone.
 */
@Document
public class SMPPProvider extends BaseDocument {

    private static final long serialVersionUID = -1942467711862513379L;

    private String name; // название провайдера
    private String url; // адрес шлюза Kannel
    private String username; // логин на шлюзе
    private String password; // пароль на шлюзе
    private String route = ".*"; // регулярное выражение для номера телефона
    private int priority; // приоритет, 0 - не используется
    private boolean enabled; // включен
    private boolean use_resend; // использовать для повторной отправки

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isUse_resend() {
        return use_resend;
    }

    public void setUse_resend(boolean use_resend) {
        this.use_resend = use_resend;
    }
}

/*
 * Holds a login, password, change date and activation flag for authenticating against an external
 * server, stored as a MongoDB document in its own collection. The login is the document id, so
 * saving a record with an existing login replaces the stored one. Jackson maps changeDate and
 * active to snake_case JSON names and writes the date with millisecond precision.
 */
package com.pelvora.wnam.documents.roscongress;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvora.wnam.documents.BaseDocument;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Данные для аутентификации на внешнем сервере.
 *
 */
@Document(collection = "roscongress_auth")
public class RoscongressAuth extends BaseDocument {
	private static final long serialVersionUID = -8549249414827090474L;

	/** Логин сайта. Используем как id. */
	@Id
	private String login;
	/** Пароль сайта. */
	private String pass;
	/** Дата изменения. */
	@JsonProperty("change_date")
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss.SSS")
	private Date changeDate;
	/** Число: 0-деактивирован; 1 - активирован. */
	@JsonProperty("is_active")
	private int active;

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public Date getChangeDate() {
		return changeDate;
	}

	public void setChangeDate(Date changeDate) {
		this.changeDate = changeDate;
	}

	/**
	 * Returns the raw int flag; 0 means deactivated and 1 activated, and the setter accepts any
	 * other value unchanged.
	 */
	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}
}

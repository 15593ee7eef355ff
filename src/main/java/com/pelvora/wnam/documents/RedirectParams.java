/*
 * Describes how a client's redirect is handled: a Method plus the settings each method uses (URL,
 * form, quiz, tariff, ad count, countdown, social network). The getters for quizId and tariffId
 * return null unless the current method matches, so switching the method hides a stale value
 * without clearing it. clone makes a shallow copy. That copy shares nothing mutable, because every
 * field is a String, boolean, Integer or enum.
 */
package com.pelvora.wnam.documents;

import java.io.Serializable;

public class RedirectParams implements Serializable, Cloneable
{
	private static final long serialVersionUID = -4898881961098760873L;

	public enum Method {
		ORIGINAL("Отправлять по запрошенной ссылке"),
		URL("Перенаправлять на ссылку"),
		ADV("Рекламные кампании"),
		EXTADV("Внешняя рекламная система"),
		FORM("Перенаправлять на форму"),
		QUIZ("Опрос"),
		PAY("Платный доступ");
		
        private String title;

		Method(String title) {
			this.title = title;
		}

        public String getTitle() {
            return title;
        }
	}

	/**
	 * Defaults to ORIGINAL, whose title means "send to the requested link".
	 */
	private Method     method = Method.ORIGINAL;
	private String     redirectURL;
	private String     formName = "";
	private boolean    methodFormAdv = false;
	private String     quizId;
	private boolean    methodQuizAdv = false;
	private String     tariffId;
	/**
	 * Boxed, so it can be set to null; it starts at 1.
	 */
	private Integer    numAdvShow = 1;
	private String     countdownName = "";
	private boolean    methodSocnet = false;
	private String     socnetName = "";
	
	public RedirectParams() {};

	public Method getMethod() {
		return method;
	}
	public void setMethod(Method method) {
		this.method = method;
	}

	public String getRedirectURL() {
		return redirectURL;
	}
	public void setRedirectURL(String redirectURL) {
		this.redirectURL = redirectURL;
	}

	public String getFormName() {
		return formName;
	}
	public void setFormName(String formName) {
		this.formName = formName;
	}

	public String getQuizId() {
		// Example: with quizId "q1" and method PAY this returns null. Setting the method back to
		// QUIZ returns "q1" again, because the field itself was never cleared.
		return method == Method.QUIZ ? quizId : null;
	}
	public void setQuizId(String quizId) {
		this.quizId = quizId;
	}

	public String getTariffId() {
		// Same gating as getQuizId: the stored tariffId is kept but is visible only while the
		// method is PAY.
		return method == Method.PAY ? tariffId : null;
	}
	public void setTariffId(String tariffId) {
		this.tariffId = tariffId;
	}

	public boolean isMethodFormAdv() {
		return methodFormAdv;
	}
	public void setMethodFormAdv(boolean methodFormAdv) {
		this.methodFormAdv = methodFormAdv;
	}

	public boolean isMethodQuizAdv() {
		return methodQuizAdv;
	}
	public void setMethodQuizAdv(boolean methodQuizAdv) {
		this.methodQuizAdv = methodQuizAdv;
	}

	public Integer getNumAdvShow() {
		return numAdvShow;
	}
	public void setNumAdvShow(Integer numAdvShow) {
		this.numAdvShow = numAdvShow;
	}

	public String getCountdownName() {
		return countdownName;
	}
	public void setCountdownName(String countdownName) {
		this.countdownName = countdownName;
	}

	public boolean isMethodSocnet() {
		return methodSocnet;
	}
	public void setMethodSocnet(boolean methodSocnet) {
		this.methodSocnet = methodSocnet;
	}

	public String getSocnetName() {
		return socnetName;
	}
	public void setSocnetName(String socnetName) {
		this.socnetName = socnetName;
	}

	@Override
	public RedirectParams clone() {
		// super.clone copies each field one by one. The class implements Cloneable, so the catch
		// branch is not reached in practice and null is not returned.
		try {
			return (RedirectParams)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	
}

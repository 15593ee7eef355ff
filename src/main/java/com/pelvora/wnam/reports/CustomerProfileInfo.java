/*
 * Mutable bean for one customer's social profile row, filled through setters. Its only behaviour
 * is compareTo, which orders rows by name without regard to case.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.documents.Sex;
import com.pelvora.wnam.documents.SocnetType;

/**
 * Social network profile of an authorized customer. Sorts by name.
 */
public class CustomerProfileInfo implements Comparable<CustomerProfileInfo> {

	private String customerId;
	private String phone;
	private String name;
	private String url;
	private SocnetType socnetType;
	/**
	 * Age and friends read 0 when never set.
	 */
	private int age;
	private Sex sex;
	private int friends;
	/**
	 * The underscore name gives the bean property "num_logins" through getNum_logins and
	 * setNum_logins.
	 */
	private int num_logins;

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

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

	public SocnetType getSocnetType() {
		return socnetType;
	}

	public void setSocnetType(SocnetType socnetType) {
		this.socnetType = socnetType;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public Sex getSex() {
		return sex;
	}

	public void setSex(Sex sex) {
		this.sex = sex;
	}

	public int getFriends() {
		return friends;
	}

	public void setFriends(int friends) {
		this.friends = friends;
	}

	public int getNum_logins() {
		return num_logins;
	}

	public void setNum_logins(int num_logins) {
		this.num_logins = num_logins;
	}

	@Override
	public int compareTo(CustomerProfileInfo o) {
		// String.valueOf turns a null name into the text "null", so such a row sorts among names
		// beginning with "n". Names differing only in case compare as 0, so a sorted set keeps
		// just one of them. A null argument throws NullPointerException.
		return String.valueOf(name).compareToIgnoreCase(String.valueOf(o.name));
	}
}

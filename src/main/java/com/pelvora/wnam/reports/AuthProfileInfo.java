/*
 * Holds a count for one combination of sex, age target and location. Instances sort by age, then
 * sex, then location.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.documents.AgeTarget;
import com.pelvora.wnam.documents.Sex;

public class AuthProfileInfo implements Comparable<AuthProfileInfo>{

	private Sex sex;
	private AgeTarget age;
	private String location;
	private int count;
	
	public Sex getSex() {
		return sex;
	}
	public void setSex(Sex sex) {
		this.sex = sex;
	}
	public AgeTarget getAge() {
		return age;
	}
	public void setAge(AgeTarget age) {
		this.age = age;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	@Override
	public int compareTo(AuthProfileInfo o) {
		// Age and sex compare by enum declaration order, and location ties are broken by string
		// order. All three fields must be set before comparing.
		int i = this.age.ordinal()-o.getAge().ordinal();
		if(i==0){
			i = this.sex.ordinal()-o.getSex().ordinal();
			if(i==0){
				i = this.location.compareTo(o.getLocation());
			}			
		}
		return i;
	}
}

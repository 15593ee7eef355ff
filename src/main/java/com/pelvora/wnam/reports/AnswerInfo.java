/*
 * Counts how often one answer text occurred. The count starts at zero and changes only through
 * incCount.
 */
package com.pelvora.wnam.reports;

public class AnswerInfo {

	private String answer;
	private int count;
	
	public AnswerInfo(String answer){
		this.answer = answer;
	}

	public String getAnswer() {
		return answer;
	}

	public int getCount() {
		return count;
	}
	
	public void incCount() {
		++count;
	}
	
	
}

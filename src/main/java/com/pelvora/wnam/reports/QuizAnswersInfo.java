/*
 * Summarises a quiz: how many times it was shown, how many times it was passed, and the
 * per-question answer tallies. The tallies are held in a mutable list that the caller fills.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class QuizAnswersInfo {
	private int shown;
	private int passed;
	private List<QuestionInfo> questions = new ArrayList<QuestionInfo>();
	public int getShown() {
		return shown;
	}
	public void setShown(int shown) {
		this.shown = shown;
	}
	public int getPassed() {
		return passed;
	}
	public void setPassed(int passed) {
		this.passed = passed;
	}
	public double getPercent() {
		// Guards the division; otherwise, e.g., 2 passed out of 3 shown gives 66.666…, which is
		// passed to Utils.round with 1.
		if (shown == 0) return 0;
		return Utils.round((passed*100.0/shown),1);
	}
	public List<QuestionInfo> getQuestions() {
		return questions;
	}
}

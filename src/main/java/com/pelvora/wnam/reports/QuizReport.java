package com.pelvora.wnam.reports;

/**
 * Report of the answers given to one quiz.
 */
public class QuizReport extends TrafficReport {

	private String quizId;

	public String getQuizId() {
		return quizId;
	}

	public void setQuizId(String quizId) {
		this.quizId = quizId;
	}
}

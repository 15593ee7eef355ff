/*
 * Tallies quiz answers for one question. Each call to addAnswers feeds one respondent's answers
 * into a list of AnswerInfo counters kept in first-seen order. Text questions collapse into a
 * single placeholder entry, while other types get one counter per distinct answer string.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.documents.quiz.QuestionType;

import java.util.ArrayList;
import java.util.List;

public class QuestionInfo {
	private String question;
	private QuestionType type;
	private List<AnswerInfo> answers = new ArrayList<AnswerInfo>();
	
	public QuestionInfo(String question, QuestionType type) {
		this.question = question;
		this.type = type;
	};

	public String getQuestion() {
		return question;
	}


	public List<AnswerInfo> getAnswers() {
		return answers;
	}

	public QuestionType getType() {
		return type;
	}

	public void addAnswers(List<String> answerList) {
		// Free-text answers are not listed: answerList is ignored, and only the number of calls is
		// counted in entry 0.
		if (getType() == QuestionType.TEXT) {
			if (answers.isEmpty()) {
				answers.add(new AnswerInfo("<i>{текстовые варианты ответа}</i>"));
			}
			answers.get(0).incCount();
		} else for (String as: answerList) {
			// Looks up by exact string equality in a linear scan. A duplicate string within one
			// answerList increments the same counter each time, so ["A","A"] adds 2.
			AnswerInfo a = getAnswerInfo(as);
			if (a==null) {
				a = new AnswerInfo(as);
				answers.add(a);
			}
			a.incCount();
		}
	}
	
	private AnswerInfo getAnswerInfo(String a) {
		for (AnswerInfo answer: answers) {
			if (answer.getAnswer().equals(a)) return answer;
		}
		return null;
	}
}

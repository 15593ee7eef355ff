package com.pelvora.wnam.documents.quiz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Один вопрос теста: текст вопроса, тип ответа и варианты ответа.
 */
public class QuestionBlock implements Serializable {
    private static final long serialVersionUID = -7377216902170432795L;

    /** Текст вопроса. */
    private String question;
    /** Тип ответа. */
    private QuestionType type;
    /** Варианты ответа (для TEXT не используются). */
    private List<String> answers = new ArrayList<>();

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public QuestionType getType() {
        return type;
    }

    public void setType(QuestionType type) {
        this.type = type;
    }

    public List<String> getAnswers() {
        return answers;
    }

    public void setAnswers(List<String> answers) {
        this.answers = answers;
    }
}

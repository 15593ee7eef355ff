package com.pelvora.wnam.documents.quiz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Ответ клиента на один вопрос теста: текст вопроса и выбранные или введённые ответы.
 */
public class Answer implements Serializable {
    private static final long serialVersionUID = 3385521796310274581L;

    /** Текст вопроса. */
    private String question;
    /** Ответы клиента. */
    private List<String> answers = new ArrayList<>();

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public List<String> getAnswers() {
        return answers;
    }

    public void setAnswers(List<String> answers) {
        this.answers = answers;
    }
}

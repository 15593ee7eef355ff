/*
 * A stored document of one customer's answers to a quiz, linked to the quiz, the customer's MAC
 * and the site by plain string values and stamped with a time. Each Answer in the list carries its
 * own question text alongside the customer's answers to it.
 */
package com.pelvora.wnam.documents.quiz;

import com.pelvora.wnam.documents.BaseDocument;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Ответы одного клиента на тест, отправленные с формы портала.
 */
@Document
public class QuizAnswers extends BaseDocument {
    private static final long serialVersionUID = -1320470167745032183L;

    /** Код теста. */
    private String quizId;
    /** mac клиента. */
    private String customerMac;
    /** Код сайта. */
    private String siteId;
    /** Время ответа. */
    private long time;
    /** Ответы на вопросы. */
    private List<Answer> answerList = new ArrayList<>();

    public String getQuizId() {
        return quizId;
    }

    public void setQuizId(String quizId) {
        this.quizId = quizId;
    }

    public String getCustomerMac() {
        return customerMac;
    }

    public void setCustomerMac(String customerMac) {
        this.customerMac = customerMac;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Returns the live list, so adding to it changes this document; a fresh document starts with
     * an empty list, not null.
     */
    public List<Answer> getAnswerList() {
        return answerList;
    }

    public void setAnswerList(List<Answer> answerList) {
        this.answerList = answerList;
    }
}

/*
 * Checks the quiz screens as admin through MockMvc and real HTTP. A quiz is saved as JSON, shown
 * on its edit page and answered through the form endpoint. It is then reported as a model object,
 * as CSV and as HTML. quizJson builds the request body and uses the default QUIZ and QUIZ_FINISH
 * containers as the quiz's forms. A second test checks the refusals for a missing name, an empty
 * question list and an unknown quiz id.
 */
package com.pelvora.wnam.screens;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.documents.PageContainerType;
import com.pelvora.wnam.documents.quiz.Quiz;
import com.pelvora.wnam.manager.PageContainerManager;
import com.pelvora.wnam.manager.QuizManager;
import com.pelvora.wnam.reports.QuizAnswersInfo;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** A quiz edited through its page, answered, then reported on screen and in CSV. */
class QuizScreensTest extends WnamContextTest {

    @Autowired
    private QuizManager quizzes;
    @Autowired
    private PageContainerManager containers;

    /**
     * Built by concatenation without escaping, so name must hold no quote and questions must
     * already be a JSON array, placed as is under questionBlocks.
     */
    private String quizJson(String name, String questions) {
        return "{\"name\":\"" + name + "\",\"formName\":\"" + containers.findDefault(PageContainerType.QUIZ).getId()
                + "\",\"completeFormName\":\"" + containers.findDefault(PageContainerType.QUIZ_FINISH).getId()
                + "\",\"completeAction\":\"ORIGINAL\",\"questionBlocks\":" + questions + "}";
    }

    /**
     * One SINGLE question and one TEXT question are saved, answered once, reported and then
     * deleted.
     */
    @Test
    void quizIsEditedAnsweredAndReported() throws Exception {
        MockHttpSession s = login("admin", "admin");
        mvc.perform(post("/wnam/quiz/update").session(s).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                .content(quizJson("screen-quiz", "[{\"question\":\"Цвет?\",\"type\":\"SINGLE\",\"answers\":[\"Красный\",\"Синий\"]},"
                        + "{\"question\":\"Отзыв?\",\"type\":\"TEXT\",\"answers\":[]}]")))
                .andExpect(status().isOk());
        // Found by name, since the update call gives the test no id.
        Quiz quiz = quizzes.findAll().stream().filter(q -> "screen-quiz".equals(q.getName())).findFirst().get();
        String edit = page(httpLogin("admin", "admin"), "/wnam/edit_quiz?id=" + quiz.getId()).getBody();
        // The edit page carries the quiz as an escaped JSON string, so the test looks for
        // "answers" with backslash-escaped quotes.
        assertTrue(edit.contains("screen-quiz") && edit.contains("\\\"answers\\\""), edit);

        // answerList[i].question and answerList[i].answers bind to indexed list entries: a chosen
        // option for the SINGLE question, free text for the TEXT one.
        mvc.perform(post("/wnam/answer_quiz").session(s).header("Accept", "application/x-www-form-urlencoded;charset=UTF-8")
                .param("quizId", quiz.getId()).param("customerMac", "AA:BB:CC:66:66:01").param("siteId", "screen-site")
                .param("answerList[0].question", "Цвет?").param("answerList[0].answers", "Синий")
                .param("answerList[1].question", "Отзыв?").param("answerList[1].answers", "Хорошо")).andExpect(status().isOk());

        // The report is read from the model attribute data rather than from the rendered page.
        QuizAnswersInfo info = (QuizAnswersInfo) mvc.perform(post("/wnam/rep_quiz").session(s)
                .param("quizId", quiz.getId()).param("period", "24").param("site", "0"))
                .andExpect(model().attributeExists("data")).andReturn().getModelAndView().getModel().get("data");
        // One answered quiz gives one pass.
        assertEquals(1, info.getPassed());
        // Of the first question's options, the one counted once must be Синий, the option chosen
        // above.
        assertEquals("Синий", info.getQuestions().get(0).getAnswers().stream().filter(a -> a.getCount() == 1).findFirst().get().getAnswer());
        String csv = mvc.perform(get("/wnam/rep_quiz/csv").session(s).param("quizId", quiz.getId()).param("period", "24").param("site", "0"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // CSV fields are split by ';', and the question is followed by the chosen option.
        assertTrue(csv.contains(";Цвет?;Синий"), csv);
        // the page shows the text question's label as the report gives it
        HttpHeaders form = new HttpHeaders();
        form.add(HttpHeaders.COOKIE, httpLogin("admin", "admin"));
        form.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        String rep = http.postForObject("/wnam/rep_quiz", new HttpEntity<>("quizId=" + quiz.getId() + "&period=24&site=0", form), String.class);
        // The TEXT answers are counted under a single label in the page, with one answer giving a
        // count of 1.
        assertTrue(rep.contains("<td><i>{текстовые варианты ответа}</i></td><td>1</td>"), rep);

        mvc.perform(post("/wnam/quiz/delete").session(s).param("id", quiz.getId())).andExpect(status().isOk());
        assertNull(quizzes.find(quiz.getId()));
    }

    @Test
    void quizWithoutNameOrQuestionsIsRefused() throws Exception {
        // An empty name is refused first, before the single question is looked at.
        MockHttpSession s = login("admin", "admin");
        mvc.perform(post("/wnam/quiz/update").session(s).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                .content(quizJson("", "[{\"question\":\"q\"}]"))).andExpect(content().string("Не указано имя опроса"));
        mvc.perform(post("/wnam/quiz/update").session(s).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
                .content(quizJson("screen-empty", "[]"))).andExpect(content().string("Не задано ни одного вопроса"));
        // A quizId that matches no quiz is refused with a message.
        mvc.perform(post("/wnam/answer_quiz").session(s).header("Accept", "application/x-www-form-urlencoded;charset=UTF-8").param("quizId", "no-such"))
                .andExpect(content().string("Опрос не найден"));
    }
}

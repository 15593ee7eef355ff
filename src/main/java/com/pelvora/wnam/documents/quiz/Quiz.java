package com.pelvora.wnam.documents.quiz;

import com.pelvora.wnam.documents.BaseDocument;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Тест с анкетой. Описывает настройки теста, список вопросов теста и действие после прохождения теста.
 *
 */
@Document
public class Quiz extends BaseDocument {
	private static final long serialVersionUID = 1676367694114788668L;

	/**
	 * Действие после заполнения теста клиентом.
	 */
	public enum Action {
		/**
		 * Переход на оригинальную ссылку, по которой пришел клиент.
		 */
		ORIGINAL("Оригинальная ссылка"),
		/** Переадресация на заданную ссылку. */
		URL("Заданная ссылка"),
		/** Переход на страницу перенаправления. */
		COMPLETE_FORM("Страница перенаправления"),
		/** Переадресация на рекламную кампанию. */
		ADV("Рекламная кампания");

		private String title;

		/**
		 * The title is only a display label. Enum names are what persistence and comparisons go
		 * by, so renaming a constant affects stored documents.
		 */
		Action(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}
	}

	/** Название теста. */
	private String name;
	/** Название анкеты, показанное на форме. */
	private String formName;
	/** Название страницы перенаправления. */
	private String completeFormName;
	/** Вопросы теста. */
	private List<QuestionBlock> questionBlocks = new ArrayList<>();
	/** Действие после заполнения теста клиентом. */
	private Action completeAction;
	/** Минимальное количество дней между двумя тестами. */
	private int daysToRepeat;
	/** Заданная ссылка (для действия URL). */
	private String url;
	/**
	 * Действие при повторном показе теста, если между двумя тестами прошло меньше {@link #daysToRepeat} дней.
	 */
	private Action repeatAction;
	/** Владелец. */
	private String owner;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public String getCompleteFormName() {
		return completeFormName;
	}

	public void setCompleteFormName(String completeFormName) {
		this.completeFormName = completeFormName;
	}

	public List<QuestionBlock> getQuestionBlocks() {
		return questionBlocks;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show up in the
	 * quiz.
	 */
	public void setQuestionBlocks(List<QuestionBlock> questionBlocks) {
		this.questionBlocks = questionBlocks;
	}

	/**
	 * Throws NullPointerException if setQuestionBlocks was given null, since the list is read
	 * without a check.
	 */
	public int getSize() {
		return questionBlocks.size();
	}

	/**
	 * Linear scan on exact question text. Returns the first match, so if texts repeat the later
	 * blocks are never returned. Returns null when nothing matches.
	 */
	public QuestionBlock getQuestionBlock(String question) {
		for (QuestionBlock q : questionBlocks) {
			if (q.getQuestion().equals(question)) {
				return q;
			}
		}
		return null;
	}

	public Action getCompleteAction() {
		return completeAction;
	}

	public void setCompleteAction(Action completeAction) {
		this.completeAction = completeAction;
	}

	public int getDaysToRepeat() {
		return daysToRepeat;
	}

	public void setDaysToRepeat(int daysToRepeat) {
		this.daysToRepeat = daysToRepeat;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Action getRepeatAction() {
		return repeatAction;
	}

	public void setRepeatAction(Action repeatAction) {
		this.repeatAction = repeatAction;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}

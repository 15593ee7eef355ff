package com.pelvora.wnam.documents.quiz;

/**
 * Типы вопросов теста.
 *
 */
public enum QuestionType {
	/** Один вариант ответа. */
	SINGLE,
	/** Несколько вариантов ответа. */
	MULTIPLE,
	/** Ответ как текст. */
	TEXT,
	/** Рейтинг в виде звезд. */
	RATING
}

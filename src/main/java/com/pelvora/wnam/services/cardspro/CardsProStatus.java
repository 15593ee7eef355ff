package com.pelvora.wnam.services.cardspro;

/**
 * existsCards reports one value per customer, and FOUND_ACTIVE outranks FOUND_INACTIVE.
 */
public enum CardsProStatus {
    ERROR,          // Ошибка
    NOTFOUND,       // Карта НЕ найдена
    FOUND_ACTIVE,   // Найдена как минимум одна активная карта
    FOUND_INACTIVE  // Найдена как минимум одна карта, но все карты неактивные
}

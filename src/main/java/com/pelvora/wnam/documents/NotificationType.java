/*
 * Defines the fixed set of notification kinds, each pairing a display label with an integer order.
 * The first seven constants are internal portal and session events with small orders. The rest
 * carry numeric report codes that also serve as their order. Callers read getLabel for display and
 * getOrder as a numeric key. The shortvalues array offers a fixed subset of the internal events.
 */
package com.pelvora.wnam.documents;

public enum NotificationType {
    
//  Внутренние события
    
    ASSOC("Ассоциация с беспроводной сетью", 1),
    REDIRECT("Редирект на портал", 2),
    AUTH_REQ("Запрос авторизации", 3),
    AUTH_CONFIRM("Подтверждение авторизации", 4), 
    /**
     * SESSION_REDIRECT is declared before SESSION_START but has order 7, so sorting by getOrder
     * places it after SESSION_STOP (6), while its ordinal() is 4.
     */
    SESSION_REDIRECT("Редирект с портала", 7),
    SESSION_START("Запуск сессии", 5),
    SESSION_STOP("Останов сессии", 6),
    
//  Хардкорная отчетность ФИФА
    
    FIFA_531("С которых подключились к сети Wi-Fi (всего)", 531),
    FIFA_532("С которых только подключились к сети Wi-Fi и не пытались пройти авторизацию", 532),
    FIFA_533("С которых зашли на страницу ввода идентификационных данных", 533),
    FIFA_534("С которых были введены номера карт Аккредитации", 534),
    FIFA_535("Для которых была подтверждена действительность номера карты Аккредитации", 535),
    FIFA_536("Для которых была подтверждена дата рождения Аккредитованного лица", 536),
    FIFA_537("Получивших доступ в интернет с использованием номера карты Аккредитации", 537),
    FIFA_538("Заблокированных по причине исчерпания лимита на ввод некорректных номеров карт Аккредитации", 538),
    FIFA_539("С которых были введены номера карт FAN-ID", 539),
    FIFA_5310("Для которых была подтверждена действительность номера карты FAN-ID", 5310),
    FIFA_5311("Получивших доступ в интернет с использованием номера карты FAN-ID", 5311),
    FIFA_5312("С которых ввели номер телефона и отправили запрос на получение СМС с кодом", 5312),
    FIFA_5313("На которые были направлены СМС с кодом", 5313),
    FIFA_5314("На которые были повторно направлены СМС с кодом", 5314),
    FIFA_5315("На которые были доставлены СМС с кодом", 5315),
    FIFA_5316("С которых зашли на страницу подтверждения номера телефона", 5316),
    FIFA_5317("С которых ввели полученный код и отправили запрос на получение доступа в интернет", 5317),
    FIFA_5318("С которых был совершен повторный вход в интернет без прохождения идентификации", 5318),
    FIFA_5319("С которых получили доступ в интернет", 5319),    
    FIFA_5320("С которых были перенаправлены на портал http://welcome2018.com/", 5320),    
    FIFA_60001("Которые были импортированы из центральной системы WNAM Commonbase", 60001),    
    FIFA_53211("Суммарное потребление интернет-трафика, входящий, Гбайт", 53211),    
    FIFA_53212("Суммарное потребление интернет-трафика, исходящий, Гбайт", 53212),    
    FIFA_53220("Количество карт Аккредитации, для которых поступили жалобы на активацию чужих устройств без участия владельца карты", 53220),    
    FIFA_53231("Количество номеров телефонов, с которых было активировано одно устройство", 53231),    
    FIFA_53232("Количество номеров телефонов, с которых было активировано два устройства", 53232),    
    FIFA_53233("Количество номеров телефонов, с которых было активировано три устройства", 53233),    
    FIFA_53234("Количество номеров телефонов, с которых было активировано четыре устройства", 53234),    
    FIFA_53235("Количество номеров телефонов, с которых было активировано пять устройств", 53235);
    
    private final String label;
    /**
     * Independent of ordinal(). Every constant has a distinct order, ranging from 1 to 60001.
     */
    private final int order;

    private NotificationType(String label, int order) {
        this.label = label;
        this.order = order;
    }

    public String getLabel() {
        return label;
    }
        /**
         * Returns the assigned number, not the declaration position. For example, SESSION_START
         * returns 5, although it is the sixth constant declared.
         */
        public int getOrder() {
        return order;
    }
    
    /**
     * Lists six of the seven internal events in ascending getOrder, from 1 to 6. It leaves out
     * SESSION_REDIRECT and every report constant.
     */
    public static NotificationType[] shortvalues = {
        NotificationType.ASSOC,
        NotificationType.REDIRECT,
        NotificationType.AUTH_REQ,
        NotificationType.AUTH_CONFIRM,        
        NotificationType.SESSION_START,
        NotificationType.SESSION_STOP,
  };
}

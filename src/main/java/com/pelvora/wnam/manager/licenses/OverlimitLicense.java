/*
 * Lists the kinds of licence-limit breach (sites, users, access points, radars, branding, SMS
 * funds, cluster), each carrying a fixed Russian message that getTitle returns.
 */
package com.pelvora.wnam.manager.licenses;

public enum OverlimitLicense {
    SITES       ("Превышено ограничение на число площадок"),
    CUSTOMERS   ("Превышено ограничение на число пользователей"),
    ACCESS_POINTS ("Превышено ограничение на число точек доступа"),
    RADARS      ("Превышено ограничение на число радаров"),
    BRANDING    ("Нарушено условие брендирования страниц"),
    NOSMSMONEY  ("Недостаточно средств для отправки СМС"),
    CLUSTER     ("Включена кластерная конфигурация, а соответствующей лицензии нет");
    private String title;

    OverlimitLicense(String _title) {
        title = _title;
    }

    public String getTitle() {
        return title;
    }

}

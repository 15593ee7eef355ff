/*
 * Smoke test that logs in over HTTP and opens each admin screen with the session cookie. Each
 * screen must return 200 and an h1 that starts with the expected Russian heading. The admin
 * account is first created through a MockMvc login, so the HTTP login can succeed.
 */
package com.pelvora.wnam.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.manager.VoucherGroupManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/** Every screen of the admin area renders its JSP after login, over real HTTP. */
class AdminScreensTest extends AdminTest {

    @Autowired
    private VoucherGroupManager voucherGroups;
    @Autowired
    private WebInterfaceUserManager users;

    @Test
    void everyScreenOpensAfterLogin() throws Exception {
        admin();
        String cookie = httpLogin("admin", "admin");
        // The group vouchers screen needs a real group id, so it takes the id of the admin's
        // default group.
        String group = voucherGroups.getDefaultGroup("admin").getId();
        WebInterfaceUser user = users.find("admin");
        // A random key is saved on the admin user, so the reset-password screen finds a matching
        // request and renders its form.
        String key = UUID.randomUUID().toString();
        user.setResetPasswordUrl(key);
        users.update(user);
        String[][] screens = {
            {"/wnam/home", "Состояние системы"}, {"/wnam/sites", "Площадки"}, {"/wnam/waps", "Точки доступа"},
            {"/wnam/access_servers", "Серверы доступа"}, {"/wnam/customers", "Клиенты"}, {"/wnam/customers_add", "Новый клиент"},
            {"/wnam/customers_list?color=black", "Чёрный список"}, {"/wnam/customers_bwl", "Белый и чёрный списки"},
            {"/wnam/voucher_add", "Выписать ваучер"}, {"/wnam/vouchers", "Группы ваучеров"}, {"/wnam/vouchers?groupId=" + group, "Ваучеры группы"},
            {"/wnam/sessions", "Сессии"}, {"/wnam/incomplete", "Незавершённые авторизации"}, {"/wnam/flows", "Потоки сессии"},
            {"/wnam/users", "Пользователи"}, {"/wnam/cache_ci", "Кэш подключений"}, {"/wnam/cache_pool", "Пул номеров"},
            {"/wnam/resetpassword?login=admin&key=" + key, "Установка пароля"}, {"/login", "WNAM"}};
        for (String[] screen : screens) {
            ResponseEntity<String> res = page(cookie, screen[0]);
            assertEquals(200, res.getStatusCodeValue(), screen[0] + ": " + res.getBody());
            // The check matches "<h1>" followed by the heading, so it tests the page title rather
            // than the word anywhere in the body; more text may follow the heading inside the h1.
            assertTrue(res.getBody().contains("<h1>" + screen[1]), screen[0] + ": " + res.getBody());
        }
    }
}

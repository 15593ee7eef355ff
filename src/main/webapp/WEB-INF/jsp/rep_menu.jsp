<%@ page pageEncoding="UTF-8" %>
<%-- Links between the report pages; included by rep_form.jsp and the pages without a period form --%>
<p class="repmenu">Отчёты:
<a href="rep_time">Трафик по времени</a> | <a href="rep_site">По площадкам</a> | <a href="rep_ap">По точкам</a> |
<a href="rep_traffic">Объём трафика</a> | <a href="rep_sessionlength">Длительность сессий</a> | <a href="rep_sessionrssi">Уровень сигнала</a> |
<a href="rep_vendor">Производители</a> | <a href="rep_operator">Операторы</a> | <a href="rep_country">Страны</a> | <a href="rep_lang">Языки</a> |
<a href="rep_customer_return">Возвраты</a> | <a href="rep_customer_persistent">Постоянные</a> | <a href="rep_customer_profiles">Профили клиентов</a> |
<a href="rep_site_cross">Пересечение площадок</a> | <a href="rep_counters">Счётчики</a> | <a href="rep_top_customers">Топ клиентов</a> |
<a href="rep_auth">Авторизации</a> | <a href="rep_auth_profile">Профили соцсетей</a> | <a href="rep_profiles">Профили</a> | <a href="rep_repost">Репосты</a> |
<a href="rep_smsstat">SMS</a> | <a href="rep_failedphone">Ошибки SMS</a> | <a href="rep_undeliveredsms">Недоставленные SMS</a> | <a href="rep_methods">Методы</a> |
<a href="rep_phone">Телефоны</a> | <a href="rep_phonelist">Список телефонов</a> | <a href="rep_smslist">Список SMS</a> |
<a href="rep_payments">Платежи</a> | <a href="rep_payments_log">Журнал платежей</a> | <a href="rep_customer_payments">Платежи клиента</a> | <a href="rep_tariffs">Тарифы</a> | <a href="rep_oper_payments">Платежи операторов</a> |
<a href="rep_rawdata">Сырые данные</a> | <a href="rep_search">Поиск по адресу</a> | <a href="rep_search_sess">Поиск сессий</a> | <a href="rep_search_nf">Поиск NetFlow</a> |
<a href="rep_flows">Потоки клиента</a> | <a href="rep_tracking_mac">Трекинг по точкам</a> | <a href="rep_tracking_time">Трекинг по времени</a> |
<a href="rep_adstat">Показы рекламы</a> | <a href="rep_pages">Страницы</a> | <a href="rep_site_list">Список площадок</a> | <a href="rep_sites_map">Карта площадок</a>
</p>

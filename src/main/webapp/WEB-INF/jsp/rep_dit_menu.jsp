<%@ page pageEncoding="UTF-8" %>
<%-- Links between the DIT and FIFA report pages (MskDitReportsController, FifaReportsController) --%>
<p class="repmenu">Отчёты ДИТ:
<a href="rep_dit_cust">Клиенты</a> | <a href="rep_dit_custbyphone">Клиенты по телефонам</a> | <a href="rep_dit_custbyap">Клиенты по точкам</a> |
<a href="rep_dit_aa">Аутентификации</a> | <a href="rep_dit_sesslength">Длительность сессий</a> | <a href="rep_dit_vol_all">Объём трафика</a> |
<a href="rep_dit_vol_ap">Трафик по точкам</a> | <a href="rep_dit_vol_avg">Средний объём</a> | <a href="rep_dit_speed_all">Скорость</a> |
<a href="rep_dit_speed_ap">Скорость точки</a> | <a href="rep_dit_speed_avg">Средняя скорость</a> | <a href="rep_dit_ap">Доступность точек</a> |
<a href="rep_dit_consolidated1">Консолидированный</a> | <a href="rep_dit_mapcust">Карта клиентов</a> | <a href="rep_dit_mapap">Карта точек</a> |
<a href="rep_fifa">FIFA: реальное время</a> | <a href="rep_fifa_final">FIFA: итоговый</a>
</p>

<%@ page pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<%@ include file="rep_menu.jsp" %>
<h1>Тарифы</h1>
<c:if test="${not pay}"><p><b>Платный доступ не разрешён лицензией</b></p></c:if>
<p>Площадки: <c:forEach var="s" items="${sites}" varStatus="st">${st.first ? '' : ', '}${s.id} ${s.address}</c:forEach></p>
<%@ include file="footer.jsp" %>

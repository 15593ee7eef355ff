<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The administrator's business clients page: the cabinet's page with selection and inner pages under /wnam. --%>
<c:set var="base" value="/wnam"/>
<%@ include file="lkbclients.jsp" %>

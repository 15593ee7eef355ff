/*
 * Drops a POST to any URI containing "rep_" when the same session sent another such POST less than
 * TIME_OUT milliseconds earlier. A dropped request never reaches the chain, and nothing is written
 * to its response.
 */
package com.pelvora.wnam.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Фильтр для ограничения многократных запросов к сервису на построение отчетов.
 */
public class ReportFilter implements Filter {

    private static final long TIME_OUT = 1000;

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        if ("POST".equals(httpRequest.getMethod())) { // POST запрос
            String path = httpRequest.getRequestURI();

            if (path.contains("rep_")) { // страница с отчетом
                // getSession(false) never creates a session, so requests without one are not
                // limited.
                HttpSession session = httpRequest.getSession(false);

                if (session != null) {
                    Object lastRequest = session.getAttribute("last_request");
                    // The timestamp is stored before the check, so dropped requests also restart
                    // the window. POSTs at 0, 600 and 1200 ms drop both later ones, since each gap
                    // is 600 ms.
                    session.setAttribute("last_request", System.currentTimeMillis());

                    if (lastRequest != null) {
                        long time = Long.parseLong(lastRequest.toString());
                        if ((System.currentTimeMillis() - time) < TIME_OUT) {
                            return;
                        }
                    }
                }
            }
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}

/*
 * Lets through only requests whose first path segment is in a fixed set filled at init. Every
 * other request is redirected to /cp/linux without running the rest of the chain.
 */
package com.pelvora.wnam.web;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectFilter implements Filter {

    private Set<String> pathSet = new HashSet<>();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        pathSet.add("css");
        pathSet.add("fonts");
        pathSet.add("images");
        pathSet.add("js");
        pathSet.add("cp");
        pathSet.add("ad");
        pathSet.add("wnam");

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // Per the servlet API, the URI includes any context path, which would then be the segment
        // checked.
        String path = httpRequest.getRequestURI();
        System.out.println(path);
        // The segment is cut between the leading slash and the next one. /wnam/quiz gives wnam,
        // /js gives js, and / gives an empty string, which is not in the set and so is redirected.
        int i = path.indexOf("/", 1);
        if (i > 0) {
            path = path.substring(1, i);
        } else if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (!pathSet.contains(path)) {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            httpResponse.sendRedirect("/cp/linux");
            return;
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }

}

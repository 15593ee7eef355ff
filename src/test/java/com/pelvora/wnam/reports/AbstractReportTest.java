package com.pelvora.wnam.reports;

import static org.assertj.core.api.Assertions.assertThat;

import com.pelvora.wnam.WnamContextTest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** Base of the report page tests: renders a report form's answer over HTTP. */
abstract class AbstractReportTest extends WnamContextTest {

    /**
     * POSTs a report form over real HTTP, so the JSP renders with the figures, and returns the page. Each POST logs
     * in anew: ReportFilter drops a second report POST of one session within a second.
     */
    protected String renderPost(String path, String... params) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, httpLogin("admin", "admin"));
        ResponseEntity<String> res = http.exchange(path, HttpMethod.POST, new HttpEntity<>(form, headers), String.class);
        assertThat(res.getStatusCode()).as(path + "\n" + res.getBody()).isEqualTo(HttpStatus.OK);
        assertThat(res.getBody()).as(path).contains("</html>").doesNotContain("class=\"error\"");
        return res.getBody();
    }
}

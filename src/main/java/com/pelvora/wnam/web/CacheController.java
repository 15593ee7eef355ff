/*
 * Admin endpoints under /wnam for looking at and clearing in-memory caches: a page of filled
 * connection-info entries, a POST that removes one entry or all of them, and a page of the
 * caller-ID pool cache.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.services.CallerIDPoolService;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

@Controller
@RequestMapping("/wnam")
public class CacheController extends BaseController {
	
	@Autowired
	private ConnectionInfoCache cic;
	@Autowired
	private CallerIDPoolService callerIdPool;
	
	@RequestMapping(method = RequestMethod.GET, value="/cache_ci")
	public String getCi(ModelMap model) {
		// ci holds the filled entries and ci_total the size reported by the cache, so the page can
		// show both.
		model.addAttribute("ci", cic.getCacheFilled());
		model.addAttribute("ci_total", cic.getSize());
	    return "cache_ci";
	}
	
	@RequestMapping(value="/cache_ci/reset", method = RequestMethod.POST)
	@ResponseBody
	public String resetCached(@RequestParam String ctype, @RequestParam String key) throws WnamException {
		if ("ci".equals(ctype)) {
			if ("*".equals(key)) {
				cic.clear();
				return "All cache entries are deleted";
			}
			ConnectionInfo ci = cic.remove(key);
			if (ci != null) {
				return "Cache entry '" + HtmlUtils.htmlEscape(key) + "' is deleted";
			}
			throw new WnamException("Cache entry deletion failed");
		}
		// For any other ctype nothing changes and the parameters are echoed back escaped.
		return "ctype=" + HtmlUtils.htmlEscape(ctype) + ", key=" + HtmlUtils.htmlEscape(key);
	}
	
	@RequestMapping(method = RequestMethod.GET, value="/cache_pool")
	public String getPool(ModelMap model) {
		model.addAttribute("pool", callerIdPool.getCache());
		return "cache_pool";
	}
	
}

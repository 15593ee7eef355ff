/*
 * Receives JSON-RPC calls at /api/paycom, requires an id and a params map, and dispatches on the
 * method name to PaymeServiceImpl. Each result is wrapped in an RpcResponse carrying the request
 * id. Failures become error responses rather than thrown exceptions. A PaycomException keeps its
 * own code, localized messages and data; any other exception becomes code -32400 with its message;
 * an unknown method gets -32601.
 */
package com.pelvora.wnam.web.api.payme.merchant;

import com.pelvora.wnam.dto.rpc.RpcError;
import com.pelvora.wnam.dto.rpc.RpcRequest;
import com.pelvora.wnam.dto.rpc.RpcResponse;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PaycomController {

	private Logger log = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private PaymeServiceImpl paymeService;

	/**
	 * Parameters are cast straight from the deserialized map. A value of a different Java type
	 * than the cast expects throws ClassCastException and ends in the -32400 branch, and a missing
	 * key passes null to the service.
	 */
	@PostMapping("/api/paycom")
	public RpcResponse post(@RequestBody RpcRequest request) {
		try {
			if(request.getId() == null)
				throw new FieldNotFoundException("id");

			Map<String, Object> params = request.getParams();
			if (params == null)
				throw new FieldNotFoundException("params");

			// A null method name makes the string switch throw NullPointerException, which the
			// generic handler reports as -32400.
			switch (request.getMethod()) {
				case "CheckPerformTransaction":
					return new RpcResponse<>(
							request.getId().intValue(),
							paymeService.checkPerformTransaction(
									(Integer) params.get("amount"),
									(Map<String, String>) params.get("account"))
					);

				case "CreateTransaction":
					return new RpcResponse<>(
							request.getId().intValue(),
							paymeService.createTransaction(
									(String) params.get("id"),
									(Long) params.get("time"),
									(Integer) params.get("amount"),
									(Map<String, String>) params.get("account"))
					);

				case "PerformTransaction":
					return new RpcResponse<>(
							request.getId().intValue(),
							paymeService.performTransaction((String) params.get("id"))
					);

				case "CancelTransaction":
					return new RpcResponse<>(
							request.getId().intValue(),
							paymeService.cancelTransaction(
									(String) params.get("id"), params.get("reason"))
					);

				case "CheckTransaction":
					return new RpcResponse<>(
							request.getId().intValue(),
							paymeService.checkTransaction((String) params.get("id"))
					);

				case "GetStatement":
					return new RpcResponse<>(
							request.getId().intValue(),
							paymeService.getStatement((Long) params.get("from"), (Long) params.get("to"))
					);

				case "ChangePassword":
					// пароль находится в параметрах
					return new RpcResponse<>(
							request.getId().intValue(),
							paymeService.changePassword((String)params.get("password"))
					);

				default:
					return new RpcResponse<>(request.getId().intValue(), new RpcError(-32601, "Method not found"));
			}
		} catch (PaycomException e) {
			log.error(e.toString());
			RpcResponse<Object> res = new RpcResponse<>(0, new RpcError(e.getCode(), e.getLocalMessages(), e.getData()));
			// Errors raised before an id is known, such as the missing-id check itself, answer
			// with a null id; otherwise the request id is echoed.
			res.setId(request.getId() != null ? request.getId().intValue() : null);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.toString());
			RpcResponse<Object> res = new RpcResponse<>(0, new RpcError(-32400, e.getMessage()));
			res.setId(request.getId() != null ? request.getId().intValue() : null);
			return res;
		}
	}

}

/*
 * Checks guest logins against an external JSON-RPC service. At startup, init reads the service
 * credentials and endpoint and schedules LoadTask. LoadTask calls loadData, which pulls the full
 * record list with "getlist" and stores it through RoscongressAuthManager. checkLogin checks a
 * login either with a live "getbylogin" call or against those stored records. checkActive reads
 * only the stored records. Request ids come from a Hazelcast PN counter, so ids are shared across
 * cluster members. An empty user or password turns off both loading and login checks.
 */
package com.pelvora.wnam.services.roscongress;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.crdt.pncounter.PNCounter;
import com.hazelcast.spring.context.SpringAware;
import com.pelvora.wnam.documents.roscongress.RoscongressAuth;
import com.pelvora.wnam.dto.rpc.RpcRequest;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.RoscongressAuthManager;
import com.pelvora.wnam.services.ScheduledService;
import com.pelvora.wnam.utils.RestUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service
@DependsOn("statisticService")
public class RoscongressService {
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private AppParameterManager env;
    @Autowired
    private RoscongressAuthManager manager;
    @Qualifier("hazelcastInstance")
    @Autowired
    private HazelcastInstance hazelcastInstance;
    @Autowired
    private ScheduledService scheduledService;

    private String user;
    private String password;
    private String uri;
    /**
     * Cluster-wide counter giving each outgoing RpcRequest its id; it is incremented once per call
     * in loadData and in checkLogin.
     */
    private PNCounter id;

    /**
     * Runs once after injection, so the settings read here stay fixed until restart, and loadData
     * and checkLogin see only these values.
     */
    @PostConstruct
    void init() {
        user = env.getProperty("roscongress_user");
        password = env.getProperty("roscongress_password");
        uri = env.getProperty("roscongress_uri", "https://api.event-host.example/wifi/main");
        id = hazelcastInstance.getPNCounter("roscongress_id_counter");
        // LoadTask is handed over without a service reference; the numbers 10 and 600 are passed
        // to ScheduledService unchanged.
        scheduledService.scheduleTask("roscongress_load_task", new LoadTask(), 10, 600);
    }

    public void loadData() {
        // Skips the load whenever ScheduledService reports that tasks must not run on this node.
        if (scheduledService.isDenyRunTasks()) {
            return;
        }

        // With no credentials configured, loading is silently skipped; checkLogin instead throws
        // for the same condition.
        if (StringUtils.isEmpty(user) || StringUtils.isEmpty(password)) {
            return;
        }
        try {
            RestTemplate restTemplate = RestUtils.createRestTemplate(user, password);
            RpcRequest request = new RpcRequest(((int) id.incrementAndGet()), "getlist", Collections.emptyMap());
            // Only HttpClientErrorException (4xx replies) is caught below, so server errors and
            // connection failures propagate to whoever ran the task.
            AuthResponse response = restTemplate.postForObject(uri, request, AuthResponse.class);
            if (response == null) {
                log.error("Failed load data");
                return;
            }
            if (response.getError() != null) {
                log.error("Failed load data {}", response.getError());
                return;
            }
            // The whole result list goes to the manager in one call, and an error reply or empty
            // body leaves the stored data untouched.
            manager.save(response.getResult());
            log.debug("Request {} records from roscongress, db size {}", response.getResult().size(), manager.getCount());
        } catch (HttpClientErrorException x) {
            log.debug("Request to roscongress failed, error: {}", x.getMessage());
        }
    }

    /**
     * All rejections are WnamException with bilingual user-facing text. The two "incorrect" cases
     * share one message, so a caller cannot tell an unknown login from a wrong password.
     */
    public void checkLogin(String username, String pwd, boolean isRealtime) throws WnamException {
        if (StringUtils.isEmpty(user) || StringUtils.isEmpty(password)) {
            throw new WnamException("Сервис выключен");
        }

        RoscongressAuth auth = null;

        // The realtime path asks the remote service by login and accepts the result only when
        // exactly one record comes back. Zero or several records leave auth null and end in the
        // "incorrect" error.
        if (isRealtime) {
            RestTemplate restTemplate = RestUtils.createRestTemplate(user, password);
            Map<String, Object> req = new HashMap<>(1);
            req.put("login", username);
            RpcRequest request = new RpcRequest(((int) id.incrementAndGet()), "getbylogin", req);
            AuthResponse response = restTemplate.postForObject(uri, request, AuthResponse.class);
            if (response == null) {
                log.error("Failed to load data");
                throw new WnamException("Ошибка взаимодействия с сервером проверки, попробуйте позже. Error communicating with check service, try later.");
            }
            if (response.getError() != null) {
                log.error("Failed to load data {}", response.getError());
                throw new WnamException("Ошибка взаимодействия с сервером проверки, попробуйте позже. Error communicating with check service, try later.");
            }
            if (response.getResult().size() == 1) {
                auth = response.getResult().get(0);
            }
        } else {
            // The cached path first looks the record up by username and, only if that fails, by
            // the password value itself. So a record keyed by what the user typed as a password
            // can still be found.
            auth = manager.find(username);
            if (auth == null) {
                auth = manager.find(pwd);
            }
        }

        if (auth == null) {
            throw new WnamException("Некорректные логин или пароль. Incorrect username or password.");
        }
        // The password check is exact, case-sensitive string equality against the record's pass.
        if (!auth.getPass().equals(pwd)) {
            throw new WnamException("Некорректные логин или пароль. Incorrect username or password.");
        }
        // Only an active flag of exactly 1 admits the user; any other value, for example 0, yields
        // the "access denied" message.
        if (auth.getActive() != 1) {
            throw new WnamException("Доступ запрещен организатором. Обратитесь на стойку информации. Access denied by organizer. Contact the information desk.");
        }
    }

    /**
     * Returns true when either argument is empty, or when no cached record exists for username, or
     * when the record's active flag is not 1. It returns false only for a found record with active
     * equal to 1. The password argument is used only in the emptiness check.
     */
    public boolean checkActive(String username, String password) {
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            return true;
        }
        RoscongressAuth a = manager.find(username);
        return a != null ? a.getActive() != 1 : true;
    }

    @SpringAware
    private static class LoadTask implements Runnable, Serializable {
        private static final long serialVersionUID = 3728912984657419429L;

        private transient RoscongressService roscongressService;

        @Autowired
        public void setRoscongressService(RoscongressService roscongressService) {
            this.roscongressService = roscongressService;
        }

        @Override
        public void run() {
            roscongressService.loadData();
        }
    }
}

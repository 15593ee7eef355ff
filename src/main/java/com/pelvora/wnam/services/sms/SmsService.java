/*
 * Accepts SMS and call requests and queues them as SendSmsTask objects on a Hazelcast queue
 * limited to 1000 entries. init builds the provider tables, the queue and two fixed thread pools,
 * then starts a single consumer thread. That thread takes one task at a time and picks a handler
 * by the method and provider in the task's AuthParams. The consumer only selects a handler; the
 * actual send runs in smsPool or callPool, so a slow provider does not hold up the queue. destroy
 * stops the consumer and shuts both pools down.
 */
package com.pelvora.wnam.services.sms;

import com.hazelcast.config.Config;
import com.hazelcast.config.QueueConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.CallProviders;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.SmsProviders;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.services.sms.providers.Asterisk;
import com.pelvora.wnam.services.sms.providers.BitCall;
import com.pelvora.wnam.services.sms.providers.CallHandler;
import com.pelvora.wnam.services.sms.providers.ExtApi;
import com.pelvora.wnam.services.sms.providers.Gammu;
import com.pelvora.wnam.services.sms.providers.Http;
import com.pelvora.wnam.services.sms.providers.Kannel;
import com.pelvora.wnam.services.sms.providers.Megafon;
import com.pelvora.wnam.services.sms.providers.Msmpp;
import com.pelvora.wnam.services.sms.providers.Mts;
import com.pelvora.wnam.services.sms.providers.NewTel;
import com.pelvora.wnam.services.sms.providers.SMSCApi;
import com.pelvora.wnam.services.sms.providers.Script;
import com.pelvora.wnam.services.sms.providers.SmsHandler;
import com.pelvora.wnam.services.sms.providers.SmsTraffic;
import com.pelvora.wnam.services.sms.providers.Smsc;
import com.pelvora.wnam.services.sms.providers.TestSms;
import com.pelvora.wnam.services.sms.providers.VmesToSms;
import com.pelvora.wnam.services.sms.providers.WebSms;
import com.pelvora.wnam.services.vendors.MikrotikService;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SmsService {

    private static final Logger log = LoggerFactory.getLogger(SmsService.class);

    /**
     * Upper bound on threads per pool, however many processors there are.
     */
    private static final int MAX_THREAD = 64;
    private static final int THREAD_PER_PROCESSOR = 4;

    @Autowired
    private AppParameterManager environment;

    @Autowired
    private SettingsManager settingsManager;

    @Autowired
    private MikrotikService mikrotikService;

    @Autowired
    private Kannel kannel;

    @Autowired
    private Msmpp msmpp;

    @Autowired
    private Config config;

    @Autowired
    @Qualifier("hazelcastInstance")
    private HazelcastInstance hazelcastInstance;

    /**
     * Maps each SMS provider to its sender. Kannel, Msmpp and MikrotikService are injected beans;
     * the other senders are created in init.
     */
    private final Map<SmsProviders, SmsHandler> handlers = new EnumMap<>(SmsProviders.class);
    /**
     * Call providers; ASTERISK and ASTERISKPOOL each get their own Asterisk built from the same
     * pattern.
     */
    private final Map<CallProviders, CallHandler> callHandlers = new EnumMap<>(CallProviders.class);

    /**
     * Read from check_sms_balance in init; when false, getBalance returns an empty string without
     * asking any provider.
     */
    private boolean checkSmsBalance = true;
    private BlockingQueue<SendSmsTask> taskQueue;
    /**
     * Cleared by destroy so the consumer loop stops.
     */
    private boolean canWork = true;

    private Thread sendSmsThread;
    private ExecutorService smsPool;
    private ExecutorService callPool;

    @PostConstruct
    public void init() {
        final String gammuPath = environment.getProperty("gammu_path");
        checkSmsBalance = Boolean.parseBoolean(environment.getProperty("check_sms_balance", "true"));
        final String asterisk_pattern = environment.getProperty("asterisk_pattern");

        handlers.put(SmsProviders.SMSC, new SMSCApi());
        handlers.put(SmsProviders.WEBSMS, new WebSms());
        handlers.put(SmsProviders.MTS, new Mts());
        handlers.put(SmsProviders.MEGAFON, new Megafon());
        handlers.put(SmsProviders.SMSTRAFFIC, new SmsTraffic());
        handlers.put(SmsProviders.GAMMU, new Gammu(gammuPath));
        handlers.put(SmsProviders.SCRIPT, new Script());
        handlers.put(SmsProviders.KANNEL, this.kannel);
        handlers.put(SmsProviders.MSMPP, this.msmpp);
        handlers.put(SmsProviders.MIKROTIK_USB, this.mikrotikService);
        handlers.put(SmsProviders.TEST, new TestSms());
        // HTTP_GET and HTTP_POST share this one Http instance.
        final Http http = new Http();
        handlers.put(SmsProviders.HTTP_GET, http);
        handlers.put(SmsProviders.HTTP_POST, http);

        callHandlers.put(CallProviders.VMESTOSMS, new VmesToSms());
        callHandlers.put(CallProviders.SMSC, new Smsc());
        callHandlers.put(CallProviders.BITCALL, new BitCall());
        callHandlers.put(CallProviders.NEW_TEL, new NewTel());
        callHandlers.put(CallProviders.EXTAPI, new ExtApi());
        callHandlers.put(CallProviders.ASTERISK, new Asterisk(asterisk_pattern));
        callHandlers.put(CallProviders.ASTERISKPOOL, new Asterisk(asterisk_pattern));

        // Registers a 1000-entry limit for the queue named sms_task_queue before fetching it;
        // sendSms relies on offer returning false once that limit is reached.
        config.addQueueConfig(new QueueConfig("sms_task_queue").setMaxSize(1000));
        taskQueue = hazelcastInstance.getQueue("sms_task_queue");
        // init thread pools
        final int processors = Math.min(MAX_THREAD, Runtime.getRuntime().availableProcessors() * THREAD_PER_PROCESSOR);
        // Pool size is processors times THREAD_PER_PROCESSOR, capped at MAX_THREAD. For example, 8
        // cores give 32 threads, and 20 cores give 80, capped to 64.
        smsPool = Executors.newFixedThreadPool(processors);
        callPool = Executors.newFixedThreadPool(processors);
        // Called last, because the consumer thread reads the handler tables, the queue and both
        // pools.
        startSmsService();
        log.info("SmsService started");
    }

    private void startSmsService() {
        final Runnable sendSmsRunnable = () -> {
            while (canWork) {
                try {
                    // Blocks until a task arrives; an interrupt from destroy ends the loop through
                    // the catch below.
                    final SendSmsTask t = taskQueue.take();
                    final AuthParams ap = t.getAp();
                    // SMS and SMSRECV use the SMS table and CALL uses the call table; a task with
                    // any other method is taken off the queue and dropped without a log line.
                    if (ap.getMethod() == AccessMethod.SMS || ap.getMethod() == AccessMethod.SMSRECV) {
                        if (ap.getSmsProvider() == null) {
                            log.debug("AuthParams.smsProvider is null");
                            // Discards this task and returns to take.
                            continue;
                        }
                        final SmsHandler handler = handlers.get(ap.getSmsProvider());
                        if (handler != null) {
                            // Hands the send to smsPool so this loop can go back to take at once.
                            smsPool.execute(new SendTask(handler, t));
                        } else {
                            log.error("Provider for " + ap.getSmsProvider() + " not found");
                        }
                    } else if (ap.getMethod() == AccessMethod.CALL) {
                        handleCall(t, ap);
                    }
                } catch (final InterruptedException | HazelcastInstanceNotActiveException e) {
                    log.info("Task interrupted, exiting...");
                    break;
                } catch (final Exception e) {
                    log.debug("Task processing exception " + e);
                    e.printStackTrace();
                }
            }
        };
        sendSmsThread = new Thread(sendSmsRunnable, "SmsService");
        sendSmsThread.start();
    }

    /**
     * Unlike the SMS path, a task whose call provider has no handler is dropped without logging.
     */
    private void handleCall(SendSmsTask t, AuthParams ap) {
        if (ap.getCallProvider() == null) {
            log.debug("AuthParams.callProvider is null");
            return;
        }
        final CallHandler handler = callHandlers.get(ap.getCallProvider());
        if (handler != null) {
            callPool.execute(new CallTask(handler, t));
        }
    }

    @PreDestroy
    public void destroy() {
        // Clears the flag, interrupts the blocked take, then shuts down the pools: already
        // submitted sends still run, but no new ones are accepted.
        canWork = false;
        sendSmsThread.interrupt();
        smsPool.shutdown();
        callPool.shutdown();
    }

    /**
     * Uses the global settings, not any per-site parameters. It returns the provider's balance
     * only when checks are on, an SMS provider is set, the method is SMS or SMSRECV and a handler
     * exists; otherwise it returns an empty string.
     */
    public String getBalance() {
        final AuthParams settings = settingsManager.find().getAuthParams();
        if (checkSmsBalance && settings.getSmsProvider() != null &&
                (settings.getMethod() == AccessMethod.SMS || settings.getMethod() == AccessMethod.SMSRECV)) {
            final SmsHandler handler = handlers.get(settings.getSmsProvider());
            if (handler != null) {
                return handler.getBalance(settings.getSmsGatewayLogin(), settings.getSmsGatewayPassword());
            }
        }
        return "";
    }

    /**
     * Only enqueues the task; the send happens later through the consumer thread. A null site
     * gives the task a null access-server id.
     */
    public void sendSms(final Site site, final AuthParams ap, final String phone, final String msg, final boolean isResend) {
        String as = null;
        if (site != null) {
            as = site.getAccess_server();
        }
        final SendSmsTask t = new SendSmsTask(as, ap, phone, msg, isResend);
        // offer does not wait: when the queue is full, the task is lost and only a debug line
        // records it.
        if (!taskQueue.offer(t)) {
            log.debug("sendSMS queue is full, skipping this task");
        }
    }

    /**
     * Uses the global settings and no site, so the task has no access server and is never a
     * resend.
     */
    public void sendVoucherCode(final String phone, final String code) {
        final AuthParams ap = settingsManager.find().getAuthParams();
        sendSms(null, ap, phone, code, false);
    }

    /**
     * Runs one send on a pool thread; exceptions are logged and swallowed, so the task is not
     * retried.
     */
    private static class SendTask implements Runnable {
        private final SmsHandler handler;
        private final SendSmsTask task;

        SendTask(final SmsHandler handler, final SendSmsTask t) {
            this.handler = handler;
            this.task = t;
        }

        @Override
        public void run() {
            try {
                handler.sendSms(task);
            } catch (final Exception e) {
                log.error(e.toString());
            }
        }
    }

    /**
     * Call counterpart of SendTask, with the same catch-and-log handling.
     */
    private static class CallTask implements Runnable {
        private final CallHandler handler;
        private final SendSmsTask task;

        CallTask(final CallHandler handler, final SendSmsTask t) {
            this.handler = handler;
            this.task = t;
        }

        @Override
        public void run() {
            try {
                handler.call(task);
            } catch (final Exception e) {
                log.error(e.toString());
            }
        }
    }
}

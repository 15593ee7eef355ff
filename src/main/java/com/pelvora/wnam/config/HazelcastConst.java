/*
 * Holds the shared names under which Hazelcast maps, counters, queues, locks and scheduled tasks
 * are looked up; interface fields are implicitly public static final. Every cluster member must
 * use the same string to reach the same object, so changing a value separates data between members
 * built with different values. Only some of these names are referenced by HazelcastConfig.
 */
package com.pelvora.wnam.config;

public interface HazelcastConst {
	/**
	 * HazelcastConfig attaches the debug entry listener to this map, to SITE_MAP and to
	 * CONNECTION_INFO_MAP when log_entry_events is true.
	 */
	String ACCESS_SERVER_MAP = "access_server_map";
	String ACCESS_SERVER_RADIUS_COUNTER_MAP = "access_server_radius_counter_map";
	String SITE_MAP = "site_map";
	String NOTIFICATION_MAP = "notification_map";
	String NOTIFICATION_TARGET_MAP = "notification_target_map";
	String SMPP_PROVIDER_MAP = "smpp_provider_map";
	String ACCESS_POINT_MAP = "access_point_map";
	String ACTIVE_ACCESS_POINT_MAP = "active_access_point_map";
	String ACTIVE_CUSTOMERS_MAP = "active_customers_map";
	String DHCP_MAP = "dhcp_map";

	// Список активных абонентов и задания
	String ACTIVE_INFO_MAP = "active_info_map";
	String ACTIVE_CHECK_TASK = "active_check_task";

	// Отправка sms
	String SMS_MAP = "sms_map";
	/**
	 * SMS names share one group, and the send and verified counters are kept separately for SMS
	 * and for calls.
	 */
	String SMS_TASK_QUEUE = "sms_task_queue";
	String SMS_SEND_COUNTER = "sms_send_counter";
	String SMS_VERIFIED_COUNTER = "sms_verified_counter";
	String CALL_SEND_COUNTER = "call_send_counter";
	String CALL_VERIFIED_COUNTER = "call_verified_counter";
	String IP_ATTEMPTS_MAP = "ip_attempts_map";
	String ATTEMPTS_COUNTER = "attempts_counter";

	String COMMON_CUSTOMERS_MAP = "common_customers_map";
	String COMMON_CUSTOMERS_SYNC_TASK = "common_customers_sync_task";
	String CONNECTION_INFO_MAP = "connection_info_map";
	String SETTINGS_MAP = "settings_map";
	String PARAMETERS_MAP = "parameters_map";
	String ADV_SHOW_COUNTER = "adv_show_counter";
	String ADV_CLICK_COUNTER = "adv_click_counter";

	// Обработка платежей
	String UNPROCESSED_PAYMENT_TRANSACTION_MAP = "unprocessed_payment_transaction_map";

	/**
	 * This must match the scheduled executor name configured in HazelcastConfig, which is written
	 * out there as a literal.
	 */
	String WNAM_SCHEDULLER = "wnam_scheduller";
	String WNAM_EXECUTOR = "wnam_executor";
	String CLEAR_PAYMENT_TRANSACTION_TASK = "clear_payment_transaction_task";
	String CLEAR_EXPIRED_WAPMAC_TASK = "clear_expired_wapmac_task";

	/**
	 * This is the only map that configureMaps registers explicitly.
	 */
	String LOCK_MAP = "lock_map";

	String CONTROLLER_API_TASK_QUEUE = "controller_api_task_queue";
	String CONTROLLER_API_RESPONSE_MAP = "controller_api_response_map";
	String CONTROLLER_API_SITES_MAP = "controller_api_sites_map";
	String CONTROLLER_API_CHECK_SESSIONS_TASK = "controller_api_check_sessions_task";

	String ROSCONGRESS_ID_COUNTER = "roscongress_id_counter";
	String ROSCONGRESS_LOAD_TASK = "roscongress_load_task";

	String CALLER_ID_POOL_MAP = "caller_id_pool_map";
	String CALLER_ID_POOL_TASK = "caller_id_pool_task";
	String CALLER_ID_POOL_UPDATE = "caller_id_pool_update";

	String SCHEDULLED_TASKS_LOAD = "schedulled_tasks_load";
	String SCHEDULLED_TASKS_MAP = "schedulled_tasks_map";
	String SCHEDULLED_TASKS_RUN = "schedulled_tasks_run";
	String SCHEDULLED_TASKS_QUEUE = "schedulled_tasks_queue";
	String INIT_PAGE_CONTAINER = "init_page_container";

	/**
	 * Lookups go by the string value, so this task is found as flush_stale_sessions_task
	 * regardless of the constant's Java name.
	 */
	String FLUSH_STATE_SESSIONS_TASK = "flush_stale_sessions_task";
	String FIX_CUSTOMER_BLOCK_TASK = "fix_customer_block_task";
	String CHECK_RADIUS_DELAY_TASK = "check_radius_delay_task";
	String CHECK_AS_RESPONSE_TASK = "check_as_response_task";
	String CHECK_AS_RESPONSE_COUNTER = "check_as_response_counter";

	String REFILL_SITE_SMS_LIMIT_TASK = "refill_site_sms_limit_task";

	String COUNTER_MAP = "counter_map";
	String COUNTER_5M_MAP = "counter_5m_map";
	String COUNTER_SAVE_TASK = "counter_save_task";

	String WNAM_API_SERVICE_PROCESSES_RECORDS = "wnam_api_service_processes_records";

	String PROCESSED_CMDS_COUNTER = "processed_cmds_counter";
	String PROCESSED_FLOWS_COUNTER = "processed_flows_counter";
	String ACTIVE_SERVERS_COUNTER = "active_servers_counter";

	String CLEAR_VOUCHER_TASK = "clear_voucher_task";

	String SOCNET_UNPROCESSED_MAP = "socnet_unprocessed_map";
	String SOCNET_CHECK_REPOST_TASK = "socnet_check_repost_task";

	String SORM_SAVE_TASK = "sorm_save_task";
	String SORM_DESTINATION_MAP = "sorm_destination_map";

	String ALU_SERVICE_CHECK_TASK = "alu_service_check_task";

	String SESSION_CHECK_PHANTOM_TASK = "session_check_phantom_task";

	String REMOVE_OLD_TASK = "remove_old_task";
	String RADIUS_STAT_MAP = "radius_stat_map";
	String CMD_SERVICE_PROCESSED_COUNTER = "cmd_service_processed_counter";

	String MOBILE_ID_SESSIONS_MAP = "mobileid_sessions_map";
	/**
	 * This value and KEYS_MAP are plain names. Whatever is stored under them lives in cluster
	 * structures.
	 */
	String MOBILE_ID_PRIVATE_KEY = "mobileid_private_key";
	String KEYS_MAP = "keys_map";

	String AGGREGATE_SESSIONS_TASK = "aggregate_sessions_task";
	/**
	 * The lock name is kept separate from the task name, so the two cannot collide.
	 */
	String AGGREGATE_SESSIONS_TASK_LOCK = "aggregate_sessions_task_lock";
}

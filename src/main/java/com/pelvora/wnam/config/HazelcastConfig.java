/*
 * Builds the Hazelcast member Config from properties loaded out of wnam.yaml. createConfig first
 * sets slf4j logging and the Spring managed context, then configureHazelcastInstance sets the
 * group, join methods, management center, interfaces, scheduled executor, heartbeat timing and
 * listeners. configureMaps then adds the lock map. Listeners are given as class-name strings that
 * Hazelcast instantiates itself, so any rename of those classes must be mirrored here.
 */
package com.pelvora.wnam.config;

import com.hazelcast.config.Config;
import com.hazelcast.config.EntryListenerConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.ListenerConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.spring.context.SpringManagedContext;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.util.StringUtils;

@Configuration
@PropertySources({
    @PropertySource(value = "classpath:/wnam.yaml", factory = YamlPropertyLoaderFactory.class)
})
public class HazelcastConfig {
	// The placeholder has no default, so startup fails if hazelcast.group_name is absent.
	@Value("${hazelcast.group_name}")
	private String groupName;

	@Value("${hazelcast.port:5307}")
	private int port;

	@Value("${hazelcast.port_auto-increment:false}")
	private boolean portAutoIncrement;

	@Value("${hazelcast.multicast_enabled:false}")
	private boolean multicast;

	// The placeholder has no default, so injection replaces the empty initializer and the property
	// must exist even when multicast is off.
	@Value("${hazelcast.multicast_address}")
	private String multicastAddress = "";

	@Value("${hazelcast.multicast_port:54327}")
	private int multicastPort;

	@Value("${hazelcast.tcp-ip_enabled:true}")
	private boolean tcpIp;

	// This property is also required. It is a comma-separated list split without trimming, so "a,
	// b" yields the member " b" with a leading space.
	@Value("${hazelcast.tcp-ip_members}")
	private String tcpIpMembers;

	@Value("${hazelcast.management_enabled:false}")
	private boolean managerCenterEnable = false;

	@Value("${hazelcast.management_update_interval:3}")
	private int managerCenterUpdateInterval = 3;

	@Value("${hazelcast.management_url}")
	private String managerCenterUrl = "";

	@Value("${hazelcast.interface_enabled:false}")
	private boolean interfaceEnabled;

	@Value("${hazelcast.interface:}")
	private String hazelcastInterface = "";

	// These are kept as strings because they are passed unchanged to cfg.setProperty.
	@Value("${hazelcast.heartbeat.interval:5}")
	private String hazelcastHeartbeatInterval = "5";

	@Value("${hazelcast.heartbeat.max_interval:60}")
	private String hazelcastMaxHeartbeatInterval = "60";

	// The value is boxed and the placeholder has no default. The later null check guards the
	// unboxing.
	@Value("${hazelcast.log_entry_events}")
	private Boolean hazelcastLogEntryEvents = false;

	@Bean
	public SpringManagedContext managedContext() {
		return new SpringManagedContext();
	}

	@Bean
	public Config createConfig() {
		Config cfg = new Config();

		// настройка slf4j для логов hazelcast
		cfg.setProperty("hazelcast.logging.type", "slf4j");

		// Inside a @Configuration class, Spring proxies this call so it returns the managedContext
		// bean rather than a new instance. That lets objects created by Hazelcast receive Spring
		// injection.
		cfg.setManagedContext(managedContext());

		configureHazelcastInstance(cfg);
		configureMaps(cfg);

		return cfg;
	}

	private void configureMaps(Config cfg) {
		// LOCK_MAP is the only map given an explicit MapConfig here, and it uses default settings.
		MapConfig mapConfig = new MapConfig(HazelcastConst.LOCK_MAP);

		cfg.addMapConfig(mapConfig);
	}

	private void configureHazelcastInstance(Config cfg) {
		cfg.getGroupConfig().setName(groupName);

		final NetworkConfig network = cfg.getNetworkConfig();
		network.setPort(port);
		network.setPortAutoIncrement(portAutoIncrement);

		final JoinConfig join = network.getJoin();
		join.getTcpIpConfig().setEnabled(tcpIp);
		if (tcpIp) {
			// Each comma-separated entry becomes one TCP/IP member address.
			join.getTcpIpConfig().setMembers(Arrays.asList(tcpIpMembers.split(",")));
		}

		// AWS discovery is always disabled, whatever the properties say.
		join.getAwsConfig().setEnabled(false);

		join.getMulticastConfig().setEnabled(multicast);
		if (multicast) {
			join.getMulticastConfig().setMulticastGroup(multicastAddress);
			join.getMulticastConfig().setMulticastPort(multicastPort);
		}

		cfg.getManagementCenterConfig().setEnabled(managerCenterEnable);
		cfg.getManagementCenterConfig().setUpdateInterval(managerCenterUpdateInterval);
		cfg.getManagementCenterConfig().setUrl(managerCenterUrl);

		// Interface binding is restricted only when the flag is on and the list is non-empty.
		// Otherwise Hazelcast chooses interfaces itself.
		if (interfaceEnabled && !StringUtils.isEmpty(hazelcastInterface)) {
			cfg.getNetworkConfig().getInterfaces().setEnabled(true).setInterfaces((Arrays.asList(hazelcastInterface.split(","))));
		}

		// The executor name matches HazelcastConst.WNAM_SCHEDULLER. It gets 16 threads, a capacity
		// of 100 tasks, one backup copy per task, and the named quorum check.
		cfg.getScheduledExecutorConfig("wnam_scheduller")
			.setPoolSize(16)
			.setCapacity(100)
			.setDurability(1)
			.setQuorumName("wnam_scheduller_quorum");

		// By default members send heartbeats every 5 seconds, and a member silent for 60 seconds
		// is treated as dead.
		cfg.setProperty("hazelcast.heartbeat.interval.seconds", hazelcastHeartbeatInterval);
		cfg.setProperty("hazelcast.max.no.heartbeat.seconds", hazelcastMaxHeartbeatInterval);

		cfg.addListenerConfig(new ListenerConfig("com.pelvora.wnam.config.MigrationLogListener"));
		cfg.addListenerConfig(new ListenerConfig("com.pelvora.wnam.config.DistributedObjListener"));

		// The map entry listeners are added only when the property is explicitly true.
		if (hazelcastLogEntryEvents != null && hazelcastLogEntryEvents) {
			// getMapConfig returns or creates the named map's config. The listener flags false,
			// false mean events carry no values and arrive from the whole cluster, not only from
			// local entries.
			cfg.getMapConfig(HazelcastConst.SITE_MAP).addEntryListenerConfig(new EntryListenerConfig("com.pelvora.wnam.config.MapListener", false, false));
			cfg.getMapConfig(HazelcastConst.ACCESS_SERVER_MAP).addEntryListenerConfig(new EntryListenerConfig("com.pelvora.wnam.config.MapListener", false, false));
			cfg.getMapConfig(HazelcastConst.CONNECTION_INFO_MAP).addEntryListenerConfig(new EntryListenerConfig("com.pelvora.wnam.config.MapListener", false, false));
		}
	}
}

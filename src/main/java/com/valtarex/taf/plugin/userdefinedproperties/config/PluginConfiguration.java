/*
 * Registers the plugin's Spring beans: the create, update and delete handlers for user defined
 * properties under fixed names, five type strategies, the validation and common utility
 * components, and a MetaDataDefinitionEncoder. Each bean method builds a plain instance with new.
 * Spring then fills that instance's @Autowired fields because it manages the returned object. The
 * create handler receives the five strategies as one injected list. The class also receives the
 * ApplicationContext at startup and hands it to SpringContextHelper's static setter.
 */
package com.valtarex.taf.plugin.userdefinedproperties.config;

import com.valtarex.mtp.commons.schema.MetaDataDefinitionEncoder;
import com.valtarex.taf.plugin.userdefinedproperties.handlers.UdpTypeIntegerStrategy;
import com.valtarex.taf.plugin.userdefinedproperties.handlers.UdpTypeNumberStrategy;
import com.valtarex.taf.plugin.userdefinedproperties.handlers.UdpTypeObjectStrategy;
import com.valtarex.taf.plugin.userdefinedproperties.handlers.UdpTypeStrategyInterface;
import com.valtarex.taf.plugin.userdefinedproperties.handlers.UdpTypeStringStrategy;
import com.valtarex.taf.plugin.userdefinedproperties.handlers.UdpTypeURLStrategy;
import com.valtarex.taf.plugin.userdefinedproperties.handlers.UserDefinedPropertyCreateHandler;
import com.valtarex.taf.plugin.userdefinedproperties.handlers.UserDefinedPropertyDeleteHandler;
import com.valtarex.taf.plugin.userdefinedproperties.handlers.UserDefinedPropertyUpdateHandler;
import com.valtarex.taf.plugin.userdefinedproperties.util.SpringContextHelper;
import com.valtarex.taf.plugin.userdefinedproperties.util.UdpCommonUtils;
import com.valtarex.taf.plugin.userdefinedproperties.util.ValidationComponent;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PluginConfiguration implements ApplicationContextAware {

	
	/**
	 * The explicit bean names are how these handlers are registered, so changing a name changes
	 * what any lookup by that name resolves.
	 */
	@Bean(name = "userdefinedpropertyCreateHandler")
	public UserDefinedPropertyCreateHandler getUserDefinedPropertyCreateHandler() {
		return new UserDefinedPropertyCreateHandler();
	}
	
	@Bean(name = "userdefinedpropertyUpdateHandler")
	public UserDefinedPropertyUpdateHandler getUserDefinedPropertyUpdateHandler() {
		return new UserDefinedPropertyUpdateHandler();
	}
	
	@Bean(name = "userdefinedpropertyDeleteHandler")
	public UserDefinedPropertyDeleteHandler getUserDefinedPropertyDeleteHandler() {
		return new UserDefinedPropertyDeleteHandler();
	}

	/**
	 * Each strategy is exposed under the interface type, which is what lets them all be collected
	 * into the List<UdpTypeStrategyInterface> injected into the create handler.
	 */
	@Bean(name = "udptypestringstrategy")
	public UdpTypeStrategyInterface getUdpTypeStringStrategy() {
		return new UdpTypeStringStrategy();
	}	
	
	@Bean(name = "udptypenumberstrategy")
	public UdpTypeStrategyInterface getUdpTypeNumberStrategy() {
		return new UdpTypeNumberStrategy();
	}	
	
	@Bean(name = "udptypeintegerstrategy")
	public UdpTypeStrategyInterface getUdpTypeIntegerStrategy() {
		return new UdpTypeIntegerStrategy();
	}		
	
	@Bean(name = "udptypeobjectstrategy")
	public UdpTypeStrategyInterface getUdpTypeObjectStrategy() {
		return new UdpTypeObjectStrategy();
	}		
	
	@Bean(name = "udptypeurlstrategy")
	public UdpTypeStrategyInterface getUdpTypeURLStrategy() {
		return new UdpTypeURLStrategy();
	}
	
	@Bean(name = "validationComponent")
	public ValidationComponent getValidationComponent() {
		return new ValidationComponent();
	}
	
	@Bean(name = "udpCommonUtils")
	public UdpCommonUtils getUdpCommonUtils() {
		return new UdpCommonUtils();
	}
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		SpringContextHelper.setApplicationContext(applicationContext);
	}
	
	@Bean
	public MetaDataDefinitionEncoder metaDataDefinitionEncoder() {
		return new MetaDataDefinitionEncoder();
	}
	


}

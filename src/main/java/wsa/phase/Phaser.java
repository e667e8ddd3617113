/*
 * Contract for one processing phase applied to a MessageContext; the constants name the two
 * locator implementations.
 */
package wsa.phase;

import java.io.Serializable;

import wsa.WSAFault;
import wsa.context.MessageContext;

/**
 * 阶段处理，将处理逻辑分成几个阶段
 */
public interface Phaser extends Serializable {
	public static final String SERVICE_LOCATOR_PHASER = "ServiceLocatorPhaser";
	public static final String PARAM_SERVICE_LOCATOR_PHASER = "ParamServiceLocatorPhaser";
	
	public void invoke(MessageContext msgContext) throws WSAFault;
}

/*
 * Holds one process-wide password provider, chosen once when the class loads: the class named by
 * the pwd.encode.provider property, or PwdEncodeImpl when that property is absent or the class
 * cannot be loaded, instantiated or cast. Callers get the same provider object every time.
 */
package wsa.security;

import message.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.ClassUtils;

/**
 * 动态加载密码加密实现类
 */
public final class PasswordFactory {
	private static PasswordFactory instance = new PasswordFactory();
	private Log log = LogFactory.getLog(PasswordFactory.class);
	private PwdEncodeProvider provider;
	
	private PasswordFactory() {
		Messages msgs = Messages.getInstance();
		String providerimpl = msgs.getProperty("pwd.encode.provider");
		if(providerimpl == null) {
			provider = new PwdEncodeImpl();
		} else {
			try {
				Class<?> clasz = ClassUtils.forName(providerimpl);
				provider = (PwdEncodeProvider)clasz.newInstance();
			} catch(Exception e) {
				log.error(e);
				provider = new PwdEncodeImpl();
			}
		}
	}
	
	public static PasswordFactory getInstance() {
		return instance;
	}
	
	public PwdEncodeProvider getProvider() throws Exception {
		return provider;
	}
}

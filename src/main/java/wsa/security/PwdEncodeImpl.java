/*
 * Default password provider: encodes with CipherUtils.encryptByMd5 as upper-case hex, and offers a
 * fixed weak-password list whose first entry doubles as the initial password.
 */
package wsa.security;

import util.CipherUtils;

public class PwdEncodeImpl implements PwdEncodeProvider {
	private static final String[] STRENGTH_LOW_PWDS = {"aaaa", "aaaaaa", "654321", "123456"};
	
	/* (non-Javadoc)
	 * @see wsa.security.PwdEncodeProvider#encode(java.lang.String)
	 */
	public String encode(String plain) throws Exception {
		return CipherUtils.toHexString(CipherUtils.encryptByMd5(plain)).toUpperCase();
	}
	
	public String encode2(String plain) throws Exception {
		// Digests twice, hashing the hex of the first digest, so the result differs from encode.
		return CipherUtils.toHexString(CipherUtils.encryptByMd5(CipherUtils.toHexString(CipherUtils.encryptByMd5(plain)))).toUpperCase();
	}

	public String getInitPwd() {
		return STRENGTH_LOW_PWDS[0];
	}

	public String getName() {
		return "HmacMD5";
	}

	public String[] getStrengthLowPasswords() {
		return STRENGTH_LOW_PWDS;
	}
}

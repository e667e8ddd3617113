/*
 * Contract for password encoding, initial password and weak-password list.
 */
package wsa.security;

public interface PwdEncodeProvider {
	String getName();
	
	String encode(String plain) throws Exception;
	
	String encode2(String plain) throws Exception;
	
	String getInitPwd();
	
	String[] getStrengthLowPasswords();
}

/*
 * Holds the current thread's User in a ThreadLocal; removeUser stores null, so getUser then
 * returns null.
 */
package wsa.security;

public abstract class UserContextHolder {

	private static final ThreadLocal<User> threadHolder = new ThreadLocal<User>();

	public static User getUser() {
		return (User) threadHolder.get();
	}

	public static void setUser(User user) {
		threadHolder.set(user);
	}

	public static void removeUser() {
		threadHolder.set(null);
	}
}

/*
 * Scheduler task whose execute calls SessionRegistry.clearUsers to drop Redis user entries that
 * have no session.
 */
package wsa.security;

import wsa.scheduler.BaseTask;

public class UserCleanTask extends BaseTask {

	public UserCleanTask() {
		super();
	}

	public void execute() throws Exception {
		SessionRegistry.getInstance().clearUsers();
	}
}

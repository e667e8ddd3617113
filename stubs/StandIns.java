package stubs;

/**
 * Starts every stand-in for a server in this folder on the localhost ports the config files name,
 * and waits (Ctrl-C stops them):
 * {@code mvn -q test-compile exec:java -Dexec.mainClass=stubs.StandIns -Dexec.classpathScope=test}
 */
public final class StandIns {
	private StandIns() {
	}

	public static void main(String[] args) throws Exception {
		MongoStandIn.start();
		MailStandIn.start();
		FtpStandIn.start();
		System.out.println("Stand-ins running (Ctrl-C stops them).");
		Thread.currentThread().join();
	}
}

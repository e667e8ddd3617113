/*
 * Contract for a resource that can be closed and checked for closure.
 */
package wsa.upload;

import java.io.IOException;

public interface Closeable
{
	public void close() throws IOException;
	public boolean isClosed() throws IOException;
}

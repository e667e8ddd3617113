/*
 * Contract for a public entry: given the servlet context, it handles the HTTP request and writes
 * the response itself.
 */
package wsa.pub;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IPubEntry {
	public void doEntry(ServletContext scx, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException;
}

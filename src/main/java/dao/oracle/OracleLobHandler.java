/*
 * Builds Oracle temporary LOBs to bind as statement parameters. The constructor taking a String
 * prepares a CLOB and the one taking bytes prepares a BLOB, and the matching is-flag tells callers
 * which create method to use. createBlob or createClob opens a session-scoped temporary LOB on the
 * given connection and writes the held data into it. The LOB is returned still open, so closeLob
 * must be called after the statement runs to close the stream and free the temporary LOB.
 */
package dao.oracle;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

import jdbc.LobHandler;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Oracle支持Clob、blob类型数据操作
 */
public class OracleLobHandler implements LobHandler {

	private BLOB blob;
	private CLOB clob;
	private boolean isblob;
	private boolean isclob;
	private Writer tempWriter;
	private OutputStream  out;
	private String value;
	private byte[] content;
	private Connection conn;
	
	public OracleLobHandler(Connection conn,String value)
	{
		this.conn = conn;
		this.value = value;
		isclob = true;
	}
	
	public OracleLobHandler(Connection conn,byte[] content)
	{
		this.conn = conn;
		this.content =  content;
		isblob = true;
		
	}

	@Override
	public Blob createBlob() throws SQLException,IOException {

		blob = BLOB.createTemporary(conn, true,BLOB.DURATION_SESSION);
		blob.open(BLOB.MODE_READWRITE);
		out = blob.setBinaryStream(0L);
		out.write(content,0, content.length);
		out.flush();
		return blob;
	}

	@Override
	public Clob createClob() throws SQLException,IOException {
		clob = CLOB.createTemporary(conn, true,CLOB.DURATION_SESSION);
		clob.open(CLOB.MODE_READWRITE);
		tempWriter = clob.setCharacterStream(0L);
		tempWriter.write(value);
		tempWriter.flush();
		return clob;
	}

	@Override
	public void closeLob() throws SQLException,IOException {
		
		// Only the LOB that was actually created is non-null, so each branch releases just that
		// one.
		if (clob != null) {
			if (tempWriter != null) {
				tempWriter.close();
			}

			clob.close();
			clob.freeTemporary();
		}

		if (blob != null) {
			if (out != null) {
				out.close();
			}

			blob.close();
			blob.freeTemporary();
		}
		conn = null;
	}
	
	@Override
	public boolean isBlob() {
		return isblob;
	}

	@Override
	public boolean isClob() {
		return isclob;
	}
	
}

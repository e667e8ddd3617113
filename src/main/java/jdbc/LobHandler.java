package jdbc;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * 大对象（LOB：large objects）处理接口。
 */
public interface LobHandler {

	/**
	 * 构造一个Blob对象，并设置Blob里的字节数据。
	 * 
	 * @return Blob实例
	 * @throws SQLException
	 * @throws IOException
	 */
	public Blob createBlob() throws SQLException, IOException;

	/**
	 * 如果进行的是Blob操作，则返回true。
	 * 
	 * @return 如果进行的是Blob操作，则返回true
	 */
	public boolean isBlob();

	/**
	 * 构造一个Clob对象，并设置Clob里的字符数据。
	 * 
	 * @return Clob实例
	 * @throws SQLException
	 * @throws IOException
	 */
	public Clob createClob() throws SQLException, IOException;

	/**
	 * 如果进行的是Clob操作，则返回true。
	 * 
	 * @return 如果进行的是Clob操作，则返回true
	 */
	public boolean isClob();

	/**
	 * 关闭Blob/Clob。
	 * 
	 * @throws SQLException
	 * @throws IOException
	 */
	public void closeLob() throws SQLException, IOException;
}

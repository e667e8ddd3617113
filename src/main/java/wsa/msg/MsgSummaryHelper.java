/*
 * Builds a MsgSummary for one receiver by grouping ws_current_msg by msg_type and mapping types 0,
 * 1 and 2 to general, task and warn counts; other types are ignored.
 */
package wsa.msg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public final class MsgSummaryHelper {

	private MsgSummaryHelper() {
	}
	
	public static MsgSummary getMsgSummary(Connection conn, String userId){
		MsgSummary msgSummary = new MsgSummary();
		// Any failure is swallowed, so the caller receives the summary with zero for every count
		// not yet read.
		try (PreparedStatement pstmt = conn.prepareStatement("select a.msg_type, count(a.msg_id) from ws_current_msg a where a.receive_id = ? group by a.msg_type")) {
			pstmt.setString(1, userId);
			ResultSet rs = pstmt.executeQuery();
			while(rs.next()){
				int msgType = rs.getInt(1);
				int count = rs.getInt(2);
				if(msgType == 0) msgSummary.setGeneralCount(count);
				else if(msgType == 1) msgSummary.setTaskCount(count);
				else if(msgType == 2) msgSummary.setWarnCount(count);
			}
			rs.close();
		} catch (Exception e) {
			//ignore.
		}
		
		return msgSummary;
	}

}

/*
 * Builds the handling-history page for one workflow instance and forwards to bizTrack.jsp. It
 * finds the instance by workflow number, entity id and record id in both the live and the archived
 * entity tables, and notes which one matched. It then reads that instance's node-track rows from
 * the matching view into WorkTrack objects. The topic, creation date and tracks are wrapped in a
 * WorkTrackHis and set as the TRACK_RS request attribute. Statements and result sets are closed
 * here; the connection from ConnectionHolder is not.
 */
package wsa.wf;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wsa.annotation.PubEntry;
import wsa.pub.IPubEntry;
import wsa.security.SessionRegistry;
import wsa.security.User;

/**
 * 办理轨迹
 * 
 */
@PubEntry(name = "workflowTrack", chnName = "办理轨迹")
public class WorkTrackEntry implements IPubEntry {
	// 获取最新实例信息
	private static final String GET_LATEST_INSTANCE_SQL = "select x.record_id, x.topic, x.create_time, x.wf_no, x.if_archive from"
			+ " (select a.record_id, a.topic, a.create_time, a.wf_no, 'N' if_archive from wfl_entity a where a.wf_no = ? and a.entity_id = ? and a.record_id = ?"
			+ " union all select a.record_id, a.topic, a.create_time, a.wf_no, 'Y' if_archive from wfl_entity_his a where a.wf_no = ? and a.entity_id = ? and a.record_id = ?) x order by x.create_time desc";

	private Log log = LogFactory.getLog(WorkHanleEntry.class);

	/**
	 * Without a session user, redirects to index.html; a missing or non-numeric record_id gets
	 * HTTP 400 before any database access.
	 */
	public void doEntry(ServletContext scx, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		String wfNo = req.getParameter("wf_no");
		String entityId = req.getParameter("entity_id");
		String record_id = req.getParameter("record_id");
		
		// getuser
		User user = SessionRegistry.getInstance().getUser(req.getSession().getId());
		if( user == null) {
			res.sendRedirect(scx.getContextPath() + "/" + "index.html");
			return;
		}
		long recrodId;
		try {
			recrodId = Long.parseLong(record_id);
		} catch (NumberFormatException e) {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// get db connection
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionHolder.getCurrentConnection();
			ArrayList<WorkTrack> tracks = new ArrayList<WorkTrack>();
			// 查询最新实例信息
			pstmt = conn.prepareStatement(GET_LATEST_INSTANCE_SQL);
			// The same three values are bound twice, once for each half of the union.
			pstmt.setString(1, wfNo);
			pstmt.setString(2, entityId);
			pstmt.setLong(3, recrodId);
			pstmt.setString(4, wfNo);
			pstmt.setString(5, entityId);
			pstmt.setLong(6, recrodId);

			rs = pstmt.executeQuery();
			long recordId = 0;
			String topic = null;
			String createTime = null;
			String ifArchive = null;
			// Only the first row is read; ordering by create_time descending makes it the newest.
			// With no row, recordId stays 0 and ifArchive stays null, so the live view is queried
			// for record 0.
			if (rs.next()) {
				recordId = rs.getLong(1);
				topic = rs.getString(2);
				// getDate keeps only the date part, so its toString gives yyyy-mm-dd.
				createTime = rs.getDate(3).toString();
				wfNo = rs.getString(4);
				ifArchive = rs.getString(5);
			}
			rs.close();
			pstmt.close();

			// 根据是否归档选择查询历史轨迹或当前轨迹
			if ("Y".equals(ifArchive)) {
				pstmt = conn.prepareStatement("select node_id,node_name,time_limit,use_time, yb_name, sb_name, source_type, create_time, finish_time, state, handle_result,remark from v_wf_node_track_his where record_id = ? order by uu_id");
			} else {
				pstmt = conn.prepareStatement("select node_id,node_name,time_limit,use_time, yb_name, sb_name, source_type, create_time, finish_time, state, handle_result,remark from v_wf_node_track where record_id = ? order by uu_id");
			}
			pstmt.setLong(1, recordId);
			rs = pstmt.executeQuery();
			// Each row becomes one WorkTrack, kept in uu_id order.
			while (rs.next()) {
				WorkTrack wt = new WorkTrack();
				wt.setNodeId(rs.getString(1));
				wt.setNodeName(rs.getString(2));
				wt.setTimelimt(rs.getBigDecimal(3));
				wt.setUsetime(rs.getBigDecimal(4));
				wt.setYbName(rs.getString(5));
				wt.setSbName(rs.getString(6));
				wt.setSourceType(rs.getString(7));
				wt.setCreateTime(rs.getString(8));
				wt.setFinishTime(rs.getString(9));
				wt.setStatus(rs.getString(10));
				wt.setHandleResult(rs.getString(11));
				wt.setRemark(rs.getString(12));
				tracks.add(wt);
			}
			rs.close();
			pstmt.close();
			WorkTrackHis wth = new WorkTrackHis();
			wth.setCreateTime(createTime);
			wth.setTopic(topic);
			wth.setTracks(tracks);

			// 办理轨迹
			req.setAttribute("TRACK_RS", wth);

		} catch (SQLException e) {
			log.error(e);
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		req.getRequestDispatcher("/frmwrk/workflow/bizTrack.jsp").forward(req, res);
	}

}

/*
 * Builds the workflow handling page for the logged-in user, then forwards to the handling JSP. It
 * first settles which node-track entry (uu_id) to work on: either the submitted uuId, or the
 * user's current track found through WorkFlow from workflow number, entity id and node sequence.
 * From the active track row it reads the record, node, entity and workflow number. It then loads
 * the workflow definition and the node's flags and form, and collects the node's field
 * permissions. It asks WorkFlow for the user's current node to build the selectable paths.
 * Everything reaches the JSP as request attributes. The connection comes from ConnectionHolder and
 * is not closed here; only statements and result sets are.
 */
package wsa.wf;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;

import message.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.LabelValue;
import util.StringUtils;

import wsa.annotation.PubEntry;
import wsa.pub.IPubEntry;
import wsa.security.SessionRegistry;
import wsa.security.User;
import wsa.wf.model.WorkFlowDefination;
import wsa.wf.model.WorkFlowForm;
import wsa.wf.model.WorkFlowNode;

/**
 * 工作办理
 *
 */
@PubEntry(name="workhandle",chnName="工作办理")
public class WorkHanleEntry implements IPubEntry {
	private Log log = LogFactory.getLog(WorkHanleEntry.class);

	/**
	 * A request without a session user is redirected to index.html and nothing else runs; a
	 * NumberFormatException from parsing uuId or nodeseq is not caught and leaves the method.
	 */
	public void doEntry(ServletContext scx, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		// getuser
		User user = SessionRegistry.getInstance().getUser(req.getSession().getId());
		if( user == null) {
			res.sendRedirect(scx.getContextPath() + "/" + "index.html");
			return;
		}
		// get param
		String uuId = req.getParameter("uuId");

		// get db connection
		Connection conn = null;
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Stays 0 when no active track row matches uu_id, and is still published as the recordId
		// attribute.
		long recordId = 0;
		long uu_id = 0;
		try {
			conn = ConnectionHolder.getCurrentConnection();
			// 从提交过来的uuid进行办理, 从首页进行办理
			if (StringUtils.isEmpty(uuId)) {
				String genwfno = req.getParameter("genwfno");
				String entityid = req.getParameter("entityid");
				String nodeseq = req.getParameter("nodeseq");
				uu_id = WorkFlow.getCurrentUserWorkflowTrack(conn, genwfno, entityid, Integer.parseInt(nodeseq),user);
				// A result of 0 means no queued track was found for this user, reported with the
				// localized message.
				if (uu_id == 0) {
					ResourceBundle resBundle = Messages.getBundle(user.getLocale());
					throw new ServletException(resBundle.getString("workflow.noqueueinstancetryagain"));
				}
				// Rewritten so the uuId attribute set after the try carries the resolved id.
				uuId = String.valueOf(uu_id);
			} else {
				uu_id = Long.parseLong(uuId);
			}

			ArrayList<LabelValue> paths = new ArrayList<LabelValue>();

			// 查询实例信息
			pstmt = conn.prepareStatement("select a.record_id, a.node_id, c.entity_id, c.wf_no, c.topic from wfl_node_track a, wfl_node b, wfl_entity c where a.node_id = b.node_id and a.record_id = c.record_id and a.uu_id = ? and a.state in (0, 1)");
			pstmt.setLong(1, uu_id);
			rs = pstmt.executeQuery();
			int node_id = 0;
			String entity_id = null;
			String wf_no = null;
			String topic = null;
			if (rs.next()) {
				recordId = rs.getLong(1);
				node_id = rs.getInt(2);
				entity_id = rs.getString(3);
				wf_no = rs.getString(4);
				topic = rs.getString(5);
			}
			// Closed here because pstmt and rs are reused for the next query, and the finally
			// block only closes the last ones.
			rs.close();
			pstmt.close();

			// query workflow defination
			WorkFlowDefination wfDef = WorkFlowHelper.getWorkFlowDefination(wf_no);
			if (wfDef == null) {
				log.error(wf_no + " not found!");
				throw new ServletException(wf_no + " not found!");
			}
			
			// 当前节点信息
			WorkFlowNode workFlowNode = wfDef.getNode(node_id);
			boolean iscoSign = workFlowNode.isCosign();
			boolean isRepeal = workFlowNode.isRepeal();
			boolean isBack = workFlowNode.isBack();
			String form_url = null;
			// The form is optional; without one, form_url stays null and no parameters are
			// appended.
			WorkFlowForm flowForm = workFlowNode.getForm();
			if (flowForm != null) {
				form_url = flowForm.getFormPage();
			}
			
			// 获取节点权限
			pstmt = conn.prepareStatement("select a.field_name,a.state from wfl_field_perm a where a.node_id = ? order by a.state");
			pstmt.setInt(1, node_id);
			StringBuilder invisible = new StringBuilder();
			StringBuilder readonly = new StringBuilder();
			StringBuilder required = new StringBuilder();
			rs = pstmt.executeQuery();
			int i = 0,j = 0,k = 0;
			while (rs.next()) {
				String fieldName = rs.getString(1);
				int state = rs.getInt(2); // 状态
				if (state == 0) {
					// The counters put a comma only before the second and later names of each
					// list.
					if (i > 0) {
						invisible.append(",");
					}
					invisible.append(fieldName);
					i ++;
				} else if (state == 1) {
					if (j > 0) {
						readonly.append(",");
					}
					readonly.append(fieldName);
					j++;
				} else if (state == 3) {
					if (k > 0) {
						required.append(",");
					}
					required.append(fieldName);
					k++;
				}
			}
			rs.close();
			pstmt.close();
			
			// 路径与表单相关信息
			CurrentNode cnode = WorkFlow.getCurNode(conn, wf_no, entity_id, user);
			if (cnode == null) {
				ResourceBundle resBundle = Messages.getBundle(user.getLocale());
				throw new ServletException(resBundle.getString("workflow.noqueueinstancetryagain"));
			}
			int pathId = cnode.getPathId();
			int objType = cnode.getObjType();
			int nodeId = cnode.getNodeId();
			int nodeSeq = cnode.getNodeSeq();
			String pathName = cnode.getPathName();
			String wfGenno = wfDef.getWorkflowGenNo();

			// 对表单地址拼参数
			if (form_url != null) {
				// Appends with "&" if a query string exists, else starts one. For example,
				// "form.jsp?x=1" becomes "form.jsp?x=1&wf_no=G&entity_id=E", where G is the
				// definition's generated number, not the track's wf_no.
				if (form_url.indexOf("?") != -1) {
					form_url = form_url + "&wf_no=" + wfGenno + "&entity_id=" + entity_id;
				} else {
					form_url = form_url + "?wf_no=" + wfGenno + "&entity_id=" + entity_id;
				}
			}

			// The current node's path is always first, with its path id as value; the back and
			// repeal choices follow with the fixed values "backsuper" and "repeal".
			paths.add(new LabelValue(pathName, String.valueOf(pathId)));

			if (isBack)
				paths.add(new LabelValue("退回上一环节", "backsuper"));
			if (isRepeal)
				paths.add(new LabelValue("撤销重办", "repeal"));

			// set request attribute
			req.setAttribute("workflow_paths", paths);
			req.setAttribute("form_url", form_url);
			req.setAttribute("co_sign", String.valueOf(iscoSign));

			req.setAttribute("dest_node", String.valueOf(cnode.getDestNode()));
			req.setAttribute("pathId", String.valueOf(pathId));
			req.setAttribute("nodeId", String.valueOf(nodeId));
			req.setAttribute("nodeSeq", String.valueOf(nodeSeq));
			req.setAttribute("objType", String.valueOf(objType));
			req.setAttribute("skip", String.valueOf(cnode.isSkip() ? "1" : "0"));
			req.setAttribute("wf_no", wf_no);
			req.setAttribute("topic", topic);
			req.setAttribute("entityId", entity_id);

			req.setAttribute("invisible_perm", invisible.toString());
			req.setAttribute("readonly_perm", readonly.toString());
			req.setAttribute("required_perm", required.toString());

		} catch (SQLException e) {
			log.error(e);
			throw new ServletException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(pstmt);
		}
		// Reached only when no exception left the try block.
		req.setAttribute("recordId", String.valueOf(recordId));
		req.setAttribute("uuId", uuId);
		req.getRequestDispatcher("/frmwrk/workflow/workHandle.jsp").forward(req, res);
	}

}

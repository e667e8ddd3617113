/*
 * Answers login-related requests: changing the current user's password, yes-or-no permission
 * checks for an operation, and writing the data-scope values a user may see for an operation. User
 * type drives each path: type 3 cannot change its password, type 1 passes every permission check,
 * type 2 fails every check, and only type 0 gets data scopes. The first two methods return their
 * result as a string for the caller to send, while getDataScopes writes XML straight into the
 * message context's response buffer.
 */
package wsa.handler;

import dao.DAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jdbc.ConnectionHolder;
import jdbc.JdbcUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wsa.connector.ConnectorException;
import wsa.context.MessageContext;
import wsa.meta.MetaManager;
import wsa.model.ScopeInfo;
import wsa.model.WSOperation;
import wsa.security.AuthorizationManager;
import wsa.security.PasswordFactory;
import wsa.security.PwdEncodeProvider;
import wsa.security.User;
import wsa.xml.XmlBufferWriter;

public class LoginHandler {

    private static final Log log = LogFactory.getLog(LoginHandler.class);

    /**
     * Returns "1" on success or a message for the user otherwise; database errors come back as
     * their message text instead of being thrown. The old password is checked by encoding it with
     * the configured provider and matching it against the stored value for an enabled user, and
     * the update runs only after that match. The connection belongs to the current thread's holder
     * and is not closed here.
     */
    public String editPassword(HttpServletRequest request, User user, DAO dao) throws ConnectorException {

        if (user.getUserType() == 3) {
            throw new ConnectorException("公共账号不能修改密码,请与管理员联系。");
        }
        Connection conn = ConnectionHolder.getCurrentConnection();
        String j_password = request.getParameter("j_password");
        String j_newpwd = request.getParameter("j_newpwd");

        // Length is measured after trimming but the untrimmed value is stored, so "  ab  " is
        // rejected as two characters while " abcd" passes and keeps its space.
        if (j_newpwd != null && j_newpwd.trim().length() >= 4) {

            String userid = user.getUserId();

            String cipherpwd = null;
            String ciphernewpwd = null;
            try {
                PwdEncodeProvider pep = PasswordFactory.getInstance().getProvider();
                cipherpwd = pep.encode(j_password);
                ciphernewpwd = pep.encode(j_newpwd);
            } catch (Exception e) {
                throw new ConnectorException(e);
            }

            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                pstmt = conn.prepareStatement("select USER_ID from ws_user where ENABLE=1 AND USER_ID = ? and password = ?");
                pstmt.setString(1, userid);
                pstmt.setString(2, cipherpwd);
                rs = pstmt.executeQuery();
                if (!rs.next()) {
                    rs.close();
                    pstmt.close();
                    return "您的旧密码错误，请重试。";
                }
                rs.close();
                pstmt.close();

                pstmt = conn.prepareStatement("update ws_user set password = ?  where USER_ID = ?");
                pstmt.setString(1, ciphernewpwd);
                pstmt.setString(2, userid);
                pstmt.executeUpdate();
                pstmt.close();

                return "1";
            } catch (SQLException e) {
                log.error(e);
                return e.getMessage();
            } finally {
                JdbcUtils.closeResultSet(rs);
                JdbcUtils.closeStatement(pstmt);
            }

        } else {
            return "您的新密码太短，请重试。";
        }
    }

    /**
     * Returns "1" or "0" as text; missing namespace or operation parameters always give "0" before
     * the user type is checked.
     */
    public String hasPermission(HttpServletRequest request, User user) throws ConnectorException {
        String namespace = request.getParameter("namespace");
        String operation = request.getParameter("operation");
        if (namespace == null || operation == null) {
            return "0";
        }

        if (2 == user.getUserType()) {
            return "0";
        }
        if (1 == user.getUserType()) {
            return "1";
        }
        // Users of any other type are decided by the authorization manager for that namespace and
        // operation.
        try {
            if (AuthorizationManager.getInstance().implies(user.getUserId(), namespace, operation)) {
                return "1";
            } else {
                return "0";
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }

    }

    /**
     * Writes nothing unless the context carries namespace, operation and a type 0 user, and the
     * operation is marked scopeable with a scope list. It then emits a scopes element with one
     * child per scope number, whose text joins that user's values with commas in the set's
     * iteration order, so values A and B give A,B.
     */
    public void getDataScopes(MessageContext msgContext) throws ConnectorException {

        String namespace = (String) msgContext.getAttribute("namespace");
        String operation = (String) msgContext.getAttribute("operation");
        if (namespace == null || operation == null) {
            return;
        }

        User user = msgContext.getUser();
        if (user == null) {
            return;
        }

        // 只有用户类型为 0 时才输出数据权限。
        if (0 != user.getUserType()) {
            return;
        }
        
        MetaManager metaMgr = MetaManager.getInstance();
        AuthorizationManager authMgr = AuthorizationManager.getInstance();
        WSOperation wso = metaMgr.getWsOperation(namespace, operation);
        XmlBufferWriter xbw = msgContext.getResponseEnv();

        if (wso.isScopeable()) { //支持数据权限。
            List<ScopeInfo> scopes = wso.getScopes();
            if (scopes != null) {
                String userId = user.getUserId();
                xbw.writeStartElement("scopes");
                Iterator<ScopeInfo> it = scopes.iterator();
                StringBuilder sb = new StringBuilder();
                while (it.hasNext()) {
                    ScopeInfo scopeInfo = it.next();
                    String scopeno = scopeInfo.getScopeNo();
                    Set<String> values = authMgr.getScopeValues(scopeno, userId);
                    // Scopes with no value set or an empty one get no child element, though the
                    // scopes element itself is still written.
                    if (values == null) {
                        continue;
                    }
                    sb.setLength(0);
                    String[] strs = values.toArray(new String[0]);
                    int len = strs.length;
                    if (len == 0) {
                        continue;
                    }
                    for (int i = 0; i < len; i++) {
                        if (i > 0) {
                            sb.append(",");
                        }
                        sb.append(strs[i]);
                    }
                    xbw.writeStartElement(scopeno);
                    xbw.writeCharacters(sb.toString());
                    xbw.writeEndElement();
                }
                xbw.writeEndElement();
            }
        }
    }
}

/*
 * Lets an operator view and remove the WebDAV locks held by the shared lock manager, answering in
 * the usual XML envelope named after the operation plus Response. Neither operation uses the
 * database, so both drop the thread's connection holder first.
 */
package wsa.handler;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jdbc.ConnectionHolder;

import util.DateUtils;
import util.LabelValue;

import wsa.connector.ConnectorException;
import wsa.context.MessageContext;
import wsa.model.InMessage;
import wsa.model.ParamInMessage;
import wsa.transport.wedav.DAVLockManager;
import wsa.transport.wedav.LockInfo;
import wsa.xml.XmlBufferWriter;

public class WebDAVLockHandler {

    /**
     * Emits one row per current lock with its path, owner, remote address, creation time and
     * expiry time, both times formatted to the minute. An empty lock list still gives an empty
     * rows element.
     */
    public void listLocks(MessageContext msgContext) throws ConnectorException {
        ConnectionHolder.removeObjectHolder();
        InMessage im = msgContext.getInMsg();
        XmlBufferWriter xbw = msgContext.getResponseEnv();
        String operationResponse = im.getOperation() + "Response";
        xbw.writeStartElement(operationResponse);
        xbw.writeAttribute("xmlns", im.getNamespace());
        xbw.writeStartElement("rows");

        DAVLockManager mgr = DAVLockManager.getInstance();
        List<LockInfo> locks = mgr.getLocks();
        Iterator<LockInfo> it = locks.iterator();
        while (it.hasNext()) {
            LockInfo lock = it.next();
            xbw.writeStartElement("row");
            xbw.writeStartElement("path");
            xbw.writeCharacters(lock.getPath());
            xbw.writeEndElement();
            xbw.writeStartElement("owner");
            xbw.writeCharacters(lock.getOwner());
            xbw.writeEndElement();
            xbw.writeStartElement("remoteAddr");
            xbw.writeCharacters(lock.getRemoteAddr());
            xbw.writeEndElement();
            xbw.writeStartElement("createDate");
            xbw.writeCharacters(DateUtils.dateToString("yyyy-MM-dd HH:mm", lock.getCreationDate()));
            xbw.writeEndElement();
            xbw.writeStartElement("expiresAt");
            // Expiry is held as milliseconds, so it is wrapped in a Date before formatting.
            xbw.writeCharacters(DateUtils.dateToString("yyyy-MM-dd HH:mm", new Date(lock.getExpiresAt())));
            xbw.writeEndElement();
            xbw.writeEndElement();
        }

        xbw.writeEndElement();

        xbw.writeEndElement();
    }

    /**
     * Removes the lock for the path given as the first parameter and always answers svl 1,
     * whatever the manager did with that path.
     */
    public void killLock(MessageContext msgContext) throws ConnectorException {
        ConnectionHolder.removeObjectHolder();
        ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
        XmlBufferWriter xbw = msgContext.getResponseEnv();
        String operationResponse = pim.getOperation() + "Response";
        xbw.writeStartElement(operationResponse);
        xbw.writeAttribute("xmlns", pim.getNamespace());
        String path = ((LabelValue) pim.getVls().get(0)).getValue();
        DAVLockManager mgr = DAVLockManager.getInstance();
        mgr.removeLock(path);
        xbw.writeStartElement("svl");
        xbw.writeCharacters(1);
        xbw.writeEndElement();
        xbw.writeEndElement();
    }
}

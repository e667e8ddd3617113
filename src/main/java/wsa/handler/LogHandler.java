/*
 * Lists, shows, deletes and zips log files from three places chosen by a type code: the directory
 * of the log4j file appender, the logs directory under catalina.home, and the logs directory under
 * wordserver.home. Each XML-answering operation wraps its output in an element named after the
 * operation plus Response, carrying the request namespace, in the message context's response
 * buffer. The delete, view and download operations take file paths as parameters and act on a path
 * only if isLogFile places it in one of those same three directories. None of the operations use
 * the database, so each drops the thread's connection holder near its start.
 */
package wsa.handler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import jdbc.ConnectionHolder;

import message.Messages;

import util.IOUtils;
import util.LabelValue;
import util.StringUtils;
import util.TripleValues;

import wsa.connector.ConnectorException;
import wsa.context.MessageContext;
import wsa.model.DownloadInMessage;
import wsa.model.ParamInMessage;
import wsa.xml.XmlBufferWriter;

public class LogHandler {

    /**
     * Type codes arrive as the first parameter of listLogFiles and pick its branch; any other
     * value yields an empty response element.
     */
    private static final String APPLCATION_TYPE = "1";

    private static final String SERVER_TYPE = "2";

    private static final String WORDAPP_TYPE = "3";

    /**
     * Builds a rows element with one row per matching file, giving absolute path, name, a
     * formatted size and the modification time to the second. The rows element is written only
     * when the chosen directory exists, so a missing directory gives an empty response rather than
     * an error.
     */
    public void listLogFiles(MessageContext msgContext) throws ConnectorException {
        // 逻辑不需要数据库操作，清理一下。
        ConnectionHolder.removeObjectHolder();
        ParamInMessage im = (ParamInMessage) msgContext.getInMsg();
        String type = ((LabelValue) im.getVls().get(0)).getValue();
        XmlBufferWriter xbw = msgContext.getResponseEnv();
        String operationResponse = im.getOperation() + "Response";
        xbw.writeStartElement(operationResponse);
        xbw.writeAttribute("xmlns", im.getNamespace());
        if (APPLCATION_TYPE.equals(type)) {
            Messages msgs = Messages.getInstance();
            String logfile = msgs.getProperty("log4j.properties", "log4j.appender.logfile.File");
            msgs.removeProperties("log4j.properties");
            // Splits the configured appender path at its last forward slash, falling back to a
            // backslash, so both path styles give a directory and a file name.
            int index = logfile.lastIndexOf('/');
            if (index == -1) {
                index = logfile.lastIndexOf('\\');
            }
            // With no separator the directory is empty and does not exist, matching isLogFile.
            String logpath = logfile.substring(0, Math.max(index, 0));
            // With index -1 this is the whole configured value, so the name test below still
            // works.
            String lfile = logfile.substring(index + 1);
            File dir = new File(logpath);
            if (dir.exists()) {
                File[] fs = dir.listFiles();

                xbw.writeStartElement("rows");
                for (int i = 0; i < fs.length; i++) {
                    File f = fs[i];
                    String name = f.getName();
                    // A prefix match rather than equality also lists rolled copies whose names
                    // extend the configured name, such as the name followed by .1.
                    if (name.startsWith(lfile)) {
                        xbw.writeStartElement("row");
                        xbw.writeStartElement("LOG_PATH");
                        xbw.writeCharacters(f.getAbsolutePath());
                        xbw.writeEndElement();
                        xbw.writeStartElement("LOG_NAME");
                        xbw.writeCharacters(name);
                        xbw.writeEndElement();
                        xbw.writeStartElement("LOG_SIZE");
                        String size = StringUtils.formatBitSize(f.length());
                        // Drops a trailing .00 so whole sizes read shorter; a formatted 512.00
                        // becomes 512.
                        if (size.endsWith(".00")) {
                            size = size.substring(0, size.length() - 3);
                        }
                        xbw.writeCharacters(size);
                        xbw.writeEndElement();
                        xbw.writeStartElement("MODIFY_TIME");
                        // Timestamp text ends in fractional seconds, so cutting at the last dot
                        // turns hh:mm:ss.0 into hh:mm:ss.
                        String time = new Timestamp(f.lastModified()).toString();
                        int ind = time.lastIndexOf('.');
                        if (ind != -1) {
                            time = time.substring(0, ind);
                        }
                        xbw.writeCharacters(time);
                        xbw.writeEndElement();
                        xbw.writeEndElement();
                    }
                }
                xbw.writeEndElement();
            }
        } else if (SERVER_TYPE.equals(type)) {
            ServletContext scx = (ServletContext) msgContext.getAttribute("SERVLET_CONTEXT");
            String serverInfo = scx.getServerInfo().toLowerCase();
            // Server logs are listed only when the container reports itself as Tomcat; otherwise
            // no rows element is written at all.
            if (serverInfo.indexOf("tomcat") != -1) {
                String serverDir = System.getProperty("catalina.home");
                File dir = new File(serverDir, "logs");
                if (dir.exists()) {
                    File[] fs = dir.listFiles();
                    xbw.writeStartElement("rows");
                    for (int i = 0; i < fs.length; i++) {
                        File f = fs[i];
                        String name = f.getName();
                        // Only names ending in log are listed here, matching the rule isLogFile
                        // applies to this directory.
                        if (name.endsWith("log")) {
                            xbw.writeStartElement("row");
                            xbw.writeStartElement("LOG_PATH");
                            xbw.writeCharacters(f.getAbsolutePath());
                            xbw.writeEndElement();
                            xbw.writeStartElement("LOG_NAME");
                            xbw.writeCharacters(name);
                            xbw.writeEndElement();
                            xbw.writeStartElement("LOG_SIZE");
                            String size = StringUtils.formatBitSize(f.length());
                            if (size.endsWith(".00")) {
                                size = size.substring(0, size.length() - 3);
                            }
                            xbw.writeCharacters(size);
                            xbw.writeEndElement();
                            xbw.writeStartElement("MODIFY_TIME");
                            String time = new Timestamp(f.lastModified()).toString();
                            int ind = time.lastIndexOf('.');
                            if (ind != -1) {
                                time = time.substring(0, ind);
                            }
                            xbw.writeCharacters(time);
                            xbw.writeEndElement();
                            xbw.writeEndElement();
                        }
                    }
                    xbw.writeEndElement();
                }

            }
        } else if (WORDAPP_TYPE.equals(type)) {
            Messages msgs = Messages.getInstance();
            String wordserverhome = msgs.getProperty("wordserver.home");
            File dir = new File(wordserverhome, "logs");
            if (dir.exists()) {
                File[] fs = dir.listFiles();
                xbw.writeStartElement("rows");
                // Unlike the other two sources, every entry in this directory is listed with no
                // name filter.
                for (int i = 0; i < fs.length; i++) {
                    File f = fs[i];
                    String name = f.getName();
                    xbw.writeStartElement("row");
                    xbw.writeStartElement("LOG_PATH");
                    xbw.writeCharacters(f.getAbsolutePath());
                    xbw.writeEndElement();
                    xbw.writeStartElement("LOG_NAME");
                    xbw.writeCharacters(name);
                    xbw.writeEndElement();
                    xbw.writeStartElement("LOG_SIZE");
                    String size = StringUtils.formatBitSize(f.length());
                    if (size.endsWith(".00")) {
                        size = size.substring(0, size.length() - 3);
                    }
                    xbw.writeCharacters(size);
                    xbw.writeEndElement();
                    xbw.writeStartElement("MODIFY_TIME");
                    String time = new Timestamp(f.lastModified()).toString();
                    int ind = time.lastIndexOf('.');
                    if (ind != -1) {
                        time = time.substring(0, ind);
                    }
                    xbw.writeCharacters(time);
                    xbw.writeEndElement();
                    xbw.writeEndElement();
                }
                xbw.writeEndElement();
            }
        }

        // Closes the operation response element opened above, whatever branch ran.
        xbw.writeEndElement();

    }

    /**
     * Every parameter value is treated as a file path; each one that exists and passes isLogFile
     * is deleted, and the rest are skipped silently. The answer is always svl 1, whether or not
     * anything was deleted.
     */
    public void deleteLogFile(MessageContext msgContext) throws ConnectorException {
        // 逻辑不需要数据库操作，清理一下。
        ConnectionHolder.removeObjectHolder();
        ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
        XmlBufferWriter xbw = msgContext.getResponseEnv();
        String operationResponse = pim.getOperation() + "Response";
        xbw.writeStartElement(operationResponse);
        xbw.writeAttribute("xmlns", pim.getNamespace());
        List<LabelValue> list = pim.getVls();
        Iterator<LabelValue> it = list.iterator();
        while (it.hasNext()) {
            LabelValue lv = it.next();
            String logpath = lv.getValue();
            File f = new File(logpath);
            if (f.exists() && isLogFile(f)) {
                f.delete();
            }
        }
        xbw.writeStartElement("svl");
        xbw.writeCharacters(1);
        xbw.writeEndElement();
        xbw.writeEndElement();
    }

    /**
     * Returns the whole file, decoded as UTF-8, inside a CDATA section of svl. If the path does
     * not exist or fails isLogFile, the response element is written empty.
     */
    public void viewLogFile(MessageContext msgContext) throws ConnectorException {
        // 逻辑不需要数据库操作，清理一下。
        ConnectionHolder.removeObjectHolder();
        ParamInMessage pim = (ParamInMessage) msgContext.getInMsg();
        XmlBufferWriter xbw = msgContext.getResponseEnv();
        String operationResponse = pim.getOperation() + "Response";
        xbw.writeStartElement(operationResponse);
        xbw.writeAttribute("xmlns", pim.getNamespace());
        String logpath = ((LabelValue) pim.getVls().get(0)).getValue();
        File f = new File(logpath);
        if (f.exists() && isLogFile(f)) {
            StringBuilder sb = new StringBuilder(100);
            try {
                FileInputStream fis = new FileInputStream(f);
                try {
                    sb.append(IOUtils.inputStream2String(fis, StandardCharsets.UTF_8));
                } finally {
                    fis.close();
                }
            } catch (Exception e) {
                // Any read or decode failure is wrapped so the caller sees a ConnectorException
                // rather than a partial svl.
                throw new ConnectorException(e);
            }
            xbw.writeStartElement("svl");
            xbw.writeCData(sb.toString());
            xbw.writeEndElement();
        }
        xbw.writeEndElement();
    }

    public void downLogFile(MessageContext msgContext) throws ConnectorException {
        // Marks the response as handled here, since this operation streams a zip to the HTTP
        // response instead of filling the XML buffer.
        msgContext.setResponseWritten(true);
        //不需要数据库操作，清理之。
        ConnectionHolder.removeObjectHolder();
        DownloadInMessage dim = (DownloadInMessage) msgContext.getInMsg();
        // The path is the third value of the first download parameter.
        String logpath = ((TripleValues<?, ?, String>) dim.getParams().get(0)).getThree();
        File f = new File(logpath);
        if (f.exists() && isLogFile(f)) {
            HttpServletResponse response = (HttpServletResponse) msgContext.getAttribute("HTTP_RESPONSE");
            // The download name is the current time in milliseconds plus .zip, while the entry
            // inside keeps the log's own name and modification time.
            response.setHeader("Content-Disposition", "attachment; filename=" + System.currentTimeMillis() + ".zip");
            try {
                OutputStream os = response.getOutputStream();
                ZipOutputStream zos = new ZipOutputStream(os);
                try {
                    ZipEntry ze = new ZipEntry(f.getName());
                    // No size is set: a deflated entry takes whatever the log holds while it is
                    // copied, so a log that grows or shrinks meanwhile still gives a valid zip.
                    ze.setTime(f.lastModified());
                    zos.putNextEntry(ze);
                    InputStream is = new BufferedInputStream(new FileInputStream(f));
                    try {
                        IOUtils.copy(is, zos);
                    } finally {
                        is.close();
                    }
                } finally {
                    // Closing the zip stream writes its central directory and also closes the
                    // servlet output stream beneath it.
                    zos.close();
                }
                os.flush();
                os.close();
            } catch (IOException e) {
                throw new ConnectorException(e);
            }
        }
    }

    /**
     * Decides whether a path is one of the log files the listing would show, returning false on
     * any IOException or for a path with no parent. Canonical forms are compared so that dot-dot
     * segments or links cannot place a file outside the three directories. A file qualifies if it
     * sits in the log4j appender directory with a name starting with the appender file name, or in
     * catalina.home/logs with a name ending in log, or anywhere directly inside
     * wordserver.home/logs.
     */
    private static boolean isLogFile(File f) {
        try {
            File file = f.getCanonicalFile();
            File parent = file.getParentFile();
            if (parent == null) {
                return false;
            }
            String name = file.getName();
            Messages msgs = Messages.getInstance();
            String logfile = msgs.getProperty("log4j.properties", "log4j.appender.logfile.File");
            msgs.removeProperties("log4j.properties");
            if (logfile != null) {
                int index = logfile.lastIndexOf('/');
                if (index == -1) {
                    index = logfile.lastIndexOf('\\');
                }
                // A configured value with no separator skips this rule entirely, in line with the
                // empty directory listLogFiles uses for that case.
                if (index != -1 && name.startsWith(logfile.substring(index + 1))
                        && parent.equals(new File(logfile.substring(0, index)).getCanonicalFile())) {
                    return true;
                }
            }
            String serverDir = System.getProperty("catalina.home");
            // This rule depends only on catalina.home being set, not on the server info checked
            // when listing.
            if (serverDir != null && name.endsWith("log")
                    && parent.equals(new File(serverDir, "logs").getCanonicalFile())) {
                return true;
            }
            String wordserverhome = msgs.getProperty("wordserver.home");
            return parent.equals(new File(wordserverhome, "logs").getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }
}

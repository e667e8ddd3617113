/*
 * Reads the transport settings of an incoming servlet request into a RequestInfo: the request and
 * response stream types, a checkpoint flag, and the namespace and operation taken from the path.
 * It also sets the response content type and UTF-8 encoding to match. Outgoing payloads are
 * rendered as XML, JSON or plain text according to a MessageType and written as UTF-8 bytes; JSON
 * payloads, and XML payloads that are not already an XmlBufferWriter, have their collections, maps
 * and Pagination data emptied once rendered. Faults are written in the same three shapes: an XML
 * envelope, a small JSON object, or a semicolon-joined line.
 */
package wsa.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.StringUtils;

import wsa.connector.ConnectorException;
import wsa.model.MessageType;
import wsa.model.Pagination;
import wsa.xml.XmlBufferWriter;

public class TransportUtils
{
  private static final String REQ_STREAM_TYPE_KEY = "req-stream-type";

  private static final String RES_STREAM_TYPE_KEY = "res-stream-type";

  private static final String RES_XML_KEY = "response-xml";

  private static final String CHECKPOINT_TYPE_KEY = "checkpoint-type";

  private static final String JSON_TYPE = "json";

  private static final String XML_TYPE = "xml";

  private static final String HTML_TYPE = "html";

  private static final String CHAR_SET_ENCODING = "charset";

  private static final char DOUBLE_QUOTES = '\"';

  private static final char[] ESCAPE_DOUBLE_QUOTES = new char[] { '\\', '\"' };

  /**
   * Extracts the charset parameter from a Content-Type value, matching "charset" case-sensitively
   * and returning "UTF-8" when it is absent; for example "text/html; charset=\"GBK\"; q=1" yields
   * GBK once the quotes are stripped, while a literal null charset returns null.
   */
  public static String getCharSetEncoding(String contentType)
  {
    int index = contentType.indexOf(CHAR_SET_ENCODING);

    if (index == -1)
    {
      return "UTF-8";
    }

    int indexOfEq = contentType.indexOf("=", index);
    int indexOfSemiColon = contentType.indexOf(";", indexOfEq);

    String value;

    // The value runs up to the next semicolon if there is one after the equals sign, otherwise to
    // the end of the string.
    if (indexOfSemiColon > 0)
    {
      value = contentType.substring(indexOfEq + 1, indexOfSemiColon);
    }
    else
    {
      value = contentType.substring(indexOfEq + 1, contentType.length()).trim();
    }

    value = value.replaceAll("\"", "");

    if ("null".equalsIgnoreCase(value))
    {
      return null;
    }

    return value.trim();
  }

  /**
   * Trims the name and matches it case-insensitively; a null or blank name, or any name other than
   * xml, json or html, falls back to TEXT.
   */
  private static MessageType getMessageType(String streamType)
  {
    MessageType msgType = null;

    if (StringUtils.trimToNull(streamType) == null)
    {
      msgType = MessageType.TEXT;
    }
    else
    {
      streamType = streamType.trim();

      if (streamType.equalsIgnoreCase(XML_TYPE))
      {
        msgType = MessageType.XML;
      }
      else if (streamType.equalsIgnoreCase(JSON_TYPE))
      {
        msgType = MessageType.JSON;
      }
      else if (streamType.equalsIgnoreCase(HTML_TYPE))
      {
        msgType = MessageType.HTML;
      }
      else
      {
        msgType = MessageType.TEXT;
      }
    }

    return msgType;
  }

  /**
   * Each setting is looked up as a header first and then as a request parameter, so a header wins
   * when both are present.
   */
  public static RequestInfo parseRequestInfo(HttpServletRequest req, HttpServletResponse res)
  {
    RequestInfo reqInfo = new RequestInfo();
    // get request type
    String reqStreamType = req.getHeader(REQ_STREAM_TYPE_KEY);

    if (reqStreamType == null)
    {
      reqStreamType = req.getParameter(REQ_STREAM_TYPE_KEY);
    }

    MessageType reqMsgType = getMessageType(reqStreamType);

    // get the response type
    String resStreamType = req.getHeader(RES_STREAM_TYPE_KEY);

    if (resStreamType == null)
    {
      resStreamType = req.getParameter(RES_STREAM_TYPE_KEY);
    }

    // The legacy response-xml flag is consulted only as a header, and only its exact value "1"
    // selects XML output.
    if (resStreamType == null)
    {
      String responseXml = req.getHeader(RES_XML_KEY);

      if ("1".equals(responseXml))
      {
        resStreamType = XML_TYPE;
      }
    }

    MessageType resMsgType = getMessageType(resStreamType);

    // set content type
    if (resMsgType == MessageType.JSON)
    {
      res.setContentType(ContentTypeUtil.getContentType(HTML_TYPE));
    }
    else if (resMsgType == MessageType.XML)
    {
      res.setContentType(ContentTypeUtil.getContentType(XML_TYPE));
    }
    else if (resMsgType == MessageType.HTML)
    {
      res.setContentType(ContentTypeUtil.getContentType(HTML_TYPE));
    }

    String checkpoint = req.getHeader(CHECKPOINT_TYPE_KEY);

    if (checkpoint == null)
    {
      checkpoint = req.getParameter(CHECKPOINT_TYPE_KEY);
    }

    // Any value, including an empty one, turns the checkpoint flag on; only a complete absence
    // leaves it off.
    if (checkpoint != null)
    {
      reqInfo.setCheckpointType(true);
    }

    res.setCharacterEncoding("UTF-8");

    String pathInfo = req.getPathInfo();

    // A path of "/ns/op" splits into ["", "ns", "op"] and "ns/op" into ["ns", "op"]; a null path
    // or a bare "/" gives an empty array and is rejected below.
    String[] parts = pathInfo == null ? new String[0] : pathInfo.split("/");

    if (parts == null || parts.length == 0)
    {
      throw new IllegalArgumentException("Illegal Request Url is:" + req.getRequestURI());
    }

    String namespace = null;

    String operation = null;

    String firststr = parts[0];

    // A leading slash produces an empty first element, so three elements are needed; any segments
    // after the operation are ignored.
    if (StringUtils.trimToNull(firststr) == null)
    {
      if (parts.length < 3)
      {
        throw new IllegalArgumentException("Illegal Request Url is:" + req.getRequestURI());
      }

      namespace = StringUtils.trimToNull(parts[1]);

      operation = StringUtils.trimToNull(parts[2]);
    }
    else
    {
      if (parts.length < 2)
      {
        throw new IllegalArgumentException("Illegal Request Url is:" + req.getRequestURI());
      }

      namespace = StringUtils.trimToNull(parts[0]);

      operation = StringUtils.trimToNull(parts[1]);
    }

    reqInfo.setNamespace(namespace);
    reqInfo.setOperation(operation);
    reqInfo.setReqMsgType(reqMsgType);
    reqInfo.setResMsgType(resMsgType);

    return reqInfo;
  }

  /**
   * Nothing is written when the type or the payload is null.
   */
  public static void flushMessage(OutputStream out, MessageType msgType, Object obj) throws ConnectorException
  {
    if (msgType == null || obj == null)
      return;

    String msg = null;

    if (msgType == MessageType.XML)
    {
      // An XmlBufferWriter already holds finished XML, so it is written as-is and not cleared.
      if (obj instanceof XmlBufferWriter)
      {
        msg = ((XmlBufferWriter)obj).toString();
      }
      else
      {
        msg = XmlBufferWriter.toXMLString(obj);
        
        // Clearing happens after serialization, so the caller's collections and maps are left
        // empty and must not be reused once they have been flushed.
        clearObject(obj);
      }
    }
    else if (msgType == MessageType.JSON)
    {
      msg = JSON.toJSONString(obj, SerializerFeature.UseISO8601DateFormat);
      
      clearObject(obj);
    }
    else
    {
      // TEXT and HTML use toString and leave the payload untouched.
      msg = obj.toString();
    }

    flushMessage(out, msg);
  }  
  
  /**
   * Recursively empties collections, map values and Pagination data in place, clearing nested
   * elements before their container; map keys are not visited, and other objects are left as they
   * are.
   */
  @SuppressWarnings("unchecked")
	private static void clearObject(Object obj)
  {
  	if (obj == null) return;
  	
  	if (obj instanceof Collection)
  	{
  		Collection<Object> collections = (Collection<Object>) obj;
  		
  		Iterator<Object> it = collections.iterator();
  		
  		while (it.hasNext())
  		{
  			Object object = it.next();
  			
  			clearObject(object);
  		}
  		
  		collections.clear();
  	}
  	else if (obj instanceof Map)
  	{
  		Map<String, Object> map = (Map<String, Object>) obj;
  		
  		Iterator<Object>  it = map.values().iterator();
  		
  		while (it.hasNext())
  		{
  			Object object = it.next();
  			
  			clearObject(object);
  		}
  		
  		map.clear();
  	}
  	else if (obj instanceof Pagination)
  	{
  		Pagination page = (Pagination)obj;
  		
  		clearObject(page.getData());
  		
  		page.setData(null);
  	}
  }

  /**
   * A null stream or message is a no-op; an I/O failure is rethrown wrapped in ConnectorException.
   */
  public static void flushMessage(OutputStream out, String msg) throws ConnectorException
  {
    if (out == null || msg == null)
      return;

    try
    {
      byte[] bts = msg.getBytes("UTF-8");
      out.write(bts, 0, bts.length);
      out.flush();
    }
    catch (IOException e)
    {
      throw new ConnectorException(e);
    }
  }

  /**
   * Null fault fields are replaced with empty strings first, so every output shape can append them
   * directly.
   */
  public static void flushErrorMessage(OutputStream out, MessageType msgType, Fault fault) throws ConnectorException
  {
    if (out == null || msgType == null || fault == null)
      return;

    String error = null;

    String faultCode = fault.getFaultCode();

    if (faultCode == null)
    {
      faultCode = "";
    }

    String faultText = fault.getFaultText();

    if (faultText == null)
    {
      faultText = "";
    }

    String faultDetail = fault.getFaultDetail();

    if (faultDetail == null)
    {
      faultDetail = "";
    }

    if (msgType == MessageType.XML)
    {
      // Builds Envelope/Body/Fault with Code/Value and Reason/Text as escaped text and Detail as
      // CDATA; each start element needs a matching end in reverse order.
      XmlBufferWriter envelope = new XmlBufferWriter();

      envelope.writeStartDocument();

      envelope.writeStartElement("Envelope");

      envelope.writeStartElement("Body");

      envelope.writeStartElement("Fault");

      envelope.writeStartElement("Code");
      envelope.writeStartElement("Value");
      envelope.writeCharacters(faultCode == null ? "" : faultCode);
      envelope.writeEndElement();
      envelope.writeEndElement();

      envelope.writeStartElement("Reason");
      envelope.writeStartElement("Text");
      envelope.writeCharacters(faultText == null ? "" : faultText);
      envelope.writeEndElement();
      envelope.writeEndElement();

      envelope.writeStartElement("Detail");
      envelope.writeCData(faultDetail == null ? "" : faultDetail);
      envelope.writeEndElement();

      // These three calls close Fault, Body and Envelope, in that order.
      envelope.writeEndElement();

      envelope.writeEndElement();

      envelope.writeEndElement();

      error = envelope.toString();
    }
    else if (msgType == MessageType.JSON)
    {
      // The JSON form carries no detail, and because the code has already been defaulted it always
      // appears, as "code":"" when the fault has none.
      error = TransportUtils.buildJsonResponseMessage(false, faultCode, faultText);
    }
    else
    {
      // Produces "code;text;detail", for example "E1;bad input;" when the detail is null.
      StringBuilder sb = new StringBuilder();

      sb.append(faultCode);
      sb.append(";");
      sb.append(faultText);
      sb.append(";");
      sb.append(faultDetail);

      error = sb.toString();
    }

    try
    {
      byte[] bts = error.getBytes("UTF-8");
      out.write(bts, 0, bts.length);
      out.flush();
    }
    catch (IOException e)
    {
      throw new ConnectorException(e);
    }
  }

  /**
   * For (false, "E1", "say \"hi\"") this yields {"success":false,"code":"E1","message":"say
   * \"hi\""}; the code is appended without escaping, and a null code or message omits its key
   * entirely.
   */
  public static String buildJsonResponseMessage(boolean success, String code, String msg)
  {
    // The capacity is only a sizing hint of 60 characters plus the message length; the builder
    // still grows if the output is longer.
    int len = 60;

    if (msg != null)
    {
      len = len + msg.length();
    }

    StringBuilder sb = new StringBuilder(len);

    sb.append("{\"").append("success").append("\":");

    if (success)
    {
      sb.append("true");
    }
    else
    {
      sb.append("false");
    }

    if (code != null)
    {
      sb.append(",\"").append("code").append("\":").append("\"").append(code).append("\"");
    }

    if (msg != null)
    {
      sb.append(",\"").append("message").append("\":").append("\"");

      char[] chars = msg.toCharArray();

      len = chars.length;

      for (int i = 0; i < len; i++)
      {
        char ch = chars[i];

        // Only double quotes and backslashes are escaped and CR/LF are dropped; other control
        // characters pass through as-is.
        if (ch == DOUBLE_QUOTES)
        {
          sb.append(ESCAPE_DOUBLE_QUOTES);
        }
        else if (ch == '\\')
        {
          sb.append("\\\\");
        }
        else if (ch == '\n' || ch == '\r')
        {
          // line breaks are dropped from the message
          continue;
        }
        else
        {
          sb.append(ch);
        }
      }

      sb.append("\"");
    }

    sb.append("}");

    return sb.toString();
  }
}

package wsa.handler;

import java.sql.Connection;
import java.util.List;

import jdbc.ConnectionHolder;

import sequence.CodeGenerator;

import util.LabelValue;

import wsa.connector.ConnectorException;
import wsa.context.MessageContext;
import wsa.model.ParamInMessage;
import wsa.xml.XmlBufferWriter;

/**
 * get string code from sequence on server.
 */
public class GenerateCodeHandler {

	/**
	 * The value of the first param is the code pattern, its label the count of codes.
	 * Writes an element named after the operation plus "Response" holding one svl element
	 * with the generated code.
	 */
	public void generateCode(MessageContext msgContext) throws ConnectorException {
		Connection conn = ConnectionHolder.getCurrentConnection();
		ParamInMessage pim = (ParamInMessage)msgContext.getInMsg();
		XmlBufferWriter xbw = msgContext.getResponseEnv();
		String operationResponse = pim.getOperation() + "Response";
		xbw.writeStartElement(operationResponse);
		xbw.writeAttribute("xmlns", pim.getNamespace());
		CodeGenerator generator = CodeGenerator.getInstance(conn);
		List<LabelValue> vls = pim.getVls();
		LabelValue lv = vls.get(0);
		String pattern = lv.getValue();
		String label = lv.getLabel();
		if(label != null) {
			if(label.trim().length() == 0) {
				label = null;
			}	
		}
		int count = 1;
		if(label != null) {
			try {
				count = Integer.parseInt(label);
			}
			catch(Exception e) {
			}
		}
		if(count < 1) {
			count = 1;
		}
		String code = null;
		try {
			if(count >= 1) {
				code = generator.genCode(pattern);
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		} 
		xbw.writeStartElement("svl");
		xbw.writeCharacters(code);
		xbw.writeEndElement();
		xbw.writeEndElement();
	}
}

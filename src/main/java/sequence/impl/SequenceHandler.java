/*
 * Produces the next sequence number for a code from the largest trailing number already stored in
 * a table column. setPattern parses *-separated settings into a Sequence. compile selects the
 * maximum of the last seqLength characters, using functions from the Oracle dialect and filtering
 * by the code prefix when one exists. It then adds the step and pads according to the placeholder,
 * or pads the start value when nothing matches. compile clears the settings, so setPattern must
 * run before every call.
 */
package sequence.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import jdbc.dialect.Dialect;
import jdbc.dialect.OracleDialect;
import jdbc.function.Arg;
import jdbc.function.SQLFunction;

import sequence.CodeHandler;
import sequence.Sequence;

public class SequenceHandler implements CodeHandler {
	private String pattern;
	private Sequence seq;
	
	public SequenceHandler(){
	}
	
	public Sequence getSeq() {
		return seq;
	}
	
	public void setSeq(Sequence seq) {
		this.seq = seq;
	}
	
	@Override
	public String compile(Map<String, Object> context) throws Exception {
		String tableName = null;
		if(seq == null || (tableName = seq.getTableName()) == null)
			throw new IllegalArgumentException("Sequence tablename is null");
		int seqLen = seq.getSeqLength();
		String fieldName = seq.getFieldName();
		// This is the generator's builder, so its text is the code prefix produced by earlier
		// pieces.
		String codeprefix = context.get("codestr").toString();
		StringBuilder buffer = new StringBuilder();
		int reset = seq.getReset();
		Connection conn = (Connection)context.get(CTX_CONNECTION);

		Dialect dialect = OracleDialect.getInstance();
		Map<String,SQLFunction> funcs = dialect.getSqlFunctions();
		SQLFunction maxfunc = funcs.get("max");
		SQLFunction substrfunc = funcs.get("substr");
		SQLFunction lenfunc = funcs.get("length");
		buffer.append("select ");
		String lenstr = lenfunc.render(new Arg[]{new Arg(fieldName)});
		// This takes the last seqLen characters: with seqLen 4 and a 10-character value, the
		// substring runs from position 7 to 10.
		String substr = substrfunc.render(new Arg[]{new Arg(fieldName),new Arg(lenstr+"-"+(seqLen-1)),new Arg(lenstr)});
		buffer.append(maxfunc.render(new Arg[]{new Arg(substr)}));
		buffer.append(" from ");
		buffer.append(tableName);
		boolean hasPrefix = codeprefix != null && codeprefix.trim().length() > 0;
		if(hasPrefix){
			buffer.append(" where ");
			// This is the leading part left after cutting seqLen+reset characters. With length 10,
			// seqLen 4 and reset 0, it keeps the first 6 characters and compares them with the
			// prefix.
			substr = substrfunc.render(new Arg[]{new Arg(fieldName),new Arg("1"),new Arg(lenstr+"-"+(seqLen+reset))});
			buffer.append(substr);
			buffer.append(" = ?");
		}
		PreparedStatement pstmt = conn.prepareStatement(buffer.toString());
		String seqMax = null; 
		try {
			if(hasPrefix) pstmt.setString(1, codeprefix);
			ResultSet rs = pstmt.executeQuery();
			if(rs.next()) seqMax = rs.getString(1);
			rs.close();
		} finally {
			pstmt.close();
		}
		// Empties the builder so that it can be reused for the result.
		buffer.delete(0,buffer.capacity());
		
		String placeholder = seq.getPlaceholder();
		String prefix = placeholder.substring(0,1);
		String postfix = placeholder.substring(1,2);
		char cha = postfix.charAt(0);
		
		if(seqMax == null){
			// No match: with start 1, length 4 and placeholder L0, three zeros are appended and
			// then the 1, giving 0001; with R0 the result is 1000.
			for(int i= String.valueOf(seq.getInitSeq()).length();i<seqLen;i++){
				buffer.append(postfix);
			}
			if("L".equals(prefix)) buffer.append(seq.getInitSeq());
			else {
				buffer.insert(0, seq.getInitSeq());
			}
		}else{
			if("L".equals(prefix)){
				// With zero fill the whole maximum is parsed: 0041 plus step 1 gives 42, which is
				// padded to 0042.
				if(cha == '0'){
					buffer.append(Long.parseLong(seqMax)+seq.getStep());
					int len = buffer.length();
					for(int i=0;i<(seqLen-len);i++){
						buffer.insert(0,cha);
					}
				}else{
					// With any other fill, leading fill characters are skipped before parsing:
					// with fill # the value ##41 gives 41, then 42, then ##42.
					boolean flag = true;
					int len = seqMax.length();
					for(int i=0;i<len;i++){
						char xx = seqMax.charAt(i);
						if(cha != xx || !flag){
							flag = false;
							buffer.append(xx);
						}
					}
					String str = buffer.toString();
					buffer.delete(0,buffer.capacity());
					buffer.append(Long.parseLong(str)+seq.getStep());
					len = buffer.length();
					for(int i=0;i<(seqLen-len);i++){
						buffer.insert(0,cha);
					}
				}
			}else {
				// Right padding keeps the characters before the first fill character: 41## gives
				// 42, then 42##. A digit fill parses the whole value and adds no padding.
				if(!Character.isDigit(cha)){
					int len = seqMax.length();
					for(int i=0;i<len;i++){
						char xx = seqMax.charAt(i);
						if(cha == xx) break;
						buffer.append(xx);
					}
					String str = buffer.toString();
					buffer.delete(0,buffer.capacity());
					buffer.append(Long.parseLong(str)+seq.getStep());
					len = buffer.length();
					for(int i=0;i<(seqLen-len);i++){
						buffer.append(cha);
					}
				}else{
					buffer.append(Long.parseLong(seqMax)+seq.getStep());
				}
			}
		}
		// After this, a compile without a new setPattern fails because seq is null.
		pattern = null;
		seq = null;
		return buffer.toString();
	}

	@Override
	public String getCodeType() {
		return CodeHandler.SEQ_TYPE;
	}
	
	@Override
	public String getPattern() {
		return this.pattern;
	}

	@Override
	public void setPattern(String pattern) {
		// Content such as "Tcodes*Fcode*L5*I1*S1*R0*PL0" is split on *; in each piece the first
		// character selects the setting and the rest is its value.
		String[] sub = pattern.split("[*]");
		seq = new Sequence();
		String type,content = null;
		for(int i=0;i<sub.length;i++){
			String match = sub[i];
			if(match != null){
				type = match.substring(0,1);
				content = match.substring(1);
				if("T".equals(type)) seq.setTableName(content);
				if("F".equals(type)) seq.setFieldName(content);
				else if("L".equals(type)){
					seq.setSeqLength(Integer.parseInt(content));
				}else if("I".equals(type)){
					seq.setInitSeq(Integer.parseInt(content));
				}else if("S".equals(type)){
					seq.setStep(Integer.parseInt(content));
				}else if("R".equals(type)){
					seq.setReset(Integer.parseInt(content));
				}else if("P".equals(type)){
					seq.setPlaceholder(content);
				}
			}
		}
		// Table and field are both required because compile builds its query from them.
		if(seq.getTableName() == null) throw new NullPointerException("表名不能为空。");
		if(seq.getFieldName() == null) throw new NullPointerException("字段名不能为空。");
		this.pattern = pattern;
	}
}

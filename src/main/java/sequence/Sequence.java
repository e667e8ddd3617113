/*
 * Holds the settings that SequenceHandler parses from an S piece. These are the table and field to
 * read the current maximum from, the digit width, start value, step, and a reset offset that
 * shortens the prefix compared in the query. There is also a two-character placeholder: a first
 * letter L pads on the left and any other letter pads on the right, and the second character is
 * the fill. The defaults give four-digit, zero-padded numbers that start at 1 and go up by 1.
 */
package sequence;

import java.io.Serializable;

public class Sequence implements Serializable{
	private String tableName;
	private String fieldName;
	/**
	 * Default: the start value 7 at length 4 becomes 0007.
	 */
	private String placeholder = "L0";
	private int seqLength = 4;
	private int initSeq = 1;
	private int curSeq = 1;
	private int step = 1;
	/**
	 * Added to seqLength when cutting the prefix for the where clause, so a reset of 2 compares
	 * two fewer leading characters.
	 */
	private int reset = 0;
	public int getCurSeq() {
		return curSeq;
	}
	public void setCurSeq(int curSeq) {
		this.curSeq = curSeq;
	}
	public int getInitSeq() {
		return initSeq;
	}
	public void setInitSeq(int initSeq) {
		this.initSeq = initSeq;
	}
	public int getSeqLength() {
		return seqLength;
	}
	public void setSeqLength(int seqLength) {
		this.seqLength = seqLength;
	}
	public int getStep() {
		return step;
	}
	public void setStep(int step) {
		this.step = step;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	/**
	 * Renders key=value pairs joined by semicolons and leaves out placeholder.
	 */
	public String toString(){
		StringBuilder builder = new StringBuilder(200);
		builder.append("tableName=");
		if(tableName == null){
			builder.append("null");
		}else{
			builder.append(tableName);
		}
		builder.append(";");
		builder.append("fieldName=");
		if(fieldName == null){
			builder.append("null");
		}else{
			builder.append(fieldName);
		}
		builder.append(";");
		builder.append("seqLength=");
		builder.append(seqLength);
		builder.append(";");
		builder.append("initSeq=");
		builder.append(initSeq);
		builder.append(";");
		builder.append("curSeq=");
		builder.append(curSeq);
		builder.append(";");
		builder.append("step=");
		builder.append(step);
		builder.append(";");
		builder.append("reset=");
		builder.append(reset);
		return builder.toString();
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public int getReset() {
		return reset;
	}
	public void setReset(int reset) {
		this.reset = reset;
	}
	public String getPlaceholder() {
		return placeholder;
	}
	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}
	
}

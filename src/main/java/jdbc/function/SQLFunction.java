/*
 * Holds one SQL function as a name plus an optional argument template and renders it by
 * substituting arguments for ?n placeholders; OracleDialect registers instances under key
 * constants such as TO_NUMBER and COUNT.
 */
package jdbc.function;

public class SQLFunction {
	/**
	 * SQL分页用于统计总记录数的结果索引名称
	 */
	public static final String TOTAL_SIZE="totalSize";
	/**
	 * SQL分页用于数据列表的结果索引名称
	 */
	public static final String RESULT_SET="resultOut";
	/**
	 * 获取系统日期时间
	 */
	public static final String GET_DATE = "getdate";
	/**
	 * 字符串在另一个字符串中第一次出现的索引
	 */
	public static final String CHAR_INDEX = "charindex";
	/**
	 * 判空
	 */
	public static final String IS_NULL = "isnull";
	/**
	 * 字符串链接
	 */
	public static final String CONCAT = "concat";
	/**
	 * 求字符串长度
	 */
	public static final String LENGTH = "length";
	/**
	 * 字符串截取
	 */
	public static final String SUBSTRING = "substr";
	/**
	 * 转换为字符串
	 */
	public static final String TO_CHAR = "to_char";
	/**
	 * 转换为数字
	 */
	public static final String TO_NUMBER = "to_number";
	/**
	 * 求最大值
	 */
	public static final String MAX = "max";
	/**
	 * 计数
	 */
	public static final String COUNT = "count";
	/**
	 * 大写转换
	 */
	public static final String UPPER = "upper";
	/**
	 * 小写转换
	 */
	public static final String LOWER = "lower";

    private String funcName;
    private String funcBody;
    private String funcExpr;

    /**
     * The expression is fixed here, e.g. instr with (?0,?1) gives instr(?0,?1) and a null body
     * leaves just the name; setFuncName later does not change it.
     */
    public SQLFunction(String funcName,String funcBody) {
        this.funcName = funcName;
        this.funcBody=funcBody;
        if(funcBody!=null){
        	funcExpr=funcName+funcBody;
        }else{
        	funcExpr=funcName;
        }
    }

    public String getFuncName() {
        return funcName;
    }
    public void setFuncName(String funcName) {
        this.funcName=funcName;
    }
    
    /**
     * 将表达式中的?n占位符替换为第n个参数,需要时加单引号
     */
    public String render(Arg[] args){
		// With no arguments the template is returned as is, placeholders included.
		if(args==null||args.length==0){
			return funcExpr;
		}
		if(funcExpr==null){
			return null;
		}
		StringBuilder buf = new StringBuilder();
		for(int i=0;i<funcExpr.length();i++){
			char c=funcExpr.charAt(i);
			if(c=='?'){
				// Only the single character after ? is read as the index; for nvl(?0,?1) with args
				// x and y the result is nvl(x,y), or nvl('x','y') when both are quoted.
				c=funcExpr.charAt(i+1);
				int index=Character.getNumericValue(c);
				Arg arg=args[index];
				if(!arg.isHasQuota()){
					buf.append(arg);
				}else{
					buf.append("'");
					buf.append(arg);
					buf.append("'");
				}
				i++;
			}else{
				buf.append(c);
			}
		}
    	return buf.toString();
    }
}

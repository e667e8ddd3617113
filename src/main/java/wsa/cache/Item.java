package wsa.cache;

/**
 * DES:cache value 对象<br>
 * 包含：<br>
 * 1、实际对象引用<br>
 * 2、对象的创建时间<br>
 */
public class Item {
	/** 值对象item*/
	private Object item;
	/** 创建对象时间  */
	private long creationTime;
	
	/**
	 * 构造方法
	 * @param _item
	 */
	public Item(Object _item) {
		item = _item;
		// Milliseconds since the epoch, set once; age is System.currentTimeMillis() minus this
		// value.
		creationTime = System.currentTimeMillis();
	}
	
	/** 
	 * getItem 
	 * @return Object 返回item
	 */
	public Object getItem() {
		return item;
	}

	/** 
	 * getCreationTime 
	 * @return long 返回creationTime
	 */
	public long getCreationTime() {
		return creationTime;
	}
 	
	/**
	 * 清除值对象引用
	 */
	public void clear(){
		// Only the value reference is dropped; creationTime is kept.
		item = null;
	}
}

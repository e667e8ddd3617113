/*
 * A callback that judges a map of string values in memory and returns whether it passes.
 */
package dao;

import java.util.Map;

/**
 * 根据某种条件返回查询结果
 * 在函数LIST返回数据之前执行过滤处理，可用于在内存中对查询后的结果集进行控制
 */
public interface QueryFilter
{
	public boolean filter(Map<String,String> data);
}

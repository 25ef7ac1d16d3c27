/*
 * Pairs an int result with a String so both travel as one object.
 */
package vv.tool.tool;

public class tool_http_result_json
{
	public int		result;
	public String	jsonstr;
};

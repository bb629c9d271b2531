/*
 * Pairs a tag name with a float reading and renders the pair as a one-line JSON object; the
 * single-argument constructor leaves the value at 0.0.
 */
package com.torvono.AqvClient;

public class DataValue
{
	private String tagName;
	private float value;
	
	public DataValue(String tn)
	{
		this.tagName = tn;
	}
	
	public DataValue(String tn, float v)
	{
		this.tagName = tn;
		this.value = v;
	}
	
	public void setTagName(String tn) { this.tagName = tn; }
	public String getTagName() { return this.tagName; }
	public void setValue(float v) { this.value = v; }
	public float getValue() { return this.value; }
	
	/**
	 * Tag "C01_E01_ALARM_01" with value 3 gives {"tag":"C01_E01_ALARM_01","value":3.0}, since
	 * float concatenation always prints a decimal part.
	 */
	public String toJSON()
	{
		String jso = "{";
		
		jso += "\"tag\":\"" + this.getTagName() + "\",";
		jso += "\"value\":" + this.getValue() + "}";
		return jso;
	}
}

package com.torvono.AqvClient;

import java.util.StringTokenizer;

import jregex.Matcher;
import jregex.Pattern;

/**
 * Holds a tag name as read and its normalised form. The normalised name is "" when the source name
 * is invalid.
 */
class DataTag
{
	private String ewonTagName;
	private String iotTagName;
	
	/**
	* Constructor - will throw a NullPointerException, as the tag name is null.
	* 
	*/
	public DataTag()
	{
		this(null);
	}
	
	public DataTag(String tagName)
	{
		this.setEwonTagName(tagName);
		this.setIotTagName(tagName);
	}
	
	/**
	 * The first eight characters of a normalised name are the controller and equipment prefixes.
	 * For example, "C01_E02_PROCESS_INT_05" gives "C01_E02_", and shorter names give "".
	 */
	public String getFullPrefix()
	{
		if (iotTagName.equals("")) return "";

		try
		{
			return iotTagName.substring(0,8);
		}
		catch(IndexOutOfBoundsException ioobe)
		{
			return "";
		}
	}
	
	/**
	* getTagDataClass - Descriptor
	* 
	* Parses the AQV tagName for the data class and maps that data class to
	* DataSet field name
	*
	* Returns DataSet.NONE for an unknown tag name or empty string.
	*/
	public byte getTagDataClass()
	{
		// The data class is the third underscore-separated token, as "PROCESS" in
		// "C01_E02_PROCESS_INT_05".
		StringTokenizer st = new StringTokenizer(this.iotTagName, "_");
		int tokIndex = 0;
		String type;
		while(st.hasMoreTokens())
		{
			type = st.nextToken();
			type = type.toUpperCase();
			
			if (tokIndex == 2)
			{
				if (type.equals("PROCESS")) return DataSet.DATA;
				else if (type.equals("ALARM")) return DataSet.ALARM;
				else if (type.equals("CONFIG")) return DataSet.CONFIG;
				else if (type.equals("MAINT")) return DataSet.MAINTENANCE;
				else if (type.equals("STATUS")) return DataSet.STATUS;

				return DataSet.NONE;
			}
			
			tokIndex++;
		}
	
		return DataSet.NONE;
	}
	
	String getEwonTagName() { return this.ewonTagName; }
	void setEwonTagName(String tagName) { this.ewonTagName = tagName; }
	
	String getIotTagName() { return this.iotTagName; }
	void setIotTagName(String tagName) { this.iotTagName = formatProperTagName(tagName); }
	
	/**
	* formatProperTagName converts a data tag name using the AQV provided
	* naming scheme into a proper data tag name usable by AWS. The proper
	* naming scheme uses 2 digit numbers for controller and equipment 
	* number and at least 2 digit numbers for index and tag id.
	*
	* Returns "" if the source tag is invalid. Returns the proper name if
	* the given tag is properly formatted.
	*
	* Valid forms are:
	* [Cprefix]_[EquipPrefix]_[DataType]_[IndexNo] - for alarms or
	* [Cprefix]_[EquipPrefix]_[DataType]_[RealType]_[TagNo] - for all others
	*/
	public String formatProperTagName(String tagName)
	{
		// tagName must not be null, because isValidTag calls trim on it.
		if (!isValidTag(tagName))
		{
			return "";
		}
		
		StringTokenizer st = new StringTokenizer(tagName,"_");
		int numTokens = st.countTokens();
		String tempTag = new String();
		
		int tokIndex = 0;
		String token;
		while(st.hasMoreTokens())
		{
			token = st.nextToken();
			
			if (tokIndex == 0 || tokIndex == 1)
			{
				// One-digit prefixes get a zero after the letter, so "C1" becomes "C01"; two-digit
				// prefixes are kept.
				if (token.length() < 3)
				{
					String temp = token.substring(0,1);
					temp = temp + "0" + token.substring(1);
					tempTag = tempTag + temp + "_";
				}
				else
				{
					tempTag = tempTag + token + "_";
				}
				tokIndex++;
			}
			else if (tokIndex == 2)
			{
				tempTag = tempTag + token + "_";
				tokIndex++;
			}
			else if (tokIndex == 3)
			{
				// In the four-token alarm form this token is the last one and gets no trailing
				// underscore. It is padded to two digits, so "7" becomes "07".
				if (numTokens == 4)
				{
					if (token.length() < 2)
					{
						tempTag = tempTag + "0" + token;
					}
					else
					{
						tempTag = tempTag + token;
					}
				}
				else
				{
					tempTag = tempTag + token + "_";
				}
				
				tokIndex++;
			}
			else if (tokIndex == 4)
			{
				// Numbers with two or more digits are kept as they are, so "123" stays "123".
				if (token.length() < 2)
				{
					tempTag = tempTag + "0" + token;
				}
				else
				{
					tempTag = tempTag + token;
				}
			}
		}
		
		return tempTag;
	}
	
	/**
	* isValidTag Accepts multiple forms of tag names and tests for validity.
	*
	* Valid tag name formats:
	* C[01-99]_E[01-99]_PROCESS_[INT|REAL|BOOL|DINT]_[0-9]+
	* C[01-99]_E[01-99]_ALARM_[0-9]+
	* C[01-99]_E[01-99]_CONFIG_[INT|REAL|BOOL|DINT]_[0-9]+
	* C[01-99]_E[01-99]_STATUS_[INT|REAL|BOOL|DINT]_[0-9]+
	* C[01-99]_E[01-99]_MAINT_[INT|REAL|BOOL|DINT]_[0-9]+
	*/
	public static boolean isValidTag(String tagName)
	{
	
		tagName = tagName.trim().toUpperCase();
		String tagPattern;

		// Find the number of tokens separated by underscores, expected to be 4 or 5
		StringTokenizer st = new StringTokenizer(tagName,"_");
		int numTokens = st.countTokens();
		
		// If it's not 4 or 5 elements, then get out now
		if (numTokens == 4 || numTokens == 5) {;}
		else return false;
		
		if (numTokens == 4)
		{
			// This is the alarm word format
			tagPattern = "^[Cc]\\d{1,2}_[Ee]\\d{1,2}_(alarm)_\\d+$";
		}
		else if (numTokens == 5)
		{
			// This is all other formats
			tagPattern = "^[Cc]\\d{1,2}_[Ee]\\d{1,2}_((process)|(status)|(maint)|(config))_((int)|(real)|(bool)|(dint))_\\d+$";
		}
		else
		{
			return false;
		}
		
		// IGNORE_CASE lets the lowercase type words in the pattern match the uppercased name.
		Pattern p = new Pattern(tagPattern, Pattern.IGNORE_CASE);
		Matcher m_Tag = p.matcher(tagName);
		
		return m_Tag.matches();
	}
}

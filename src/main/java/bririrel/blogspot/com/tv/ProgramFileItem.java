/*
 * Wraps a date with a checked flag and a label: the formatted date with its first letter
 * upper-cased, the rest lower-cased and the last six characters dropped, which needs a formatted
 * string of at least seven characters.
 */
package bririrel.blogspot.com.tv;

import java.util.Date;

public class ProgramFileItem {
	
	public String name;
	public boolean checked;
	public Date date;

	public ProgramFileItem(Date file, boolean check){
		
		date = file;
		checked = check;
		name = Program.simpleDateFormat.format(date);
		String FirstWord = name.substring(0, 1).toUpperCase();                     
		String SecondWord = name.substring(1, name.length()-6).toLowerCase();
		name = FirstWord+SecondWord;
	}
	
	
	
}

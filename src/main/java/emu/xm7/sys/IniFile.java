/*
 * Keeps the lines of an INI-style text file in memory and edits them as "[section]" headers
 * followed by "key=value" lines. load appends the file's lines to the list, the get and set
 * methods scan that list, and save writes it back in order. Lookups go line by line: a header that
 * matches exactly opens the section, and the next line starting with "[" closes it. Nothing
 * reaches the disk until save is called. Read and write errors are swallowed and only show up as a
 * false result.
 */
package emu.xm7.sys;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

public		class	IniFile
{
	/**
	 * Path given to the constructor; both load and save open this same file.
	 */
	private 	String 					ini = null;
	/**
	 * Every line in file order, including headers, key lines and any other text, which is kept as
	 * is and rewritten by save.
	 */
	private 	Vector<String>			entries = null;

	/*
	 *	Constructor
	 */
	public IniFile(String file)
	{
		ini = file;
		entries = new Vector<String>();
	}

	/*
	 *	Initialize
	 */
	public void init()
	{
		// Clears only the in-memory lines; the file is unchanged until the next save.
		entries.clear();
	}

	/*
	 *	Load
	 */
	public boolean load()
	{
		boolean result = false;
		BufferedReader br = null;
		
		try {
			String str;
			
			br = new BufferedReader(new FileReader(ini));
			while ((str = br.readLine()) != null) {
				// Lines are appended, not replaced, so calling load twice without init first
				// doubles every entry; an error partway through keeps the lines already read.
				entries.add(str);
			}
			result = true;
		}
		catch (FileNotFoundException er1) {
		}
		catch (IOException er2) {
		}
		finally {
			try {
				if (br != null) br.close();
			}
			catch (Exception er3){
			}
		}
		return result;
	}

	/*
	 *	Save
	 */
	public boolean save()
	{
		boolean result = false;
		BufferedWriter bw = null;

		try {
			// FileWriter truncates the file as soon as it opens, before any line is written.
			bw = new BufferedWriter(new FileWriter(ini));
			
			for (int i = 0; i < entries.size(); i++) {
				String str = entries.get(i);
				bw.write(str, 0, str.length());
				bw.newLine();
			}
			result = true;
		}
		catch (FileNotFoundException er1) {
		}
		catch (IOException er2) {
		}
		finally {
			try {
				if (bw != null) {
					bw.flush();
					bw.close();
				}
			}
			catch (Exception er3) {
			}
		}
		return result;
	}

	/*
	 *	Get the value of a key in a section
	 */
	private String get(String section, String key)
	{
		// The header must match a whole line exactly, with no trimming: section "Disk" matches
		// only "[Disk]".
		String secstr = "[" + section + "]";
		String keystr = key + "=";
		boolean found = false;

		for (int i = 0; i < entries.size(); i++) {
			String entry = entries.get(i);

			if (found == true) {
				// The "=" in the prefix keeps key "A" from matching "AB=1"; the value is
				// everything after it, so "Speed=3" gives "3".
				if (entry.startsWith(keystr)) {
					return entry.substring(keystr.length());
				}
				// A later header with the same name reopens the search, so a duplicated section is
				// searched in file order.
				if (entry.startsWith("[")) {
					found = false;
				}
			}
			if (entry.equals(secstr)) {
				found = true;
			}
		}
		return null;
	}
	
	/*
	 *	Set the value of a key in a section
	 */
	public void set(String section, String key, String value)
	{
		String secstr = "[" + section + "]";
		String keystr = key + "=";
		boolean found = false;

		for (int i = 0; i < entries.size(); i++) {
			String entry = entries.get(i);

			if (found == true) {
				if (entry.startsWith(keystr)) {
					// Only the first matching line is replaced, in place.
					entries.set(i, keystr + value);
					return;
				}
				if (entry.startsWith("[")) {
					// The key is missing, so it goes just before the next header, which puts it at
					// the end of this section.
					entries.add(i, (keystr + value));
					return;
				}
			}
			if (entry.equals(secstr)) {
				found = true;
			}
		}
		// At the end of the list, either the section was the last one, so only the key is
		// appended, or it is absent, so both lines are added: on an empty list, set("A","k","1")
		// gives "[A]","k=1".
		if (!found) {
			entries.add(secstr);
		}
		entries.add(keystr + value);
	}

	/*
	 *	Remove a section and all of its keys
	 */
	public void clearSection(String section)
	{
		String secstr = "[" + section + "]";
		boolean found = false;

		for (int i = 0; i < entries.size(); ) {
			String entry = entries.get(i);
			
			if (found) {
				if (entry.startsWith("[")) {
					// Only the first occurrence of the section is removed; the next header ends
					// the scan.
					return;
				}
				// i is not advanced because remove shifts the next line down into slot i.
				entries.remove(i);
				continue;
			}
			if (entry.equals(secstr)) {
				found = true;
				entries.remove(i);	
				continue;
			}
			i++;
		}
	}

	/*
	 *	Remove a key from a section
	 */
	public void clearKey(String section, String key)
	{
		String secstr = "[" + section + "]";
		String keystr = key + "=";
		boolean found = false;

		for (int i = 0; i < entries.size(); i++) {
			String entry = entries.get(i);

			if (found == true) {
				if (entry.startsWith(keystr)) {
					entries.remove(i);
					return;
				}
				if (entry.startsWith("[")) {
					return;
				}
			}
			if (entry.equals(secstr)) {
				found = true;
			}
		}
	}

	/*
	 *	Read a boolean
	 */
	public boolean getBool(String section, String key, boolean value)
	{
		String str = get(section, key);

		// A missing or empty value gives the default; any other text except "0" counts as true, so
		// "yes" gives true.
		if ((str != null) && !str.equals("")) {
			return !str.equals("0");
		}
		return value;
	}

	/*
	 *	Write a boolean
	 */
	public void setBool(String section, String key, boolean value)
	{
		set(section, key, value ? "1" : "0");
	}

	/*
	 *	Read an integer
	 */
	public int getInt(String section, String key, int defvalue)
	{
		String str;

		if ((str = get(section, key)) == null) {
			return defvalue;
		}
		
		// A non-numeric value, including an empty one, throws NumberFormatException instead of
		// returning the default.
		return Integer.parseInt(str);
	}

	/*
	 *	Write an integer
	 */
	public void setInt(String section, String key, int value)
	{
		set(section, key, Integer.toString(value));
	}

	/*
	 *	Read a string
	 */
	public String getString(String section, String key, String defvalue)
	{
		String str;

		if ((str = get(section, key)) == null) {
			return defvalue;
		}
		return str;
	}

	/*
	 *	Write a string
	 */
	public void setString(String section, String key, String value)
	{
		set(section, key, value);
	}
}

/*
 * Reads tunings from a comma-separated file of T (tuning) and S (string) records. They go into
 * arrays indexed by tuning, or by string and then tuning, and one tuning at a time can be copied
 * into flat per-string tables. loadTunings makes two passes: the first counts the complete tunings
 * so the arrays can be sized, and the second fills them. With a non-empty path, the supplied
 * stream is copied to tunings.csv there if that file is missing, and the file is then read; with
 * an empty path, the stream itself is read once. selectTuning must follow loadTunings, with a
 * tuning number below tuningCount.
 */
package com.norsafen.tuneitlib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public final class TuningTable {
	int currentTuning = 0;
	public int tuningCount;
	String tuningName;
	public String[] tuningNames;
	public String[][] stringLabels;
	/**
	 * These flat tables hold the selected tuning, filled by selectTuning for the first stringCount
	 * entries; later entries keep whatever an earlier selection left.
	 */
	public String[] noteNames = new String[256];
	int[] fretCounts;
	public int[] noteMidiTable = new int[256];
	public float[] noteFrequencyTable = new float[256];
	public int[] noteStringTable = new int[256];
	public float[] noteCents = new float[256];
	/**
	 * Indexed [string][tuning], with room for 256 strings per tuning.
	 */
	public int[][] noteMidi;
	public float[][] noteFrequencies;
	public int[][] semitoneShifts;
	Boolean[] dropFlags;
	public Boolean[] altFlags;
	public Boolean[] defaultFlags;
	public Boolean dropTuning;
	public Boolean altTuning;
	Boolean defaultTuning;
	public int[] fretTotals;
	public int stringCount;
	public int[] stringsPerTuning;
	public Boolean hasBends;
	
	public final void loadTunings(InputStream tuningsCSV, String tuningsFilePath)
	{
		BufferedReader reader = null;
		int region;
		int foundCount;
		String tuningsFileFullName;
		File tuningsFile;
		
		// The path is joined directly to the file name, so it must end with its own separator.
		tuningsFileFullName = tuningsFilePath + "tunings.csv";
		tuningCount = 0;
		if (tuningsFilePath.length() > 0)
		{
			region = 0;
		}
		else
		{
			region = 1;
		}	
		if (tuningsCSV != null)
		{
			if (region == 0)
			{
				tuningsFile = new File(tuningsFileFullName);
				// The stream is copied only when the file is missing, so an existing file takes
				// precedence over the supplied content.
				if (!tuningsFile.exists())
				{
					copyStream(tuningsCSV, tuningsFileFullName);
				}
			}
		}
//Pass 1, find out how many tunings we have.
		if (region == 0 )
		{	
			try
			{
				reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(tuningsFileFullName)));
				Boolean inTuning = false;
				Boolean inString = false;
							
				String lineOfText = null;
				// A T line adds one only when an S line has come since the previous T. The tuning
				// still open at the end is added after the loop. Only the first character of each
				// line is checked.
				do 
				{
					lineOfText = reader.readLine();
					if (lineOfText != null)
					{
						if (lineOfText.length() != 0)
						{
							if (lineOfText.charAt(0) == 'S')
							{
								inString = true;
							}
							if (lineOfText.charAt(0) == 'T')
							{
								if (inString)
								{
									tuningCount++;
								}
								inTuning = true;
								inString = false;
							}
						}
					}
				}while (lineOfText != null);
				if (inTuning && inString)
				{
					tuningCount++;
				}
				reader.close();
			}
			catch (IOException  x)
			{
				// On a read error the count reached so far is kept.
				System.out.println("Error reading tunings file pass 1");	
			}
		}
		else
		{
//Without a file path the supplied stream is read and taken to hold 10 tunings.
			tuningCount = 10;	
		}		
		foundCount = tuningCount;
		if (tuningCount == 0)
		{
			// One slot is always allocated, so that selectTuning(0) has a placeholder when the
			// file held no complete tuning.
			tuningCount = 1;
		}
		tuningNames = new String[tuningCount];
		fretCounts = new int[tuningCount];
		dropFlags = new Boolean[tuningCount];
		altFlags = new Boolean[tuningCount];
		defaultFlags = new Boolean[tuningCount];
		fretTotals = new int[tuningCount];
		stringsPerTuning = new int[tuningCount];
		stringLabels = new String[256][tuningCount];
		noteMidi = new int[256][tuningCount];
		noteFrequencies = new float[256][tuningCount];
		semitoneShifts = new int[256][tuningCount];
		if (foundCount == 0)
		{
			tuningNames[0] = "No tuning loaded ";
			fretCounts[0] = 25;
			dropFlags[0] = false;
			altFlags[0] = false;
			defaultFlags[0] = true;
			fretTotals[0] = 0;
			stringsPerTuning[0] = 0;
		}
//Pass 2, grab parameters
		try
		{ 
			// Starting at -1 makes the first T record land at index 0.
			int tuningIndex = -1;
			int stringIndex = 0;
			Boolean inTuning = false;
			Boolean inString = false;
			String lineOfText = null;
			char leadCharacter = 0;
						
			if (foundCount > 0)
			{
				if (region == 0)
				{
					reader = new BufferedReader(new InputStreamReader(
						new FileInputStream(tuningsFileFullName)));
				}	
				else
				{
					reader = new BufferedReader(new InputStreamReader(
						tuningsCSV));
				}
				lineOfText = null;
				do 
				{
					lineOfText = reader.readLine();
					if (lineOfText != null)
					{
						if (lineOfText.length() != 0)
						{
							StringTokenizer split = new StringTokenizer(lineOfText, ",");
							int fieldCount = 0;
							// The first character of the first field picks the record type: '*'
							// comment, T tuning, S string. Other lines are tokenised but nothing
							// is stored, and a line with no field is taken as a comment.
							leadCharacter = split.hasMoreTokens() ? split.nextToken().charAt(0) : '*';
							if (leadCharacter != '*')
							{
								if (leadCharacter == 'T')
								{
/*
Process the tuning record:
	- if we've been in a tuning and the tuning has had strings inside it increment the count.
	- fields are separated by commas.
 */ 
									if (tuningIndex < 0 || inString)
									{
										// A T record with no S record after it is overwritten by
										// the next T, which matches how pass 1 counted.
										tuningIndex++;
									}
									if (tuningIndex >= tuningCount ) 
									{
										// Tunings beyond the counted or assumed number end pass 2
										// here; when the stream is read directly, only the first
										// 10 are kept.
										break;
									}
									// These defaults stand for any field that is missing or cannot
									// be parsed.
									stringsPerTuning[tuningIndex] = 0;
									tuningNames[tuningIndex] = "ERROR";
									fretCounts[tuningIndex] = 0;
									dropFlags[tuningIndex] = false;
									altFlags[tuningIndex] = false;
									defaultFlags[tuningIndex] = true;
									fretTotals[tuningIndex] = 0;
									inTuning = true;
									inString = false;
								}
								if (leadCharacter == 'S')
								{
/*
Process the string record:
	• If we're not in the tuning record, ignore the string record.
	• Otherwise, we increment the number of strings for the tuning, and populate the parameters
 */
									if (inTuning)
									{
										stringsPerTuning[tuningIndex]++;
										stringIndex = stringsPerTuning[tuningIndex] - 1;	
										stringLabels[stringIndex][tuningIndex] = "??";
										noteFrequencies[stringIndex][tuningIndex] = 0;	
										noteMidi[stringIndex][tuningIndex] = 0;
										semitoneShifts[stringIndex][tuningIndex] = 0;
										inString = true;
									}
									else
									{
										// An S record before any T record is skipped. In a
										// do-while, continue goes to the condition, which holds
										// because the line was not null.
										continue;
									}
								}
								// The first token, the record type, was already taken, so
								// fieldCount 1 is the second column. For T,Standard,22,0,0,1,0 the
								// name is Standard, the fret count 22, drop and alt clear, default
								// set and the total 0. StringTokenizer returns no empty tokens, so
								// an empty column shifts the later ones one place left.
								while (split.hasMoreTokens())
								{
									String field = split.nextToken();
									fieldCount++;
									if (leadCharacter == 'T')
									{
										int intValue;
										switch(fieldCount)
										{
											case 1:
												tuningNames[tuningIndex] = field;
												break;
										case 2:
										try	
										{			
											intValue = Integer.parseInt(field);
											fretCounts[tuningIndex] = intValue;
										}
										catch (NumberFormatException tuningException ) 
										{
											fretCounts[tuningIndex] = 0;
										}
										break;
										case 3:
										try
										{	
											intValue = Integer.parseInt(field);
											if (intValue > 0)
											{
												// Any positive integer sets the flag; zero,
												// negatives and non-numbers clear it.
												dropFlags[tuningIndex] = true;
											}
											else
											{
												dropFlags[tuningIndex] = false;
											}
										}
										catch (NumberFormatException tuningException ) 
										{
											dropFlags[tuningIndex] = false;
										}		
										break;
										case 4:					
										try
										{
											intValue = Integer.parseInt(field);
											if (intValue > 0)
											{
												altFlags[tuningIndex] = true;
											}
											else
											{
												altFlags[tuningIndex] = false;
											}
										}
										catch (NumberFormatException tuningException ) 
										{
											altFlags[tuningIndex] = false;
										}	
										break;
									case 5:					
										try
										{
										intValue = Integer.parseInt(field);
										if (intValue > 0)
										{
											defaultFlags[tuningIndex] = true;
										}
										else
										{
											defaultFlags[tuningIndex] = false;
										}
									}
									catch (NumberFormatException tuningException ) 
									{
										// Unlike the other flags, a non-numeric default field
										// leaves the tuning marked as default.
										defaultFlags[tuningIndex] = true;
									}
									break;
									case 6:
										intValue = 0;
										try
										{	
											intValue = Integer.parseInt(field);
											fretTotals[tuningIndex] = intValue;
										}
									catch (NumberFormatException tuningException ) 
									{
											fretTotals[tuningIndex] = 0;
									}
									
									// Case 6 falls into the empty default, which does nothing.
									default:
									}
								}
								if(leadCharacter == 'S')
								{
/*
String record fields:
	• The first field is the string label.
	• The second field is the frequency value, the third the midi note number or a note name like C4, the fourth a value from 0 to 12 for bending the note.
 */
									float floatValue;
									switch(fieldCount)
										{
										case 1: 
											stringLabels[stringIndex][tuningIndex] = field;
											break;
										case 2:
										floatValue = 0;
										try
										{	
											floatValue = Float.parseFloat(field);
										}	
										catch (NumberFormatException tuningException) 
										{ 
											floatValue = 0;
										}
												
										// The allowed range depends on the tuning's default flag
										// from its T record: -100 to 100 when set, 0 to 20000
										// otherwise. Anything outside becomes 0.
										if (defaultFlags[tuningIndex])
										{
											if (floatValue < -100 || floatValue > 100)
											{
												floatValue = 0;
											}
										}
										else
										{
											if (floatValue < 0 || floatValue > 20000)
											{
												floatValue = 0;
											}	
										}
											noteFrequencies[stringIndex][tuningIndex] = floatValue;
											break;
									case 3: 
									int intValue = 0;
									try 
									{
										intValue = Integer.parseInt(field);
									}
									catch (NumberFormatException tuningException ) 
									{
										// A non-numeric value is read as a note name, so C4 gives
										// 60. Results outside 0 to 132 become 0.
										intValue = parseNote(field);
									}		
									if (intValue < 0 || intValue > 132)
									{
										intValue = 0;
									}
									noteMidi[stringIndex][tuningIndex] = intValue;
									break;
																	
								case 4: 
									intValue = 0;
									try 
									{
										intValue = Integer.parseInt(field);
									}	
									catch (NumberFormatException tuningException ) { intValue = 0; }
									// Bend values that are non-numeric or outside 0 to 12 become
									// 0.
									if (intValue < 0 || intValue > 12)
									{
										intValue = 0;
									}
										semitoneShifts[stringIndex][tuningIndex] = intValue;
										break;
									default:					
									}
								}
							}
						}	
					}
				}
			}while (lineOfText != null);
		}
			
		if (reader != null)
		{
			reader.close();
		}
		if (region == 1)
		{
			// The supplied stream is closed here only when it was read directly; copyStream closes
			// it when it copies it.
			tuningsCSV.close();
		}
		if (foundCount == 0)
		{
			// Opening a FileOutputStream truncates the file, so a file that held no complete
			// tuning is left empty.
			new FileOutputStream(tuningsFileFullName).close();
		}
	}
	catch (IOException tuningException)
	{
		System.out.println("Error reading tunings file pass 2");
	}
}	

	/**
	 * Reads a letter, then an optional B (flat, since the input is upper-cased) or #, then one
	 * octave digit from 0 to 8, ignoring spaces. The result is pitch class + accidental + (octave
	 * + 1) * 12, so a#5 gives 9 + 1 + 72 = 82 and Bb3 gives 11 - 1 + 48 = 58. An unknown letter, a
	 * bad character or anything after the digit returns 0. A missing octave counts as octave 0, so
	 * C gives 12.
	 */
	private static int parseNote( String note )						// Translate a note name like a#5 or C6 to a midi note number.
	{
		char[] letters = {'C', 'D', 'E', 'F', 'G', 'A', 'B'};
		int[] keys = {0, 2, 4, 5, 7, 9, 11};
		int state = 0;
		int result = 0;
		int octave = 0;
		int accidental = 0;
		int keyIndex;
		String noteUpper = note.toUpperCase();
		for (int index = 0; index < noteUpper.length(); index++)
		{
			int noteCharacter = noteUpper.charAt(index);
			if (noteCharacter != ' ')
			{
				switch (state)
				{
				case 0:
					keyIndex = -1;
					for (int i = 0; i < 7; i++)
					{
						if (noteCharacter == letters[i])
						{
							keyIndex = keys[i];
						}
					}
					if (keyIndex < 0)
					{
						return 0;	
					}
					else
					{
						result = keyIndex;
						state = 1;
					}
					break;
				case 1:	
					// A later accidental replaces an earlier one.
					if (noteCharacter == 'B')
					{
						accidental = -1;
					}
					else if (noteCharacter == '#')
					{
						accidental = 1;
					}
					else
					{
						if (noteCharacter >= '0' && noteCharacter <= '8')
						{
							noteCharacter -= '0';
							octave = noteCharacter;
							state = 2;
						}
						else
						{
							return 0;
						}						
					}
					break;
				case 2:
					return 0;
				default: 
					break;
				}
			}
		}
		int midiEquivalent = result + accidental;
		midiEquivalent += ((octave + 1) * 12);
		return midiEquivalent;
	}	
	
	private static void copyStream(InputStream inStream, String tuningsFileFullName)
	{
		// Copies in 1 KB chunks until read returns -1, then closes both streams.
		byte[] buffer = new byte[1024];
		int length;
		FileOutputStream out;
		try
		{		
			out = new FileOutputStream(tuningsFileFullName);
			while((length = inStream.read(buffer)) != -1)
			{
				out.write(buffer, 0, length);
			}		
			inStream.close();
			out.close();
		}
		catch (IOException fileException)
		{
			System.out.println("Error copying Tunings file");
		}
	}	
	
	public final void selectTuning(int tuningNumber)
	{
		tuningName = tuningNames[tuningNumber];
		hasBends = false;
		// hasBends becomes true if any string of the chosen tuning has a semitone shift above 0.
		for (int i = 0; i < stringsPerTuning[tuningNumber]; i++)
		{
			noteNames[i] = stringLabels[i][tuningNumber];
			noteMidiTable[i] = noteMidi[i][tuningNumber];
			noteFrequencyTable[i] = noteFrequencies[i][tuningNumber];
			noteStringTable[i] = semitoneShifts[i][tuningNumber];
			if (noteStringTable[i] > 0)
			{
				hasBends = true;
			}
		}
		defaultTuning = defaultFlags[tuningNumber];
		altTuning = altFlags[tuningNumber];
		stringCount = stringsPerTuning[tuningNumber];
		dropTuning = dropFlags[tuningNumber];
		// currentTuning receives the tuning's fretTotals value, not its index.
		currentTuning = fretTotals[tuningNumber];
	}
}

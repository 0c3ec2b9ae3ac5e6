package emds.epi.impl.adapter.stream.segpars;

/**
 * This encapsulates the set of Encoding Characters used in data parsing. It
 * translates the MSH-2 field into the individual characters to be used in the
 * field, component, and subcomponent separators.
 */
public class EncodingCharacters {
	/**
	 * Set by the constructors and by setSegmentSeparator; it has no default of its own.
	 */
	private char segmentSeparator;
	/**
	 * One character per nesting level: index 0 separates fields, 1 components, 2 subcomponents.
	 * The array length is what getMaxLevel reports.
	 */
	private char[] componentSeparator;
	private char escapeCharacter;
	private char repeatingField;
	private char flatteningSep;
	private char additionalSegmentSeparator;
	
	/**
	 * Create the set based on an MSH-2 string, and a default segment separator
	 *
	 * @param segmentSeparator the separator between segments
	 * @param componentSeparator This string determines the field, component separator, etc characters.
	 * @param escapeCharacter overrides MSH-2 info as to what the escape char is
	 * @param repeatingField the character that separates repeatable fields 
	 * @param flatteningSep the character to replace the separators
	 */
	public EncodingCharacters(char segmentSeparator, String componentSeparator, char escapeCharacter, 
								char repeatingField, char flatteningSep) {
		this.segmentSeparator = segmentSeparator;
		// Each character of the string becomes one level, so "|^&" gives three levels. A null
		// string throws NullPointerException.
		this.componentSeparator = componentSeparator.toCharArray();
		this.escapeCharacter = escapeCharacter;
		this.repeatingField = repeatingField;
		this.flatteningSep = flatteningSep;
	}
	
	/**
	 * Make a copy of an object
	 * @param copyForm the object to be copied
	 */
	public EncodingCharacters(EncodingCharacters copyForm) {
		this.segmentSeparator = copyForm.segmentSeparator;
		// This shares the same array object with copyForm. Writes through getLevel() show in both
		// objects, while setComponentSeperators replaces the array only in the one it is called
		// on.
		this.componentSeparator = copyForm.componentSeparator;
		this.escapeCharacter = copyForm.escapeCharacter;
		this.repeatingField = copyForm.repeatingField;
		this.flatteningSep = copyForm.flatteningSep;
		this.additionalSegmentSeparator = copyForm.additionalSegmentSeparator;
	}
	/**
	 * Get the number of levels of component separators
	 * @return the count
	 */
	public int getMaxLevel() {
		return componentSeparator.length;
	}
	
	/**
	 * Set the separators
	 *
	 * @param componentSeparator This string must follow the pattern in HL7 message header (MSH-2)
	 */
	public void setComponentSeperators(String componentSeparator) {
		this.componentSeparator = componentSeparator.toCharArray();
	}
	
	/**
	 * Get the separator character used at a given level
	 *
	 * @param level The level within a field, with 0 indicating the field level, 1 components, etc.
	 * @return the separator character at that level
	 */
	public char getLevelSeparator(int level) {
		// A level at or beyond getMaxLevel() throws ArrayIndexOutOfBoundsException, so callers
		// must check the level count first.
		return componentSeparator[level];
	}
	
	/**
	 * Get the full component separator string
	 *
	 * @return the separator
	 */
	public char[] getLevel() {
		// This returns the internal array itself, so changing an element changes the separators
		// this object uses.
		return componentSeparator;
	}
	
	/**
	 * Get the character that separates segments
	 *
	 * @return the separator
	 */
	public char getSegmentSeparator() {
		return segmentSeparator;
	}
	
	
	
	/**
	 * Set the character that separates segments
	 *
	 * @param segmentSeparator the separator string for a segment
	 */
	public void setSegmentSeparator(char segmentSeparator) {
		this.segmentSeparator = segmentSeparator;
	}
	
	/**
	 * Set the character that separates segments
	 *
	 * @param segmentSeparatorStr the separator string for a segment
	 */
	public void setSegmentSeparator(String segmentSeparatorStr) {
		// A null or empty string keeps the current separator instead of clearing it.
		segmentSeparator = prepareEncodingDefinition(segmentSeparatorStr, segmentSeparator);
	}
	
	/**
	 * Get the escape character in force within the message
	 *
	 * @return the escape character from MSH-2
	 */
	public char getEscapeCharacter() {
		return escapeCharacter;
	}
	
	public void setEscapeCharacter(char escapeCharacter) {
		this.escapeCharacter = escapeCharacter;
	}
	
	/**
	 * Set the escape character in force within the message
	 *
	 * @param escapeCharStr the escape character from MSH-2
	 */
	public void setEscapeCharacter(String escapeCharStr) {
		// A null or empty string keeps the current escape character.
		escapeCharacter = prepareEncodingDefinition(escapeCharStr, escapeCharacter);
	}
	
	/**
	 * Get the character that separates raw repetitions within a field
	 *
	 * @return the separator
	 */
	public char getRepetitionSeparator() {
		return repeatingField;
	}
	
	/**
	 * Set the character that separates raw repetitions within a field
	 *
	 * @param sep the separator in each message
	 */
	public void setRepetitionSeparator(char sep) {
		repeatingField = sep;
	}
	
	/**
	 * Get the character that will be used to flatten separators if the
	 * message does not preserve separators in a hierarchy
	 *
	 * @return the replacement
	 */
	public char getFlatteningSeperator() {
		return flatteningSep;
	}
	
	/**
	 * Used to prepare the defined encoding characters for the parser
	 * 
	 * @param definition the definition string the user provided
	 * @param defaultValue What value to use if the definition string is not defined
	 * @return character which the definition represents in it's internal String form
	 */
	public static char prepareEncodingDefinition(String definition, char defaultValue) {
		//Fall back to the default when no definition is given
		if(definition == null || definition.length() == 0)
			return defaultValue;
		
		//Handle insertion of \n, \t and \r characters in the "definition"
		definition = definition.replace("\\t", "\t");
		// The two-character texts are replaced before the first character is taken, so "\\n"
		// yields a newline and not a backslash.
		definition = definition.replace("\\n", "\n");
		definition = definition.replace("\\r", "\r");
		
		//Return the correct value of the definition
		return definition.charAt(0);
	}
	
	/**
	 * Additional segment separator for message to split them either inside or
	 * outside flat file. This separator can be used as another identifier
	 * to split the data in the specific message.
	 * 
	 *  @param additionalSegSep the additional segment separator
	 */
	public void setAdditionalSegmentSeparator(char additionalSegSep) {
		this.additionalSegmentSeparator = additionalSegSep;
	}
	/**
	 * Get additional character that separates segments
	 */
	public char getAdditionalSegmentSeparator() {
		return this.additionalSegmentSeparator;
	}
}

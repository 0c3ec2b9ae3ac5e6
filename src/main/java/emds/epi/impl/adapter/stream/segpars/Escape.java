package emds.epi.impl.adapter.stream.segpars;

import java.util.ArrayList;
import java.util.List;

/**
 * This set of methods escapes and unescapes data passed in. Specific character
 * sequences can be defined, which are replaced (with bi-directional
 * expectations). Additionally, any sequence found that matches one of a set of
 * escape patterns is not escaped. This prevents values from the data structure
 * being modified.
 */
public final class Escape {

    /**
     * Sequences that are copied verbatim by escape() and take priority over everything else.
     */
    private List<String> ignorables = new ArrayList<String>();
    /**
     * Prefixes of escape sequences whose end is the next occurrence of their first character.
     */
    private List<String> patterns = new ArrayList<String>();
    /**
     * encoded.get(i) pairs with literals.charAt(i); addSequence keeps both the same length.
     */
    private List<String> encoded = new ArrayList<String>();
    private StringBuilder literals = new StringBuilder();
    private boolean enableEscaping = true;
    
    /**
     * Entry values of the map built by prepareBitMapOfDisabledChars and read by escape().
     */
    static final char LITERAL_ENABLED  = 0x01;
    static final char LITERAL_DISABLED = 0x00;

    /**
     * initialize the escape table
     */
    public Escape() {
    }

    /**
     * initialize the escape table
     * 
     * @param other
     *            the escape to copy inital values from
     */
    public Escape(Escape other) {
        this();
        // Only the tables are copied; the escaping switch starts enabled whatever other's setting
        // is.
        this.ignorables.addAll(other.ignorables);
        this.patterns.addAll(other.patterns);
        this.encoded.addAll(other.encoded);
        this.literals.append(other.literals);
    }

    /**
     * enable/disable escaping of strings.
     * @param enable
     *            enable or disable
     */
    public void enableEscaping(boolean enable) {
        this.enableEscaping = enable;
    }

    /**
     * escapes the text based on the escape definitions
     * 
     * @param text
     *            the text to escape
     * @return the escaped text
     */
    public String escape(String text) {
        return escape(text, null);
    }

    /**
     * escapes the text based on the escape definitions
     * 
     * @param text
     *            the text to escape
     * @param disabledLiteralMap
     *            the bit map of disabled literals
     * @return the escaped text
     */
    public String escape(String text, char disabledLiteralMap[] ) {
        // When disabled, the text comes back unchanged, including null. Otherwise a null text
        // throws NullPointerException.
        if (!this.enableEscaping) {
            return text;
        }
        StringBuilder result = new StringBuilder();
        int textLength = text.length();
        int pos = 0;
        while (pos < textLength) {
            String seq;
            int idx;
            char val;
            boolean isReplaced = false;
            // replace ignored literals
            for (int i = 0; i < ignorables.size(); i++) {
                seq = ignorables.get(i);
                if (text.startsWith(seq, pos)){
                    result.append(seq);
                    pos += seq.length();
                    isReplaced = true;
                    break;
                }
            }
            // replace ignored patterns (if any)
            if (!isReplaced){
                for (int i = 0; i < patterns.size(); i++) {
                    seq = patterns.get(i);
                    if (text.startsWith(seq, pos)) {
                        // try to find the end
                        idx = text.indexOf(seq.charAt(0), pos + 1);
                        // write what we have if pattern end is found
                        if (idx >= 0) {
                            result.append(text.substring(pos, idx + 1));
                            // Same as pos = idx + 1, moving just past the closing character.
                            pos += idx - pos + 1;
                            isReplaced = true;
                            break;
                        }
                    }
                }
                // A matched pattern must not have its own characters escaped again.
                if (isReplaced) continue;
                
                // replace literals if necessary
                val = text.charAt(pos);
                int pcnt = encoded.size();
                // The first enabled entry wins. A literal mapped more than once, such as CR, is
                // always written with its earliest added sequence.
                for (int i = 0; !isReplaced && i < pcnt; i++) {
                    val = literals.charAt(i);
                    if (text.charAt(pos) == val) {
                        //Can be null if no literals are disabled
                        if(disabledLiteralMap == null || disabledLiteralMap[i] == LITERAL_ENABLED){
                            seq = encoded.get(i);
                            result.append(seq);
                            pos += 1;
                            isReplaced = true;
                        }
                    }
                }
                // no replacement to be applied just write the char
                if (!isReplaced) {
                    result.append(text.charAt(pos));
                    pos += 1;
                }
            }
        }
        return result.toString();
    }

    /**
     * unescapes the text based on escape definitions
     * 
     * @param text
     *            the text to unescape
     * @return the unescaped text
     */
    public String unescape(String text) {
        // Ignorables and patterns play no part here; only encoded sequences are turned back into
        // literals.
        if (text == null){
            return null;
        }
        StringBuilder result = new StringBuilder();
        int textLength = text.length();
        int pos = 0;
        while (pos < textLength) {
            String seq;
            char val;
            boolean isReplaced = false;
            // replace literals if necessary
            int pcnt = encoded.size();
            // Tried in insertion order. With the table from HL7Util, "\F\" becomes '|' and both
            // "\X0D\" and "\X0d\" become CR.
            for (int i = 0; !isReplaced && i < pcnt; i++) {
                seq = encoded.get(i);
                if (text.startsWith(seq, pos)) {
                    val = literals.charAt(i);
                    result.append(val);
                    pos += seq.length();
                    isReplaced = true;
                }
            }
            // no replacement to be applied just write the char
            if (!isReplaced) {
                result.append(text.charAt(pos));
                pos += 1;
            }
        }
        return result.toString();
    }

    /**
     * resets the escape table
     */
    public final void reset() {
        // The enableEscaping setting is not touched by a reset.
        this.encoded.clear();
        this.literals.setLength(0);
        this.patterns.clear();
        this.ignorables.clear();
    }

    /**
     * adds a single unescaped strings that should be ignored
     * 
     * @param seq
     *            the unescaped string
     */
    private final void ignoreSequence(String seq) {
        ignorables.add(seq);
    }

    /**
     * adds a single escaped strings that should be ignored
     * 
     * @param seq
     *            the escaped string
     * @param escChar
     *            the escape character
     */
    public final void ignoreSequence(String seq, char escChar) {
        // Wraps seq in the escape character, so "H" with '\' is stored as "\H\".
        StringBuffer escaped = new StringBuffer();
        escaped.append(escChar);
        escaped.append(seq);
        escaped.append(escChar);
        ignoreSequence(escaped.toString());
    }

    /**
     * adds a pattern of strings that should be ignored; the part before a '*'
     * is used as the pattern prefix
     * 
     * @param seq
     *            the escaped string
     */
    private final void ignorePattern(String seq) {
        // The escaped form always has the escape character in front, so idx > 0 holds for any '*'
        // in seq. ".sp*" with '\' becomes "\.sp*\" and is stored as the prefix "\.sp"; the part
        // after '*' is dropped.
        int idx = seq.indexOf('*');
        if (idx > 0) {
            patterns.add(seq.substring(0, idx));
        } else {
            ignorables.add(seq);
        }
    }

    /**
     * adds a pattern of escaped strings that should be ignored
     * 
     * @param seq
     *            the pattern
     * @param escChar
     *            the escape character
     */
    public final void ignorePattern(String seq, char escChar) {
        StringBuffer escaped = new StringBuffer();
        escaped.append(escChar);
        escaped.append(seq);
        escaped.append(escChar);
        ignorePattern(escaped.toString());
    }

    /**
     * returns bitmap of literals, where an entry set to 1 signals that the
     * literal should be escaped and an entry set to 0 signals that the literal
     * is disabled and should not be escaped
     * 
     * @param start_idx
     *            the position in disabledLiterals to start from
     * @param disabledLiterals
     *            the literals to disable
     * @return the map with one entry per literal
     */
    public char[] prepareBitMapOfDisabledChars(int start_idx, char[] disabledLiterals) {
        
        // One entry per literal, in the same order, so it lines up with escape()'s index i.
        char[] escMap = new char[literals.length()];
        
        for (int i = 0; i < literals.length(); i++) {
            //Find current literal
            char val = literals.charAt(i);
            //Set default for current literal to be enabled
            escMap[i] = LITERAL_ENABLED;
                        
            // eval disabled literals and update map: iterate through disabled literals list starting from the given position
            for (int e = start_idx; e < disabledLiterals.length; e++) {
               char currVal = disabledLiterals[e];
                // Every entry for a disabled character is turned off, including duplicates such as
                // the two CR mappings.
                if (val == currVal) {
                    escMap[i] = LITERAL_DISABLED;
                    break;
                }
            }
        }
        return escMap;
    }

    /**
     * adds a list of patterns
     * 
     * @param escChar
     *            the escape character
     * @param patternsToIgnore
     *            the patterns to escape
     */
    public void setPatternsToIgnore(char escChar, List<String> patternsToIgnore) {
        for (String seq : patternsToIgnore) {
            if (seq.contains("*")) {
                ignorePattern(seq, escChar);
            } else {
                ignoreSequence(seq, escChar);
            }
        }
    }

    /**
     * adds a pair of unescaped and escaped strings
     * 
     * @param escaped
     *            the escaped value
     * @param character
     *            the unescaped value
     */
    public final void addSequence(String escaped, char character) {
        // Duplicates are allowed; in both directions the earliest added pair wins.
        encoded.add(escaped);
        literals.append(character);
    }

    /**
     * adds a pair of escaped and unescaped strings
     * 
     * @param escape
     *            the escaped encoding
     * @param character
     *            the unescaped character
     * @param escChar
     *            the escape character
     */
    public final void addSequence(String escape, char character, char escChar) {
        StringBuffer escaped = new StringBuffer();
        escaped.append(escChar);
        escaped.append(escape);
        escaped.append(escChar);
        addSequence(escaped.toString(), character);
    }
}

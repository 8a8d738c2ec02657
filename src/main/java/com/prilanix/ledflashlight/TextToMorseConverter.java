package com.prilanix.ledflashlight;

/**
 * Converts text to flash timings. Each pattern alternates on and off durations, starting with "on"
 * at index 0.
 */
class TextToMorseConverter {
	static final private long SPEED_BASE = 220L;
	/**
	 * All timings are multiples of SPEED_BASE: DOT 220, DASH 660, GAP 220, SMALL_LETTER_GAP 220,
	 * LETTER_GAP 660 and WORD_GAP 1540.
	 */
	static final long DOT = SPEED_BASE, DASH = 3 * SPEED_BASE, GAP = SPEED_BASE, SMALL_LETTER_GAP = 1 * SPEED_BASE, LETTER_GAP = 3 * SPEED_BASE, WORD_GAP = 7 * SPEED_BASE;
	
	/**
	 * Matches one character outside the listed letters, digits, whitespace and punctuation.
	 */
	protected final static String NON_MORSE_REGEX = "[^A-Za-z0-9\\s\\.\\,\\?\\:\\'\\;\\=\\-\\+]";
	
	protected final static String PROSIGN_UNDERSTOOD_TEXT = "\u00B7 \u00B7 \u00B7 \u2013 \u00B7 ";
	protected final static String PROSIGN_WAIT_TEXT = "\u00B7 \u2013 \u00B7 \u00B7 \u00B7";
	protected final static String PROSIGN_INVITATION_TO_TRANSMIT_TEXT = "\u2013 \u00B7 \u2013";
	protected final static String PROSIGN_END_OF_WORK_TEXT = "\u00B7 \u00B7 \u00B7 \u2013 \u00B7 \u2013";
	protected final static String PROSIGN_ERROR_TEXT = "\u00B7 \u00B7 \u00B7 \u00B7 \u00B7 \u00B7 \u00B7 \u00B7";
	protected final static String PROSIGN_STARTING_SIGNAL_TEXT = "\u2013 \u00B7 \u2013 \u00B7 \u2013";
	/**
	 * Indexed by letter minus 'A'. The order must stay A to Z.
	 */
	private final static long[][] LETTERS = {
		//@formatter:off
		
		{ DOT, GAP, DASH }, // A
		{ DASH, GAP, DOT, GAP, DOT, GAP, DOT }, // B
		{ DASH, GAP, DOT, GAP, DASH, GAP, DOT }, // C
		{ DASH, GAP, DOT, GAP, DOT }, // D
		{ DOT }, // E
		{ DOT, GAP, DOT, GAP, DASH, GAP, DOT }, // F
		{ DASH, GAP, DASH, GAP, DOT }, // G
		{ DOT, GAP, DOT, GAP, DOT, GAP, DOT }, // H
		{ DOT, GAP, DOT }, // I
		{ DOT, GAP,	DASH, GAP, DASH, GAP, DASH }, // J
		{ DASH, GAP, DOT, GAP, DASH }, // K
		{ DOT, GAP, DASH, GAP, DOT, GAP, DOT }, // L
		{ DASH, GAP, DASH }, // M
		{ DASH, GAP, DOT }, // N
		{ DASH, GAP, DASH, GAP, DASH }, // O
		{ DOT, GAP, DASH, GAP, DASH, GAP, DOT }, // P
		{ DASH, GAP, DASH, GAP, DOT, GAP, DASH }, // Q
		{ DOT, GAP, DASH, GAP, DOT }, // R
		{ DOT, GAP, DOT, GAP, DOT }, // S
		{ DASH }, // T
		{ DOT, GAP, DOT, GAP, DASH }, // U
		{ DOT, GAP, DOT, GAP, DOT, GAP, DASH }, // V
		{ DOT, GAP, DASH, GAP, DASH }, // W
		{ DASH, GAP, DOT, GAP, DOT, GAP, DASH }, // X
		{ DASH, GAP, DOT, GAP, DASH, GAP, DASH }, // Y
		{ DASH, GAP, DASH, GAP, DOT, GAP, DOT } // Z

	//@formatter:on
	};
	
	/**
	 * Indexed by digit minus '0'. The order must stay 0 to 9.
	 */
	private static final long[][] NUMBERS = {
		//@formatter:off

		{ DASH, GAP, DASH, GAP, DASH, GAP, DASH, GAP, DASH }, // 0
		{ DOT, GAP, DASH, GAP, DASH, GAP, DASH, GAP, DASH }, // 1
		{ DOT, GAP, DOT, GAP, DASH, GAP, DASH, GAP, DASH }, // 2
		{ DOT, GAP, DOT, GAP, DOT, GAP, DASH, GAP, DASH }, // 3
		{ DOT, GAP, DOT, GAP, DOT, GAP, DOT, GAP, DASH }, // 4
		{ DOT, GAP, DOT, GAP, DOT, GAP, DOT, GAP, DOT }, // 5
		{ DASH, GAP, DOT, GAP, DOT, GAP, DOT, GAP, DOT }, // 6
		{ DASH, GAP, DASH, GAP, DOT, GAP, DOT, GAP, DOT }, // 7
		{ DASH, GAP, DASH, GAP, DASH, GAP, DOT, GAP, DOT }, // 8
		{ DASH, GAP, DASH, GAP, DASH, GAP, DASH, GAP, DOT } // 9
		
	//@formatter:on
	};

	private static final long[] PERIOD = { DOT, GAP, DASH, GAP, DOT, GAP, DASH, GAP, DOT, GAP, DASH }; // .

	private static final long[] COMMA = { DASH, GAP, DASH, GAP, DOT, GAP, DOT, GAP, DASH, GAP, DASH }; // ,

	private static final long[] QUESTION_MARK = { DOT, GAP, DOT, GAP, DASH, GAP, DASH, GAP, DOT, GAP, DOT }; // ?

	private static final long[] COLON = { DASH, GAP, DASH, GAP, DASH, GAP, DOT, GAP, DOT, GAP, DOT }; // :

	private static final long[] SEMI_COLON = { DASH, GAP, DOT, GAP, DASH, GAP, DOT, GAP, DASH, GAP, DOT }; // ;

	private static final long[] APOSTROPHE = { DOT, GAP, DASH, GAP, DASH, GAP, DASH, GAP, DASH, GAP, DOT }; // '

	private static final long[] EQUAL_SIGN = { DASH, GAP, DOT, GAP, DOT, GAP, DOT, GAP, DASH }; // =

	private static final long[] PLUS_SIGN = { DOT, GAP, DASH, GAP, DOT, GAP, DASH, GAP, DOT }; // +

	private static final long[] MINUS_SIGN = { DASH, GAP, DOT, GAP, DOT, GAP, DOT, GAP, DOT, GAP, DASH }; // -

	/**
	 * Letters are separated by SMALL_LETTER_GAP (220), not LETTER_GAP (660). This is tighter than
	 * pattern("SOS").
	 */
	private static final long[] SOS = { DOT, GAP, DOT, GAP, DOT, // S
			SMALL_LETTER_GAP,
			DASH, GAP, DASH, GAP, DASH, // O
			SMALL_LETTER_GAP,
			DOT, GAP, DOT, GAP, DOT // S
	};
	
	/**
	 * Same as SOS with a trailing WORD_GAP, so playing it in a loop leaves a pause between
	 * repeats.
	 */
	private static final long[] SOS_REPEAT = { 
		DOT, GAP, DOT, GAP, DOT, // S
		SMALL_LETTER_GAP,
		DASH, GAP, DASH, GAP, DASH, // O
		SMALL_LETTER_GAP,
		DOT, GAP, DOT, GAP, DOT, // S
		WORD_GAP // end pause
	};

	private static final long[] CLASSIC_STROBE_PATTERN = { DOT, GAP }; // poor stroboscope-ish, no real magic going
																		// on here

	private static final long[] WAIT = { DOT, LETTER_GAP, DOT, GAP, DOT }; // AS
	private static final long[] INVITATION_TO_TRANSMIT = { DASH, GAP, DASH, GAP, DOT, GAP };
	private static final long[] ERROR = { DOT, GAP, DOT, GAP, DOT, GAP, DOT, GAP }; // HH
	private static final long[] END_OF_WORK = { DOT, GAP, DOT, DASH, GAP, DASH }; // SK
	private static final long[] UNDERSTOOD = { DOT, GAP, DOT, DASH, GAP }; // VE
	private static final long[] STARTING_SIGNAL = { DASH, GAP, DASH, GAP, DASH }; // CT
	private static final long[] ERROR_GAP = { GAP };

	protected static final long getWordGap(){
		return WORD_GAP;
	}
	
	protected static final long getLetterGap(){
		return LETTER_GAP;
	}

	protected static final long getSmallLetterGap(){
		return SMALL_LETTER_GAP;
	}
	
	
	/**
	 * Upper and lower case map to the same entry. Callers get the shared static array and must not
	 * modify it.
	 */
	static long[] pattern(final char c) {

		// Having length 1 keeps every character pattern odd in length. The on/off alternation then
		// holds in pattern(String).
		long[] result = ERROR_GAP; // if unknown character, return a small gap

		if ((c >= 'A') && (c <= 'Z')) {
			result = LETTERS[c - 'A'];
		} else if ((c >= 'a') && (c <= 'z')) {
			result = LETTERS[c - 'a'];
		} else if ((c >= '0') && (c <= '9')) {
			result = NUMBERS[c - '0'];
		} else if (c == '.') {
			result = PERIOD;
		} else if (c == ',') {
			result = COMMA;
		} else if (c == '?') {
			result = QUESTION_MARK;
		} else if (c == ':') {
			result = COLON;
		} else if (c == ';') {
			result = SEMI_COLON;
		} else if (c == '\'') {
			result = APOSTROPHE;
		} else if (c == '=') {
			result = EQUAL_SIGN;
		} else if (c == '+') {
			result = PLUS_SIGN;
		} else if (c == '-') {
			result = MINUS_SIGN;
		}

		return result;
	}
	
	/**
	 * returns the picture of a single morse character as text.
	 * @param c the single character. Timings that are neither a dot nor a dash will be shown as "xx".
	 * @return a dot or a dash symbol for each pattern, with a space between 2 patterns that follow each other
	 */
	protected static String getDashAndDots(char c){
		String dashesAndDots = "";
		final String dot = "\u00B7"; // small black dot
		final String dash = "\u2013"; // en-dash
		final String gap = " ";
		final long dash_long = DASH;
		final long dot_long = DOT;
		
		// Example: 'A' gives {220, 220, 660}, which renders as "· –".
		long[] letterTimings = TextToMorseConverter.pattern(c);
		
		for (int i=0; i < letterTimings.length; i++){
			// if even number, it's a dash or a dot, otherwise it's a gap (both contained in the same array, so sort that out here.
			if (letterTimings[i] == dash_long){
				dashesAndDots = dashesAndDots + dash;
			} else if (letterTimings[i] == dot_long) {
				// GAP and DOT have the same value, so only the index parity can tell them apart.
				if (i % 2 == 0) { // even number means: no gap, but a DOT
					dashesAndDots = dashesAndDots + dot;
				} else { // odd number means: gap
					dashesAndDots = dashesAndDots + gap;
				}
			} else {
				// don't use spaces here to prevent misunderstanding
				dashesAndDots = dashesAndDots + "xx";
			}
			
		}
		
		return dashesAndDots;
	}

	static long[] sos_repeat_pattern() {
		return SOS_REPEAT;
	}
	
	static long[] classic_strobe_pattern() {
		return CLASSIC_STROBE_PATTERN;
	}

	static long[] sos_pattern() {
		return SOS;
	}

	/**
	 * This builds a new 17-element array (5 + 1 + 5 + 1 + 5) with LETTER_GAP between letters. It
	 * differs from sos_pattern(), which uses SMALL_LETTER_GAP.
	 */
	static long[] sos_normalized_pattern() {
		return pattern("SOS");
	}

	/**
	 * Both passes must follow the same rules. Otherwise the array is too short for arraycopy, or
	 * it ends in unused zero entries.
	 */
	static long[] pattern(final String text) {

		final int strlen = text.length();

		// first pass: determine the resulting array length
		int len = 0;
		char c;
		// Starting as true drops leading whitespace and puts no LETTER_GAP before the first
		// character.
		boolean lastWasWhitespace = true;

		for (int i = 0; i < strlen; i++) {

			c = text.charAt(i);

			if (Character.isWhitespace(c)) {

				// A run of whitespace collapses to one WORD_GAP. Trailing whitespace still leaves
				// one WORD_GAP at the end.
				if (!lastWasWhitespace) {

					len++;

					lastWasWhitespace = true;
				}
			} else {

				// A LETTER_GAP goes only between two adjacent non-whitespace characters. After a
				// WORD_GAP, the next letter follows directly.
				if (!lastWasWhitespace) {

					len++;
				}

				lastWasWhitespace = false;

				// Example: " a  b " gives 3 (a) + 1 (word gap) + 7 (b) + 1 (trailing word gap) =
				// 12.
				len += pattern(c).length;
			}
		}

		// Empty or all-whitespace text yields an empty array.
		final long result[] = new long[len];

		// second pass: fill the array
		int pos = 0;
		long[] letter;

		lastWasWhitespace = true;

		for (int i = 0; i < strlen; i++) {

			c = text.charAt(i);

			if (Character.isWhitespace(c)) {

				if (!lastWasWhitespace) {

					result[pos] = WORD_GAP;
					pos++;

					lastWasWhitespace = true;
				}
			} else {

				if (!lastWasWhitespace) {

					result[pos] = LETTER_GAP;
					pos++;
				}

				lastWasWhitespace = false;

				letter = pattern(c);
				System.arraycopy(letter, 0, result, pos, letter.length);
				pos += letter.length;
			}
		}

		return result;
	}

}

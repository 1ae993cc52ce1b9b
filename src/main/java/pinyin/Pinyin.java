package pinyin;

import java.util.List;

/**
 * A helper class for converting hanzi character into pinyin.
 * 
 */
public abstract class Pinyin
{
	/**
	 * The values table holds the low eight bits of each code, and the bitmap holds the ninth bit.
	 * Together they give codes 0 to 511. For example, index 19 reads bitmap byte 2 with mask entry
	 * 3.
	 */
	private static short lookupIndex( byte[] bitmap, byte[] values, int index )
	{
		short byteIndex = ( short ) ( index / 8 );
		short bitIndex = ( short ) ( index % 8 );
		short range =  ( short ) ( values[index] & 0x0ff);

		if ( ( bitmap[byteIndex] & PinyinData.bitMasks[bitIndex] ) != 0 )
		{
			range |= 0x100;
		}
		return range;
	}

	private static int getPinyinCode( char ch )
	{
		// The index counts from U+4E00, and each table covers 7000 entries. For example, U+4E00 +
		// 7005 reads entry 5 of table B.
		int index = ch - 0x4E00;
		if ( index >= 0 && index < 7000 )
		{
			return lookupIndex( PinyinTableA.bitmap, PinyinTableA.values,
					index );
		}
		if ( 7000 <= index && index < 14000 )
		{
			return lookupIndex( PinyinTableB.bitmap, PinyinTableB.values,
					index - 7000 );
		}
		return lookupIndex( PinyinTableC.bitmap, PinyinTableC.values,
				index - 14000 );
	}

	
	/**
	 * Is the specified character a hanzi.
	 * 
	 * @param ch
	 * @return true - if it's a hanzi, otherwise false.
	 */
	public static boolean isChinese( char ch )
	{
		// A code of zero marks a char with no pinyin. The range test runs first, so getPinyinCode
		// never sees a negative index.
		return ( ( '\u4E00' <= ch && ch <= '\u9FA5' ) && getPinyinCode( ch ) > 0 )
				|| ( '\u3007' == ch );

	}

	
	
	/**
	 * Convert the specified char into pinyin.
	 *
	 * @param ch
	 *            char
	 * @return pinyin
	 */
	public static String toPinyin( char ch )
	{
		if ( isChinese( ch ) )
		{
			if ( ch == '\u3007' )
			{
				// U+3007 lies outside the table range, so it is answered directly.
				return "LING";
			}

			return PinyinData.names[getPinyinCode( ch )];
		}
		else
		{
			// Any other char passes through unchanged.
			return String.valueOf( ch );
		}
	}
	
	static List pinyinList;
	
	/**
	 * Convert the specified character into pinyin and separate each other with
	 * specified character.
	 * 
	 * @param zh
	 *            Chinese character.
	 * @param separator
	 *            Pinyin separator.
	 * @return Pinyin.
	 */
	public static String toPinyinWithSeparator( String zh, String separator )
	{
		return PinyinHelper.convertWithSeparator( zh, null, pinyinList, separator,
				null );
	}
}

/*
 * Builds a separated pinyin string by passing each char of the input through Pinyin.toPinyin,
 * which returns non-hanzi characters unchanged.
 */
package pinyin;

import java.util.Comparator;
import java.util.List;

import lexicon.PinyinEntry;
import lexicon.PinyinFormat;

/**
 * Pinyin helper class.
 * 
 */
abstract class PinyinHelper
{
	static String convertWithSeparator( String hanzi, PinyinFormat fmt,
			List headChar, String splitChar, ToneFormat tone )
	{
		// Null or empty input is returned as is.
		if ( hanzi == null || hanzi.length() == 0 )
		{
			return hanzi;
		}
		StringBuffer buf = new StringBuffer();
		
		for ( int i = 0; i < hanzi.length( ); i++ )
		{
			buf.append( Pinyin.toPinyin( hanzi.charAt( i ) ) );
			// The separator goes only between characters, so "AB" with "-" gives "A-B".
			if ( i != hanzi.length( ) - 1 )
			{
				buf.append( splitChar );
			}

		}
		return buf.toString( );
	}
	
	static final class NullComparator implements Comparator
	{
		@Override
		public int compare( Object o1, Object o2 )
		{
			return compareEntries( null, null );
		}

		public int compareEntries( PinyinEntry e1, PinyinEntry e2 )
		{
			throw null;
		}
	}

	static final NullComparator NULL_COMPARATOR = new NullComparator( );
}

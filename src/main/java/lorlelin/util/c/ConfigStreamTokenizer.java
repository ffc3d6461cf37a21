package lorlelin.util.c;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * Tokenizer for the config files: '#' starts a comment, line ends are returned as tokens and '"'
 * quotes strings.
 */
public class ConfigStreamTokenizer extends StreamTokenizer
{
	public static ConfigStreamTokenizer createTokenizer(InputStream is)
	{
		InputStreamReader isr = new InputStreamReader(is);
		return new ConfigStreamTokenizer(isr);
	}
	
	
	// Standard syntax except: '#' starts a comment, eol is significant, spaces separate
	// tokens, '>', '<', ':', '=' are ordinary chars, '"' quotes strings, and
	// '*', '?', '_', '-' and '\'' are word chars
		
	public ConfigStreamTokenizer(Reader r)
	{
		super(r);
		commentChar('#');
		eolIsSignificant(true);
		// Only the space character separates tokens.
		whitespaceChars(' ',' '); // no spaces in file names
		ordinaryChar('>');
		ordinaryChar('<');
		ordinaryChar(':');
		ordinaryChar('=');
		// '-' is first made ordinary to drop its default numeric role; the wordChars call below
		// then makes it a word char.
		ordinaryChar('-');
		quoteChar('"');
		wordChars('*','*');
		wordChars('?','?');
		wordChars('_','_');
		wordChars('-','-');
		wordChars('\'','\'');
	}
}

/*
 * Plain document that caps its length: insertString drops an insert once the limit is reached and
 * cuts short any insert that would pass it.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class SVCharacterLimitDocument extends PlainDocument
   {
   int maxNumberOfCharacters;

   public SVCharacterLimitDocument(final int maxNumberOfCharactersIn)
      {
      super();
      maxNumberOfCharacters = maxNumberOfCharactersIn;
      }

   /**
    * Changing the limit removes no existing text; it only affects later inserts.
    */
   public void setMaxNumberOfCharacters(final int maxNumberOfCharactersIn)
      {
      maxNumberOfCharacters = maxNumberOfCharactersIn;
      }

   public void insertString(final int offset, final String text, final AttributeSet attributes) throws BadLocationException
      {
      if (getLength() < maxNumberOfCharacters)
         { // Insert maar een deel van je text.
         final int totalAttemptedLength = getLength() + text.length();
         String stringToInsert = text;
         if (totalAttemptedLength > maxNumberOfCharacters)
            { // paniek, want we proberen meer te typen dan getoondword kan.
            // Keeps only what still fits: with a limit of 10, length 7 and "abcde", the total is
            // 12, so 5 - 2 = 3 characters ("abc") are inserted.
            stringToInsert = stringToInsert.substring(0, text.length() - (totalAttemptedLength - maxNumberOfCharacters));
            }
            super.insertString(offset, stringToInsert, attributes);
         }
      }
   }

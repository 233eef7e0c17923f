package com.selnerio.jdbc;

/** 
* A class that scans through a text string, returning tokens one at a time.
 */

final class TokenScanner
{
   private String text;
   private int    length;
   private int    position;

   /**
    * The character at position, or '\0' once position reaches the end. Every move goes through
    * setPosition to keep the two in step.
    */
   char current;

   /**
   * Construct a token scanner with the given text string.
   */ 
    
   TokenScanner(String text)
   {
      this.text = text;
      length = this.text.length();
      setPosition(0);
   }

   /**
   * Reads a single character that equals ch.
   *
   * @return true if a character was read, false otherwise.
   */ 

   boolean matchChar(char ch)
   {
      if ( ch == current ) 
      {	 
	 setPosition(position + 1);
	 return true;
      }
      else
 	 return false;
   }

   /**
   * Reads a single character that is contained in the string s.
   *
   * @return The character read, or \0 if none of the characters was found.
   */ 

   char matchOneOf(String s)
   {
      /* If the current character is not in the string s, return \0 
         to indicate failure, else return current character and advance one
	 step           */
      if ( s.indexOf(this.current) < 0 )
         return '\0';
      else
      {
         char ch = this.current;
	 setPosition(position + 1);
	 return ch;	 
      }
   }

   /**
   * Reads everything up to the first found character from the string s and 
   * returns it.
   *
   * Giving an empty string s reads up to the end of the text.
   */ 

   String readUntil(String s)
   {
      // If no character of s occurs, or s is empty, index is the text length and the rest of the
      // text is read.
      int index = indexOfFirst(s);
      String result;
 
      /* Note, substring is endIndex exclusive */
      result = text.substring(position, index);
      /* Move current position to where the string was found */
      setPosition(index);
      return result;
   }

   /**
   * Parses the string for the next name or quoted name and returns it.
   * Treats " as an ordinary quote and "" as the quote character itself.
   */

   String readToken()
   {
      // Stays empty, with the position unchanged, when the current character starts neither a
      // quoted nor a plain name.
      String token = "";

      // A doubled quote inside a quoted name stands for one quote. After the closing quote, a
      // second quote starts a recursive read, so "a""b" gives a"b. Without a closing quote the
      // rest of the text is the token.
      if ( current == '\"' )
      { 
         /* Search for the next delimiter */
         setPosition(position + 1);
	 token = readUntil("\"");
	 if ( current == '\"' ) /* check for "" */
	 {
	    setPosition(position + 1);
	    if ( current == '\"' )
	       token = token + '"' + readToken();
	 }
      }
      else
      { 
        /* Use the Character.isUnicodeIdentifierStart to check for valid
	   identifier start/middle chars.
	     */
	if ( Character.isUnicodeIdentifierStart(current) )  
	{
	   int i = position;
	   do
	   {
	      setPosition(position + 1);
	   } while(position < length &&
	           Character.isUnicodeIdentifierPart(text.charAt(this.position)));
	   token = text.substring(i,position);
	}
      }
      return token;
   }

   /**
   * Search the rest of the string for a token start character.
   * (One of: " or an identifier start character)
   */

   int findTokenStart()
   {

     // Looks ahead only; the position is not changed.
     int i = position;

     while ( i < length ) /* Loop will end */
     {
       if (  ( text.charAt(i) == '\"' ) ||
             ( Character.isUnicodeIdentifierStart(text.charAt(i)) ))
       {
         return i;
	}
       i++;
      }
      return length; /* EOS can be characterized as a token start */
   }
	

   /** 
   * Skip space characters in the string, moving position to the next
   * non-space character.
   */

   void skipSpaces()
   {
      // Character.isSpaceChar matches Unicode space separators but not tab or newline, so those
      // stop the skip, as does the '\0' at the end.
      while ( Character.isSpaceChar(this.current) )
            setPosition(position + 1);
   }

   /**
   * Sets the position and the current character.
   */

   void setPosition(int position)
   {
      this.position = position;
      if ( this.position < length )
    	 this.current = text.charAt(this.position);
      else
         this.current = (char) 0;
   }

   /**
   * Searches the rest of the string for the first position of any character in
   * the string s. 
   */ 

   private int indexOfFirst(String s)
   {
      int sl = s.length();
      // Starts at the text length, the result when no character of s is found.
      int index = this.length;
      /* Loop thru the string and search for each of the characters in s */
      for (int i = 0; i < sl; i++)
      {
	 int idx = text.indexOf(s.charAt(i), position);
	 if ( ( idx >= 0  ) && ( idx < index ) )
	    index = idx;
      }
      return index;
   }

}
// EOF

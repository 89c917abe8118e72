/*
 * Keeps loaded text in static char arrays and breaks text into lines that fit a width. loadStrings
 * reads a sectioned list of UTF strings and leaves the section offsets in lineOffsets. lookupChars
 * uses those offsets, together with pages, to resolve an id. loadLangFile fills strings and
 * charPairs from the language file. wrapLines splits a char array into lines measured with a
 * BitmapFont.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class TextLoader {
   public static char[] charPairs;
   public static int langIndex = -1;
   public static char[][] strings;
   public static int[] lineOffsets;
   public static char[][][] pages;

   private TextLoader() {
   }

   /**
    * Reads a count byte, then one size short per section summed into lineOffsets, then every
    * string in order, and returns only the chosen section.
    */
   public static char[][] loadStrings(String path, int section) {
      char[][] result = null;

      try {
         DataInputStream stream = ResourceUtil.openStream(path);

         try {
            int count = stream.readUnsignedByte();
            lineOffsets = new int[count + 1];
            int total = 0;

            for(int i = 0; i < count; ++i) {
               total += stream.readShort();
               lineOffsets[i + 1] = total;
            }

            // For example, sizes 3 and 4 give offsets 0, 3, 7, so section 1 returns strings 3 to
            // 6.
            int start = lineOffsets[section];
            int end = lineOffsets[section + 1];
            result = new char[end - start][];
            int index = 0;

            String line;
            // Strings before the section must still be read to advance the stream, and reading
            // stops at the section end.
            for(int i = 0; i < end; ++i) {
               if((line = stream.readUTF()) == null) {
                  break;
               }

               if(i >= start) {
                  result[index++] = line.toCharArray();
               }
            }
         } finally {
            stream.close();
         }
      } catch (Exception e) {
         // Errors are swallowed: the result is null, or partly filled if the failure came while
         // reading strings.
         ;
      }

      return result;
   }

   public static char[] lookupChars(int id) {
      char[] result = null;
      if(id >= 0) {
         // the high 16 bits select the page, the low 16 bits the string index
         int index = id & '\uffff';
         int page = id >>> 16;
         // For example, id 0x00020005 with lineOffsets[2] = 3 gives page 2, entry 2; an index
         // outside the page yields null.
         index -= lineOffsets[page];
         char[][] pageStrings = pages[page];
         if(index >= 0 && index < pageStrings.length) {
            result = pageStrings[index];
         }
      }

      return result;
   }

   public static void loadLangFile() {
      try {
         DataInputStream stream = ResourceUtil.openStream("/langs.utf8");

         try {
            short total = stream.readShort();
            // The leading short counts chars of charPairs, twice the number of entries.
            strings = new char[total / 2][];
            charPairs = new char[total];

            for(int i = 0; i < strings.length; ++i) {
               strings[i] = stream.readUTF().toCharArray();
               char[] pair = stream.readUTF().toCharArray();
               // Each entry's second string supplies two chars stored at 2*i; a shorter string
               // throws and ends loading silently.
               System.arraycopy(pair, 0, charPairs, i << 1, 2);
            }
         } finally {
            stream.close();
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Reports 1 before any language file has been loaded.
    */
   public static int count() {
      return strings == null?1:strings.length;
   }

   /**
    * Returns one empty line for empty input. Otherwise it remembers the last space that still fits
    * and cuts there when a word overflows, and a line feed forces a break.
    */
   public static char[][] wrapLines(BitmapFont font, char[] text, int maxWidth) {
      int length = text.length;
      Vector lines = new Vector();
      if(length == 0) {
         lines.addElement(text);
      } else {
         StringBuffer buffer = new StringBuffer();
         int lineStart = 0;
         int breakPos = 0;
         int breakLength = 0;

         for(int i = 0; i < length; ++i) {
            char ch = text[i];
            boolean flush = false;
            // line feeds and soft break marks are not part of the visible text
            if(ch != 10 && ch != 130 && ch != 8203 && ch != 173) {
               buffer.append(ch);
            }

            // Width is only checked at a space, at the last character or at a line feed, so lines
            // break between words.
            if(ch == 32 || i == length - 1 || ch == 10) {
               int visible = buffer.length();
               // A trailing space is left out of the measured width.
               if(ch == 32) {
                  --visible;
               }

               char[] chars = new char[visible];
               if(visible != 0) {
                  buffer.getChars(0, visible, chars, 0);
               }

               if(font.measureRange(chars, 0, visible) > maxWidth) {
                  if(breakPos == 0) {
                     boolean found = false;
                     int trailing = 0;

                     // look back for a soft break mark where the line still fits
                     for(int j = i; j >= lineStart; --j) {
                        if(text[j] != 130 && text[j] != 8203 && text[j] != 173) {
                           ++trailing;
                        } else {
                           // A soft hyphen reserves room for the '-' that is appended when the
                           // line breaks there.
                           boolean hyphen = text[j] == 173;
                           int limit = maxWidth;
                           if(hyphen) {
                              char[] dash = new char[]{'-'};
                              limit -= font.measureRange(dash, 0, dash.length);
                           }

                           if(font.measureRange(chars, 0, buffer.length() - trailing) <= limit) {
                              buffer.setLength(buffer.length() - trailing);
                              if(hyphen) {
                                 buffer.append('-');
                              }

                              i = j;
                              found = true;
                              break;
                           }
                        }
                     }

                     if(!found) {
                        // With no fitting mark, the line is cut just before the first character
                        // that overflows. The loop stops as soon as the buffer shrinks, and i is
                        // moved back so the cut characters are read again.
                        for(int k = 2; k <= buffer.length(); ++k) {
                           if(font.measureRange(chars, 0, k) > maxWidth) {
                              buffer.setLength(k - 1);
                              i = lineStart + (k - 1) - 1;
                           }
                        }
                     }
                  } else {
                     // Falls back to the last space that fit and rewinds i to it, so the rest is
                     // reread into the next line.
                     buffer.setLength(breakLength);
                     i = breakPos;
                  }

                  flush = true;
               } else if(i != length - 1 && ch != 10) {
                  // Remembers this space as a break point; breakLength leaves out the space
                  // itself.
                  breakPos = i;
                  breakLength = buffer.length() - 1;
               } else {
                  flush = true;
               }
            }

            // Each flush resets the break state, so a break from one line is never reused on the
            // next.
            if(flush) {
               int lineLength;
               char[] line = new char[lineLength = buffer.length()];
               if(lineLength != 0) {
                  buffer.getChars(0, lineLength, line, 0);
               }

               buffer = new StringBuffer();
               lines.addElement(line);
               breakPos = 0;
               breakLength = 0;
               lineStart = i + 1;
            }
         }
      }

      int size;
      char[][] result = new char[size = lines.size()][];

      for(int i = 0; i < size; ++i) {
         result[i] = (char[])lines.elementAt(i);
      }

      return result;
   }
}

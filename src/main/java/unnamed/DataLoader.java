/*
 * Reads binary tables that share one layout and copies their values into arrays on Display.engine;
 * it also fetches and formats text. Each table holds a row-count byte, then one size short per row
 * and one type int per row, then the values. Types 0 and 2 are read as ints, type 1 as a signed
 * byte, and any other type reads nothing. loadStats, loadFlags and loadConfig treat the first
 * row's size as every row's length and route each row to a fixed engine array. getText and
 * getString take text from TextLoader, and wrapFormatted and substituteArgs replace $ markers.
 */
package unnamed;

import java.io.DataInputStream;

public abstract class DataLoader extends BaseForm {
   public int[][] table;
   private int[] offsets;
   private String[] names;

   /**
    * Rows keep their own lengths here, found from cumulative offsets. The table and names are only
    * filled when path is that same literal, compared with ==.
    */
   public final void load(String path) {
      try {
         DataInputStream stream;
         // A missing resource returns at once and leaves every field unchanged.
         if((stream = ResourceLoader.openStream(path)) == null) {
            return;
         }

         Object unused = null;
         int count = stream.readByte() & 255;
         if(path == "?03?") {
            this.table = new int[count][];
         }

         this.offsets = null;
         int total = 0;
         // offsets[i] is where row i starts and offsets[count] is the total; for example, row
         // sizes 2 and 3 give offsets 0, 2, 5.
         this.offsets = new int[count + 1];

         for(int i = 0; i < count; ++i) {
            total += stream.readShort();
            this.offsets[i + 1] = total;
         }

         int[] types = new int[count];

         for(int i = 0; i < count; ++i) {
            types[i] = stream.readInt();
         }

         for(int i = 0; i < count; ++i) {
            int start = this.offsets[i];
            int end = this.offsets[i + 1];
            int[] values = new int[end - start];
            int value = -1;
            int index = 0;

            for(int j = start; j < end; ++j) {
               // An unknown type reads no bytes, so every value of that row stays -1.
               switch(types[i]) {
               case 0:
                  value = stream.readInt();
                  break;
               case 1:
                  value = stream.readByte();
                  break;
               case 2:
                  value = stream.readInt();
               }

               if(j >= start) {
                  values[index++] = value;
               }
            }

            if(path == "?03?") {
               this.table[i] = values;
            }
         }

         // For other paths the name strings are still read, one per entry of row 0, to consume
         // them from the stream.
         if(path != "?03?") {
            int nameIndex = 0;

            for(int k = 0; k < this.offsets[1]; ++k) {
               String name;
               if((name = stream.readUTF()) == null) {
                  break;
               }

               if(k >= 0 && path == "?03?") {
                  this.names[nameIndex++] = name;
               }
            }
         } else {
            this.names = new String[this.offsets[1]];
         }

         stream.close();
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Returns true when the resource is missing or fully read, and false only when reading throws.
    */
   public static boolean loadStats(String path) {
      boolean result = false;

      try {
         DataInputStream stream;
         if((stream = ResourceLoader.openStream(path)) == null) {
            return true;
         }

         int count = stream.readByte() & 255;
         int total = 0;
         int rowLength = 0;

         // rowLength takes the first nonzero running total, normally row 0's size, and every row
         // is then read as that long whatever its own size.
         for(int i = 0; i < count; ++i) {
            total += stream.readShort();
            if(rowLength == 0) {
               rowLength = total;
            }
         }

         int[] types = new int[count];

         for(int i = 0; i < count; ++i) {
            types[i] = stream.readInt();
         }

         // Values come row-major with i = row*rowLength + column; for example, with rowLength 8, i
         // = 19 is row 2, column 3, which goes to gearHistory[3].
         for(int i = 0; i < rowLength * count; ++i) {
            int value = -1;
            switch(types[i / rowLength]) {
            case 0:
               value = stream.readInt();
               break;
            case 1:
               value = stream.readByte();
               break;
            case 2:
               value = stream.readInt();
            }

            int column = i % rowLength;
            int row = i / rowLength;
            // Rows from 10 on are read and discarded, which keeps the stream position right.
            switch(row) {
            case 0:
               Display.engine.trackLanes[column] = value;
               break;
            case 1:
               Display.engine.trackOrder[column] = value;
               break;
            case 2:
               Display.engine.gearHistory[column] = value;
               break;
            case 3:
               Display.engine.gearLimits[column] = value;
               break;
            case 4:
               Display.engine.shiftPoints[column] = value;
               break;
            case 5:
               Display.engine.routeTable[0][column] = value;
               break;
            case 6:
               Display.engine.routeTable[1][column] = value;
               break;
            case 7:
               Display.engine.routeTable[2][column] = value;
               break;
            case 8:
               Display.engine.routeLengths[column] = value;
               break;
            case 9:
               Display.engine.routeOffsets[column] = value;
            }
         }

         stream.close();
         return true;
      } catch (Exception e) {
         return result;
      }
   }

   /**
    * Uses the same layout as loadStats. Row 0 fills levelPoints. For every later row, only the
    * value in the given column is read. Rows 1-35 set roadSegmentsOpen[row-1], rows 36-50 fill
    * segmentFlags groups of five starting at index 1, and rows from 51 on set laneBlocked[row-51].
    * Flags are only ever set to true here, never cleared.
    */
   public static boolean loadFlags(String path, int column) {
      boolean result = false;

      try {
         DataInputStream stream;
         if((stream = ResourceLoader.openStream(path)) == null) {
            return true;
         }

         int count = stream.readByte() & 255;
         int total = 0;
         int rowLength = 0;

         for(int i = 0; i < count; ++i) {
            total += stream.readShort();
            if(rowLength == 0) {
               rowLength = total;
            }
         }

         int[] types = new int[count];

         for(int i = 0; i < count; ++i) {
            types[i] = stream.readInt();
         }

         int i = 0;

         // Every value is read to keep the stream in step, including those in columns other than
         // the one requested.
         for(; i < rowLength * count; ++i) {
            int value = -1;
            switch(types[i / rowLength]) {
            case 0:
               value = stream.readInt();
               break;
            case 1:
               value = stream.readByte();
               break;
            case 2:
               value = stream.readInt();
            }

            // the first row holds speeds, the following rows hold flags per column
            if(i < rowLength) {
               Display.engine.levelPoints[i] = value;
            } else if(i % rowLength == column) {
               int row;
               if((row = i / rowLength) >= 1) {
                  if(row < 36) {
                     if(value != 0) {
                        Display.engine.roadSegmentsOpen[row - 1] = true;
                     }
                  } else if(row < 41) {
                     if(value != 0) {
                        // For example, row 38 sets segmentFlags[0][3]; index 0 of each group is
                        // never set here.
                        Display.engine.segmentFlags[0][row - 36 + 1] = true;
                     }
                  } else if(row < 46) {
                     if(value != 0) {
                        Display.engine.segmentFlags[1][row - 41 + 1] = true;
                     }
                  } else if(row < 51) {
                     if(value != 0) {
                        Display.engine.segmentFlags[2][row - 46 + 1] = true;
                     }
                  } else if(value != 0) {
                     // For example, row 53 sets laneBlocked[2].
                     Display.engine.laneBlocked[row - 51] = true;
                  }
               }
            }
         }

         stream.close();
         return true;
      } catch (Exception e) {
         return result;
      }
   }

   /**
    * Reads the same layout as loadStats from a fixed path with the same return rules. Rows 0 to 3
    * fill the four rivalRoutes rows, row 4 fills rivalSpeeds, and later rows are read and dropped.
    */
   public static boolean loadConfig() {
      String path = "?00?";
      boolean result = false;

      try {
         DataInputStream stream;
         if((stream = ResourceLoader.openStream(path)) == null) {
            return true;
         }

         int count = stream.readByte() & 255;
         int total = 0;
         int rowLength = 0;

         for(int i = 0; i < count; ++i) {
            total += stream.readShort();
            if(rowLength == 0) {
               rowLength = total;
            }
         }

         int[] types = new int[count];

         for(int i = 0; i < count; ++i) {
            types[i] = stream.readInt();
         }

         int i = 0;

         for(; i < rowLength * count; ++i) {
            int value = -1;
            switch(types[i / rowLength]) {
            case 0:
               value = stream.readInt();
               break;
            case 1:
               value = stream.readByte();
               break;
            case 2:
               value = stream.readInt();
            }

            int row = i / rowLength;
            int column = i % rowLength;
            if(row == 0) {
               Display.engine.rivalRoutes[0][column] = value;
            } else if(row == 1) {
               Display.engine.rivalRoutes[1][column] = value;
            } else if(row == 2) {
               Display.engine.rivalRoutes[2][column] = value;
            } else if(row == 3) {
               Display.engine.rivalRoutes[3][column] = value;
            } else if(row == 4) {
               Display.engine.rivalSpeeds[column] = value;
            }
         }

         stream.close();
         return true;
      } catch (Exception e) {
         return result;
      }
   }

   /**
    * Looks the id up through TextLoader first, then swaps in fixed Chinese text for ids 2, 11 and
    * 57; that text keeps $ markers for later substitution.
    */
   public static String getText(int id) {
      char[] chars = TextLoader.lookupChars(id);
      String text = new String(chars);
      if(id == 2) {
         text = "游戏名称：\n$0 $1\n发行商：\n示例公司\n提供商：\n$2\n客服电话：\n010-55501234\n客服信箱：\nservice@publisher.example\n公司网站：\nwww.publisher.example";
      }

      if(id == 11) {
         text = "左转：$4键\n右转：$6键\n刹车：$8键\n氮气加速：$5键\n短程加速：$2键\n暂停：右软键\n亦可使用手机操纵杆或\n导航键控制赛车。";
      }

      if(id == 57) {
         text = "选择四个车队中的一个加入，\n击败其余三个赢得洛杉矶之\n王头衔。完成比赛，积累积\n分可增加个人排名。每上升\n一个等级即可获得新车、道\n具及车库。使用道具增强赛\n车性能，使用车库为不同赛\n事做准备。";
      }

      // The first two requests for id 19 return a skip hint and count themselves in the shared
      // StatsCanvas.scrollY; from then on the looked-up text is returned.
      if(id == 19 && StatsCanvas.scrollY < 2) {
         ++StatsCanvas.scrollY;
         text = "按5键跳过";
      }

      return text;
   }

   /**
    * count() reports 1 until a language file is loaded, so this stays false until more than one
    * language entry has been read.
    */
   public static boolean hasMultipleLangs() {
      return TextLoader.count() > 1;
   }

   /**
    * index must lie within the strings filled by TextLoader.loadLangFile.
    */
   public static String getString(int index) {
      char[] chars = TextLoader.strings[index];
      String text = new String(chars);
      return text;
   }

   /**
    * Replaces $n markers with args[n] for digits 0 to 9 and wraps the result with
    * TextLoader.wrapLines. Null text wraps to a single empty line.
    */
   public static char[][] wrapFormatted(BitmapFont font, String text, int maxWidth, char[][] args) {
      Object unusedFirst = null;
      Object unusedSecond = null;
      char[] result;
      char[] source;
      if(text != null) {
         char[] chars = text.toCharArray();
         char[][] argTable = args;
         source = chars;
         if(args != null && args.length > 0) {
            char[] input = chars;
            int length = input.length;
            boolean escaped = false;
            StringBuffer buffer = new StringBuffer();
            int copied = 0;

            // "$n" is replaced by args[n], "$$" by a single "$"
            for(int i = 0; i < length; ++i) {
               char ch;
               if((ch = input[i]) != 36) {
                  // A digit after an unpaired $ appends the text copied so far, minus the $, then
                  // the argument. For example, "a$1b" with args[1] = "X" becomes "aXb". args must
                  // hold an entry for every digit used.
                  if(escaped && ch >= 48 && ch <= 57) {
                     int run;
                     if((run = i - 1 - copied) != 0) {
                        buffer.append(input, copied, run);
                     }

                     buffer.append(argTable[ch - 48]);
                     copied = i + 1;
                  }

                  escaped = false;
               } else {
                  // The second $ of a pair closes the pending run, which includes the first $, and
                  // is itself skipped; for example, "5$$" yields "5$".
                  if(escaped) {
                     int run;
                     if((run = i - copied) != 0) {
                        buffer.append(input, copied, run);
                     }

                     copied = i + 1;
                  }

                  escaped = !escaped;
               }
            }

            // If nothing was replaced, copied stays 0 and the original array is passed on
            // unchanged.
            if(copied != 0) {
               int run;
               if((run = length - copied) != 0) {
                  buffer.append(input, copied, run);
               }

               input = new char[buffer.length()];
               buffer.getChars(0, buffer.length(), input, 0);
            }

            source = input;
         }

         result = source;
      } else {
         result = (source = "".toCharArray());
      }

      return TextLoader.wrapLines(font, result, maxWidth);
   }

   /**
    * Replaces $0 to $4 with the matching argument, and a $ followed by any other character drops
    * both characters. A null argument is appended as the text "null", and a null template gives an
    * empty string.
    */
   public static String substituteArgs(String template, String arg0, String arg1, String arg2, String arg3, String arg4) {
      Object unusedFirst = null;
      StringBuffer buffer = new StringBuffer();
      Object unusedSecond = null;
      if(template != null) {
         String source = template;

         for(int i = 0; i < source.length(); ++i) {
            if(source.charAt(i) == 36) {
               char marker = 0;
               marker = source.charAt(i + 1);
               ++i;
               switch(marker) {
               case '0':
                  buffer.append(arg0);
                  break;
               case '1':
                  buffer.append(arg1);
                  break;
               case '2':
                  buffer.append(arg2);
                  break;
               case '3':
                  buffer.append(arg3);
                  break;
               case '4':
                  buffer.append(arg4);
               }
            } else {
               buffer.append(source.charAt(i));
            }
         }

         return new String(buffer);
      } else {
         buffer.append("");
         return new String(buffer);
      }
   }
}

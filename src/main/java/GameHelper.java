/*
 * Static helpers that load the game's bundled resources, measure and draw text and numbers, and
 * keep saved data in the "mtm2" record store. loadResources fills the font, sprite, tile,
 * animation and 54-entry string tables that the measuring and drawing methods read later.
 * loadScreen builds MenuScreen's tile map and decorations from a binary layout file. Text goes
 * through one shared BitmapFont and numbers through per-digit sprites. Record 1 holds the unlocked
 * level and the player name, and record 2 the ten-slot score table, so saveProgress must create
 * record 1 before addScore can store scores. Every loader and store method swallows its exceptions
 * silently.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameHelper {
   /**
    * Filled by loadResources and null until then, which getString tolerates but measureStringIndex
    * and drawStringIndex do not.
    */
   public static String[] strings;
   /**
    * The one font instance behind every text measurement and draw; loadResources loads fonts 0, 1
    * and 2 into it.
    */
   private static BitmapFont font = new BitmapFont();
   /**
    * High-score names, parallel to entryScores: slot 0 holds the best score, and a score of 0
    * marks a slot as empty.
    */
   private static String[] entryNames = new String[10];
   private static int[] entryScores = new int[10];
   /**
    * Scratch text of the number last passed to drawNumber.
    */
   private static String numberText = "";
   /**
    * Sprite indices indexed by digit value; entry 0 also sets the digit height and the width of
    * each padding zero.
    */
   private static int[] digitGlyphs = new int[]{171, 220, 210, 213, 214, 215, 216, 217, 218, 219};

   /**
    * Returns null rather than throwing when the table is not loaded yet or the index lies outside
    * it.
    */
   public static final String getString(int index) {
      return strings != null && index >= 0 && index < strings.length ? strings[index] : null;
   }

   public static void loadResources() {
      // Requests a collection before the large resource loads so they start with as much free heap
      // as possible.
      System.gc();
      font.loadFont(0);
      font.loadFont(1);
      font.loadFont(2);
      SpriteBank.loadSprites();
      TileSet.loadTiles();
      SpriteAnim.load("/res/anim.ani");
      // Exactly 54 strings are read with readUTF; if the file ends early, the exception stops the
      // loop and the remaining entries stay null.
      strings = new String[54];

      try {
         DataInputStream stream = new DataInputStream(MTMMidlet.appClass.getResourceAsStream("/res/Strings.dat"));

         for(int i = 0; i < 54; ++i) {
            strings[i] = stream.readUTF();
         }

         stream.close();
      } catch (Exception e) {
      } finally {
         System.gc();
      }

   }

   /**
    * Reads the layout: 8 skipped bytes, the header height as a short, 4 skipped bytes, column and
    * row counts as bytes, the tiles column by column, then a decoration count followed by a type
    * byte and x and y shorts for each decoration.
    */
   public static void loadScreen() {
      System.gc();

      try {
         DataInputStream stream = new DataInputStream(MTMMidlet.appClass.getResourceAsStream("/res/screen.m2l"));
         stream.skipBytes(8);
         MenuScreen.headerHeight = stream.readShort();
         stream.skipBytes(4);
         byte cols = stream.readByte();
         byte rows = stream.readByte();
         // The counts are signed bytes, so a map can be at most 127 by 127 tiles.
         MenuScreen.tileMap = new byte[cols][rows];

         for(int col = 0; col < cols; ++col) {
            for(int row = 0; row < rows; ++row) {
               MenuScreen.tileMap[col][row] = stream.readByte();
            }
         }

         byte count;
         // Because the count is signed, a stored value of 128 or more reads as negative and
         // creates no decorations; a count of 0 also leaves MenuScreen.decorations as it was.
         if ((count = stream.readByte()) > 0) {
            MenuScreen.decorations = new Actor[count];

            for(int i = 0; i < count; ++i) {
               MenuScreen.decorations[i] = new Actor();
               // Stored types are relative, so a stored 3 becomes type 27.
               int type = 24 + stream.readByte();
               short x = stream.readShort();
               short y = stream.readShort();
               MenuScreen.decorations[i].load(i, type, x, y, null, null);
            }
         }

         stream.close();
      } catch (Exception e) {
      } finally {
         System.gc();
      }

   }

   public static void loadImages() {
      // loadImage appends ".png", so this loads /res/p1.png and leaves the slot null if that
      // fails.
      SpriteBank.images[1] = loadImage("/res/p1");
   }

   /**
    * Style bit 2 means the outlined text that drawText paints one pixel up-left and one pixel
    * down-right, which widens it by 2; a 30-pixel string measures 32. A width of 0 stays 0, so
    * empty text never gains the outline margin.
    */
   public static int measureStringWithStyle(String text, int style) {
      int w;
      if ((w = font.getStringWidth(text)) != 0 && (style & 2) != 0) {
         w += 2;
      }
      return w;
   }

   /**
    * Adds the same 2-pixel outline margin as measureStringWithStyle to the font's line height.
    */
   public static int getStyledHeight(int style) {
      int height;
      if ((height = BitmapFont.getLineHeight()) != 0 && (style & 2) != 0) {
         height += 2;
      }

      return height;
   }

   public static int measureStringIndex(int index, int style) {
      // A negative index stands for no string and measures 0; any other index must lie inside the
      // loaded table.
      return index >= 0 ? measureStringWithStyle(strings[index], style) : 0;
   }

   public static int getDigitHeight() {
      return SpriteBank.getSpriteHeight(digitGlyphs[0]);
   }

   /**
    * Characters other than 0 to 9, such as a minus sign, are skipped and add no width.
    */
   public static int measureDigits(String digits) {
      int width = 0;
      int length = digits.length();

      for(int i = 0; i < length; ++i) {
         int digit = digits.charAt(i) - '0';
         if (digit >= 0 && digit < digitGlyphs.length) {
            width += SpriteBank.getSpriteWidth(digitGlyphs[digit]);
         }
      }

      return width;
   }

   /**
    * The anchor bits match the MIDP Graphics constants: HCENTER (1) and RIGHT (8) shift x by half
    * or all of the width, BOTTOM (32) shifts y by the digit height, and VCENTER (2) and BASELINE
    * (64) each shift y by half of it.
    */
   public static void drawNumber(Graphics g, int x, int y, int value, boolean threeDigits, int anchor) {
      numberText = Integer.toString(value);
      int length = numberText.length();
      int first;
      // When set, exactly the last three digits are drawn, padded with zeros.
      if (threeDigits) {
         // For example, 7 gives length 1 and first -2, so two padding zeros are drawn before it as
         // 007; 12345 gives first 2 and draws 345.
         first = length - 3;
      } else {
         first = 0;
      }

      // The width of the digits that are drawn, padding zeros included.
      int width = measureDigits(numberText.substring(first > 0 ? first : 0)) + (first < 0 ? -first * SpriteBank.getSpriteWidth(digitGlyphs[0]) : 0);
      if ((anchor & 1) == 1) {
         x -= width >> 1;
      }

      if ((anchor & 8) == 8) {
         x -= width;
      }

      if ((anchor & 64) == 64) {
         y -= getDigitHeight() >> 1;
      }

      if ((anchor & 32) == 32) {
         y -= getDigitHeight();
      }

      if ((anchor & 2) == 2) {
         y -= getDigitHeight() >> 1;
      }

      for(int i = first; i < length; ++i) {
         int digit;
         // Negative positions are the padding slots and draw glyph 0.
         if (i < 0) {
            digit = 0;
         } else {
            digit = numberText.charAt(i) - '0';
         }

         if (digit >= 0 && digit < digitGlyphs.length) {
            // Anchor 20 is TOP|LEFT because the alignment was already applied to x and y; each
            // glyph then advances x by its own width.
            SpriteBank.drawSprite(g, x, y, digitGlyphs[digit], 20);
            x += SpriteBank.getSpriteWidth(digitGlyphs[digit]);
         }
      }

   }

   /**
    * With style bit 2 the string is drawn twice, one pixel up-left and one pixel down-right, and
    * then the main pass goes on top; these two offsets are the extra 2 pixels counted by the
    * measure methods.
    */
   public static void drawText(Graphics g, String str, int x, int y, int anchor, int style) {
      if ((style & 2) != 0) {
         font.drawString(g, str, x - 1, y - 1, anchor);
         font.drawString(g, str, x + 1, y + 1, anchor);
      }

      font.drawString(g, str, x, y, anchor);
   }

   public static void drawStringIndex(Graphics g, int index, int x, int y, int anchor, int style) {
      if (index >= 0) {
         drawText(g, strings[index], x, y, anchor, style);
      }

   }

   /**
    * Appends wrapped lines to v. Words are split at spaces and measured with a leading space when
    * they join a line, so the gap counts toward maxWidth. For example, "ab|cd" yields "ab" and
    * "cd": the break lies inside the first word, that word ends the line, and scanning resumes
    * after the '|'. An empty text with a non-negative maxWidth adds one empty line.
    */
   public static void wrapText(Vector v, String text, int style, int maxWidth) {
      String line = "";
      int done = 0;
      int start = 0;
      int lineWidth = 0;

      // done becomes 1 once the last word is reached, and goes back to 0 whenever text still
      // remains after a forced break or a cut word.
      while(done != 1) {
         int wordEnd;
         if ((wordEnd = text.indexOf(' ', start)) == -1) {
            wordEnd = text.length();
            done = 1;
         }

         // A '|' inside the current word forces a line break.
         int breakPos;
         if ((breakPos = text.indexOf('|', start)) != -1 && breakPos > wordEnd) {
            breakPos = -1;
         }

         String word;
         if (breakPos == -1) {
            word = text.substring(start, wordEnd);
         } else {
            word = text.substring(start, breakPos);
         }

         int newWidth;
         if (lineWidth == 0) {
            newWidth = lineWidth + measureStringWithStyle(word, style);
         } else {
            newWidth = lineWidth + measureStringWithStyle(" " + word, style);
         }

         // The word fits, so it joins the current line; a forced break then flushes the line and
         // moves wordEnd to the '|' so the next word starts right after it.
         if (newWidth <= maxWidth) {
            if (lineWidth == 0) {
               line = line + word;
            } else {
               line = line + " " + word;
            }

            lineWidth = newWidth;
            if (breakPos != -1) {
               v.addElement(line);
               line = "";
               lineWidth = 0;
               wordEnd = breakPos;
               done = 0;
            }

            if (done == 1) {
               v.addElement(line);
            }
         } else {
            // The word does not fit: the current line is flushed first unless it is empty, and the
            // word starts the next line.
            if (lineWidth != 0) {
               v.addElement(line);
            }
            int wordWidth;
            if ((wordWidth = measureStringWithStyle(word, style)) > maxWidth) {
               // Cut a word that is wider than a whole line.
               while(wordWidth > maxWidth) {
                  // Shortens the word one character at a time until it fits; the rest of the word
                  // is picked up on the next pass.
                  --wordEnd;
                  word = text.substring(start, wordEnd);
                  wordWidth = measureStringWithStyle(word, style);
                  done = 0;
               }

               // Steps back one so that start, set to wordEnd + 1 below, lands on the first
               // character that was cut off instead of skipping it the way a space is skipped.
               --wordEnd;
            }

            line = word;
            lineWidth = measureStringWithStyle(word, style);
            if (breakPos != -1) {
               v.addElement(line);
               line = "";
               lineWidth = 0;
               wordEnd = breakPos;
               done = 0;
            }

            if (done == 1) {
               v.addElement(line);
            }
         }

         // Skips the separating space or '|'.
         start = wordEnd + 1;
      }

   }

   /**
    * Appends ".png" to the path and returns null if the image cannot be created, so callers must
    * handle a missing image.
    */
   public static final Image loadImage(String path) {
      Image image = null;
      System.gc();

      try {
         image = Image.createImage(path + ".png");
      } catch (Exception e) {
      }

      return image;
   }

   /**
    * Writes record 1 as the unlocked level (int) followed by the name (UTF). The name buffer is
    * first cut to MenuScreen.textLength, which drops any characters beyond the entered length. A
    * new store gets the data through addRecord, whose first id is 1, and later saves overwrite
    * record 1.
    */
   public static void saveProgress() {
      try {
         RecordStore store = RecordStore.openRecordStore("mtm2", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(Player.unlockedLevel);
         MenuScreen.textBuffer.setLength(MenuScreen.textLength);
         out.writeUTF(MenuScreen.textBuffer.toString());
         byte[] data = bytes.toByteArray();
         out.close();
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Resets the level to 0 and the name to empty before reading, so an empty store leaves those
    * defaults. The score table in record 2 is read only when a second record exists, as ten
    * int-and-UTF pairs in the order addScore writes them; a short record stops partway and leaves
    * the remaining slots unchanged.
    */
   public static void loadProgress() {
      try {
         RecordStore store = RecordStore.openRecordStore("mtm2", true);
         Player.unlockedLevel = 0;
         MenuScreen.textBuffer.setLength(0);
         if (store.getNumRecords() != 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            Player.unlockedLevel = in.readInt();
            String name = in.readUTF();
            MenuScreen.textBuffer.append(name);
            // textLength must match the name's length because saveProgress cuts the buffer to it.
            MenuScreen.textLength = name.length();
            in.close();
            if (store.getNumRecords() != 1) {
               byte[] scoreRecord = store.getRecord(2);
               ByteArrayInputStream scoreBytes = new ByteArrayInputStream(scoreRecord);
               DataInputStream scoreIn = new DataInputStream(scoreBytes);

               for(int i = 0; i < entryScores.length; ++i) {
                  entryScores[i] = scoreIn.readInt();
                  entryNames[i] = scoreIn.readUTF();
               }

               scoreIn.close();
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Puts all names first and all scores after them, because each name is inserted at index i,
    * ahead of the scores appended so far. With scores 500 and 300 the list becomes name1, name2,
    * "500", "300". The first slot with score 0 ends the list.
    */
   public static void fillScoreList(Vector list) {
      list.removeAllElements();

      for(int i = 0; i < entryScores.length; ++i) {
         if (entryScores[i] == 0) {
            return;
         }

         list.insertElementAt(entryNames[i], i);
         list.addElement(Integer.toString(entryScores[i]));
      }

   }

   /**
    * Scans upward from the last slot while the new score beats the slot or the slot is empty, so
    * pos stops at the lowest filled slot holding an equal or higher score, and the entry goes just
    * below it. With 900, 500 and then empty slots, 600 stops at pos 0, shifts 500 down and lands
    * in slot 1. Returns true in every case.
    */
   public static boolean addScore(int score) {
      int pos;
      for(pos = entryScores.length - 1; pos >= 0 && (score > entryScores[pos] || entryScores[pos] == 0); --pos) {
      }

      // The score did not beat the filled last slot, so the table is left unchanged.
      if (pos == entryScores.length - 1) {
         return true;
      }

      // Shifts the lower entries down one slot; the old last entry is dropped.
      for(int i = entryScores.length - 1; i > pos && i >= 1; --i) {
         entryNames[i] = entryNames[i - 1];
         entryScores[i] = entryScores[i - 1];
      }

      // The entry takes the name currently held in MenuScreen.textBuffer.
      entryNames[pos + 1] = MenuScreen.textBuffer.toString();
      entryScores[pos + 1] = score;

      try {
         RecordStore store = RecordStore.openRecordStore("mtm2", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         for(int i = 0; i < entryScores.length; ++i) {
            out.writeInt(entryScores[i]);
            // Empty slots have null names and are written as empty strings, so loadProgress can
            // always read ten pairs back.
            if (entryNames[i] != null) {
               out.writeUTF(entryNames[i]);
            } else {
               out.writeUTF("");
            }
         }

         byte[] data = bytes.toByteArray();
         out.close();
         // Record 2 is added only when exactly one record exists; with an empty store,
         // setRecord(2) fails and the scores are not stored until saveProgress has created record
         // 1.
         if (store.getNumRecords() == 1) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(2, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      return true;
   }
}

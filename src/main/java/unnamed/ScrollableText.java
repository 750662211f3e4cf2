/*
 * Wraps a string into lines that fit a box and draws them in one of two ways: as a pixel-scrolled
 * list with an optional scroll bar, or as a fixed window of whole lines. setup must run before
 * drawContent or handleKey. It stores the box, measures line height and a character cell, trims
 * the usable width, wraps the text and sizes the scroll thumb. handleKey moves the view one line
 * at a time, and key 7 closes the panel through the Game singleton and chooses the next state or
 * menu.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableText {
   public TextDrawer gfx;
   public String[] lines;
   public int left;
   public int top;
   public int width;
   public int height;
   /**
    * Y of the first line in scrolling mode. It starts 4 pixels below top and moves opposite to
    * scrollPos.
    */
   public int scrollY;
   public int totalHeight;
   public boolean scrollable;
   /**
    * Bottom edge of the viewed area in text pixels. It starts at height and moves in scrollStep
    * steps toward totalHeight.
    */
   public int scrollPos;
   public int thumbHeight;
   public boolean showScrollBar;
   public int scrollStep;
   private Font font;
   private int color;
   private int cellWidth;
   private int lineHeight;
   public int textX;
   public int maxTextWidth;
   public int firstLine;
   public int lineCount;
   public int visibleLines;

   public ScrollableText() {
      this.lines = null;
   }

   /**
    * Each entry is nulled before the array is dropped; any exception is printed, not rethrown.
    */
   private void clearLines() {
      try {
         if (this.lines != null) {
            for (int i = 0; i < this.lines.length; ++i) {
               this.lines[i] = null;
            }
            this.lines = null;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   // Lays out the text inside the given box and returns the total text height.
   public final int setup(int x, int y, int w, int h, Font textFont, String text, int color, boolean scrollable, boolean showScrollBar) {
      clearLines();

      this.left = x;
      this.top = y;
      this.width = w;
      this.height = h;
      this.font = textFont;
      this.color = color;
      this.scrollY = y + 4;
      this.scrollable = scrollable;
      this.showScrollBar = showScrollBar;

      // The width of one fixed character serves as a cell, and the usable width is cut down to a
      // whole number of cells.
      this.cellWidth = textFont.charWidth('\u5a9b');
      this.lineHeight = textFont.getHeight() + 2;
      this.scrollStep = this.lineHeight;

      if (showScrollBar) {
         // Five pixels are kept for the 4-pixel bar. For example, w 176 and cellWidth 12 give 171
         // - 171%12 = 168, and textX = x + (3>>1) = x + 1 centres the leftover.
         this.maxTextWidth = (w - 5) - (w - 5) % this.cellWidth;
         this.textX = x + (((w - 5) % this.cellWidth) >> 1);
      } else {
         this.maxTextWidth = w - w % this.cellWidth;
         this.textX = x + ((w % this.cellWidth) >> 1);
      }

      this.lineCount = 0;
      this.totalHeight = 0;
      this.lines = this.wrapText(text, -1);
      this.lineCount += this.lines.length;
      // One extra line height is added as a bottom margin; 10 lines at 14 pixels give 154. Even
      // empty text gives one lineHeight, so the division below never divides by zero.
      this.totalHeight += this.lineHeight * this.lines.length + this.lineHeight;

      this.visibleLines = this.height / this.lineHeight;
      this.firstLine = 0;
      // The thumb is the box height scaled by the visible fraction; height 100 and totalHeight 154
      // give 64.
      this.thumbHeight = this.height * this.height / this.totalHeight;
      // A scrollPos equal to height means the top of the text is in view.
      this.scrollPos = this.height;
      return this.totalHeight;
   }

   // Splits the text at '\r' line breaks and where a line would exceed maxTextWidth.
   private String[] wrapText(String text, int maxLines) {
      // setup passes -1, which lineIndex never equals, so every line is kept.
      String[] result = null;
      int textLen = text.length();
      StringBuffer sb = new StringBuffer();
      int lineIndex = 0;
      Vector lineVec = new Vector();

      for (int i = 0; i < textLen; ++i) {
         char ch;
         // A leading '\r' ends the line, and the extra ++i skips the character after it, so a
         // "\r\n" pair counts as one break.
         if ((ch = text.charAt(i)) == '\r') {
            lineVec.addElement(sb.toString());
            // StringBuffer.delete clamps its end to the length, so passing capacity empties the
            // buffer.
            sb.delete(0, sb.capacity());
            ++lineIndex;
            ++i;
         } else {
            sb.append(ch);
            if (i == textLen - 1) {
               lineVec.addElement(sb.toString());
               sb.delete(0, sb.capacity());
               ++lineIndex;
            } else if (text.charAt(i + 1) != '\r') {
               // The line breaks before the next character would push it past maxTextWidth; a
               // single character wider than the limit still takes a line of its own.
               if (this.font.stringWidth(sb.toString()) + this.font.charWidth(text.charAt(i + 1)) > this.maxTextWidth) {
                  lineVec.addElement(sb.toString());
                  sb.delete(0, sb.capacity());
                  ++lineIndex;
               }
            } else {
               // The next character is '\r', so the line ends here. i += 2 plus the loop increment
               // skip that '\r' and the character after it.
               lineVec.addElement(sb.toString());
               sb.delete(0, sb.capacity());
               ++lineIndex;
               i += 2;
            }
         }
         if (lineIndex == maxLines) {
            break;
         }
      }

      result = new String[lineIndex];
      for (int j = 0; j < lineIndex; ++j) {
         result[j] = (String)lineVec.elementAt(j);
      }

      lineVec.removeAllElements();
      sb.delete(0, sb.length());
      System.gc();
      return result;
   }

   /**
    * Up and down change scrollPos and scrollY by one line in opposite directions, so the text
    * drawn from scrollY shifts up as the view moves down.
    */
   public final void handleKey(int key) {
      int st;
      switch (key) {
         case 1:
         case 50: { // '2'
            if (!this.scrollable) {
               return;
            }
            // Scrolling up stops once scrollPos is back at height, the top of the text.
            if (this.scrollPos > this.height) {
               this.scrollPos -= this.scrollStep;
               this.scrollY += this.scrollStep;
            }
            return;
         }
         case 2:
         case 56: { // '8'
            if (!this.scrollable) {
               return;
            }
            // The check comes before the step, so the last step down can carry scrollPos up to one
            // line past totalHeight.
            if (this.scrollPos < this.totalHeight) {
               this.scrollPos += this.scrollStep;
               this.scrollY -= this.scrollStep;
            }
            return;
         }
         case 7:
            // The panel is cleared first. With option 2 selected, the state becomes 2; otherwise
            // the menu index becomes 2 from state 7 and 3 from any other state.
            Game.getInstance().clearTextPanel();
            if (Game.getInstance().selectedOption == 2) {
               Game.getInstance().state = (byte)Game.getInstance().selectedOption;
               return;
            }
            {
               if (Game.getInstance().state == 7) {
                  st = 2;
               } else {
                  st = 3;
               }
            }
            Game.getInstance().setMenuIndex(st);
            return;
      }
   }

   public final void drawContent(Graphics g) {
      g.setColor(this.color);
      g.setFont(this.font);
      // The clip starts one pixel below top, so lines scrolled above the box are cut off.
      g.setClip(this.left, this.top + 1, this.width, this.height);
      this.gfx = TextDrawer.getInstance(g);

      if (this.scrollable) {
         int thumbY;
         if (this.showScrollBar) {
            g.setColor(0);
            g.fillRect(this.left + this.width - 4, this.top, 4, this.height);
            g.setColor(16777215);
            // thumbY is the scaled bottom edge of the thumb, so the thumb is filled upward from
            // it. With scrollPos 100, height 100 and totalHeight 154, thumbY is 64 and the thumb
            // sits at the top.
            thumbY = this.scrollPos * this.height / this.totalHeight;
            g.fillRect(this.left + this.width - 4, this.top + thumbY - this.thumbHeight, 4, this.thumbHeight);
         }
         g.setColor(this.color);
         // Every line is offered at scrollY plus i line heights with the TOP|LEFT anchor; the clip
         // hides lines outside the box.
         for (int i = 0; i < this.lines.length; ++i) {
            this.gfx.drawTextIfVisible(this.lines[i], this.textX, this.scrollY + this.lineHeight * i, 20);
         }
      } else {
         g.setFont(this.font);
         g.setColor(this.color);
         // Fixed mode shows up to visibleLines lines from firstLine, stopping at the last line,
         // and spaces them by font height plus 2, the same as lineHeight.
         for (int j = this.firstLine; j < this.firstLine + this.visibleLines && j <= this.lineCount - 1; ++j) {
            g.drawString(this.lines[j], this.textX, this.top + (this.font.getHeight() + 2) * (j - this.firstLine), 20);
         }
      }
      g.setClip(this.left, this.top + 1, this.width, this.height);
   }
}

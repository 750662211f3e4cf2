/*
 * Tracks a row-major cursor over a grid of equal-sized items and scrolls a window of visibleRows
 * rows to follow it. A setup method must run first. Then moveCursor clamps selected and scrolls,
 * and drawScrollBar sizes its thumb to the window.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollGrid {
	
	public int itemWidth;
	public int itemHeight;
	
	
  public int padding = 5;
  public int spacing = 5;


  public int totalWidth;
  public int columns;
  public int rows;
  public int selected;

  public int topRow;

  public int columnCount = 4;
  public int visibleRows = 2;

  
  public final void setup(int sel, int w, int h, int countRows) {
	  columnCount = 4;
	    visibleRows = 2;
	    topRow = 0;
	    selected = sel;
	    itemWidth = w;
	    itemHeight = h;
	    // With padding 5, spacing 5 and four items 20 wide: 10 + 80 + 15 = 105.
	    totalWidth = this.padding * 2 + this.columnCount * w + this.spacing * (this.columnCount - 1);
	    columns = this.columnCount;
	    // The item count is rounded up to whole rows, so 10 items in 4 columns give (10 + 3) / 4 =
	    // 3 rows.
	    rows = ((countRows + this.columnCount - 1) / this.columnCount);
	  }
  
  public final void setupGrid(int sel, int w, int h, int countRows, int colCount, int visibleRows) {
    this.columnCount = colCount;
    this.visibleRows = visibleRows;
    this.topRow = 0;
    selected = sel;
    itemWidth = w;
    itemHeight = h;
    totalWidth = this.padding * 2 + this.columnCount * w + this.spacing * (this.columnCount - 1);
    columns = this.columnCount;
    rows = ((countRows + this.columnCount - 1) / this.columnCount);
  }


  public final void moveCursor(int dir)
  {
    // Codes 1 and 2 move a whole row, and 3 and 4 move one item. The result is clamped to 0
    // through columns*rows-1, and any other code only rescrolls.
    switch (dir) {
    case 1:
      selected -= columns;
      if (selected < 0) {
        selected = 0;
      }
      break;
    case 2:
      selected += columns;
      if (selected >= columns * rows) {
        selected = (columns * rows - 1);
      }
      break;
    case 3:
      selected -= 1;
      if (selected < 0) {
        selected = 0;
      }
      break;
    case 4:
      selected += 1;
      if (selected >= columns * rows) {
        selected = (columns * rows - 1);
      }
      break;
	default:
      break;
    }
    scrollToSelection();
  }


  private void scrollToSelection()
  {
    // Each call moves topRow one row and recurses until the selected row fits. With 4 columns, 2
    // visible rows and topRow 0, selecting 9 (row 2) gives topRow 1 and then stops.
    if (selected / this.columnCount < topRow) {
      topRow -= 1;
    }
	else {

      if (selected / this.columnCount >= topRow + visibleRows) {
        topRow += 1;
      } else {
        return;
      }
    }
    scrollToSelection();
  }


  public final void drawScrollBar(Graphics g, int x, int y, int width, int height)
  {
    // The long products avoid int overflow. For height 100, visibleRows 2, rows 5 and topRow 1,
    // the thumb is 40 high at y+20. rows 0 throws ArithmeticException.
    long scrollHeight = (long) height * visibleRows / rows;
    long scrollY = (long) topRow * height / rows;
    g.setColor(8936481);
    g.drawRect(x, y + (int)scrollY, width, (int)scrollHeight);
    g.fillRect(x, y + (int)scrollY, width, (int)scrollHeight);
  }
}

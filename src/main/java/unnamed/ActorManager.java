/*
 * Keeps a world's actors in three layers: actorData rows hold the saved state of every placed
 * actor, spatialGrid buckets those row indices by map cell, and actorPool holds prebuilt Actor
 * objects per type that are handed out as the camera approaches. initGrid must run after actorData
 * and actorCount are set. Each update then activates the stored rows in the camera's cell and its
 * neighbours by copying each row into a pooled actor, and rebuilds a depth-sorted visible list
 * that tickActors, drawActors and drawOverlay walk back to front. saveActor writes an actor back
 * into its row and its cell. The static half lazily loads and caches the images and animation
 * files listed in resourcePaths.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One instance owns the pool, the grid and both actor lists; the resource cache below is static
 * and shared by all instances.
 */
public final class ActorManager {
   /**
    * Row r holds actors that fillPool built for a type id, and fetchActor reads row typeId only. A
    * null row means no pool has been built there, and only a null row is one fillPool will fill.
    */
   private Actor[][] actorPool = new Actor[200][];
   /**
    * Rebuilt on each update by collectVisible from activeActors, holding visibleCount entries
    * sorted by depth; entries past visibleCount are null.
    */
   public Actor[] visibleActors = new Actor[50];
   /**
    * Holds up to 50 actors handed out by fetchActor. A slot is freed when collectVisible finds its
    * actor's suspended flag false, so at most 50 pooled actors can be out at once.
    */
   public Actor[] activeActors = new Actor[50];
   /**
    * Indexed [cellX][cellY][slot], with 25 slots per cell; each slot holds an actorData row index,
    * or -1 when empty.
    */
   private short[][][] spatialGrid;
   /**
    * One row per placed actor, as saveActor writes it: column 0 is the type id passed to
    * fetchTyped, 1 and 2 are x and y, 3 is facing, 4 is tag and 5 is action. activate hands the
    * whole row to loadStats.
    */
   public int[][] actorData;
   /**
    * Number of leading actorData rows that initGrid considers; initGrid never buckets rows past
    * it.
    */
   public int actorCount;
   /**
    * Cell last loaded by loadNearbyCells. initGrid sets both to -1, and since no real cell is -1,
    * the next update always loads.
    */
   private int lastCellX;
   private int lastCellY;
   /**
    * Half the view size given to initGrid. Every position-to-cell conversion divides by these, so
    * initGrid must run before update or saveActor.
    */
   public int cellWidth;
   public int cellHeight;
   /**
    * Camera position offset by 120 and 160 in loadNearbyCells; cellX and cellY are this point
    * divided by the cell size.
    */
   public int viewX;
   public int viewY;
   public int cellX;
   public int cellY;
   public int visibleCount;
   public boolean enabled;
   /**
    * Indexed by resource id through loadResource. The suffix of each path picks how it is loaded,
    * and a path ending in neither png nor anim always fails. A path listed at two indices, such as
    * /img/word/03.png, gets two cache slots and is loaded twice.
    */
   public static final String[] resourcePaths = new String[]{
      "/RPG.png",
      "/RPG.anim",
      "/cz.png",
      "/cz.anim",
      "/dm.png",
      "/dm.anim",
      "/fr.png",
      "/fr.anim",
      "/lxt.png",
      "/lxt.anim",
      "/al.png",
      "/al.anim",
      "/sn.png",
      "/sn.anim",
      "/img/battle/bk.png",
      "/img/battle/d.png",
      "/img/battle/icon.png",
      "/img/battle/mz.png",
      "/img/battle/sz2.png",
      "/img/battle/u.png",
      "/img/battle/wz.png",
      "/bc.png",
      "/bc.anim",
      "/by.png",
      "/by.anim",
      "/df.png",
      "/df.anim",
      "/xl.png",
      "/fy.png",
      "/fy.anim",
      "/g1.png",
      "/g1.anim",
      "/g2.png",
      "/g2.anim",
      "/gboss.png",
      "/gboss.anim",
      "/kl.png",
      "/kl.anim",
      "/mfz.png",
      "/mfz.anim",
      "/x1.png",
      "/x1.anim",
      "/x2.png",
      "/x2.anim",
      "/zl.png",
      "/zl.anim",
      "/img/battle/bsjt.png",
      "/img/property/dt.png",
      "/img/property/jn.png",
      "/img/property/nl2.png",
      "/img/property/nl.png",
      "/img/property/sz1.png",
      "/img/property/txsm.png",
      "/img/battle/bsjt1.png",
      "/img/icon/1.png",
      "/img/icon/2.png",
      "/img/icon/3.png",
      "/img/icon/4.png",
      "/img/icon/5.png",
      "/img/icon/6.png",
      "/img/icon/7.png",
      "/img/icon/8.png",
      "/img/icon/9.png",
      "/img/icon/10.png",
      "/img/icon/11.png",
      "/img/icon/12.png",
      "/img/icon/13.png",
      "/img/icon/14.png",
      "/img/icon/15.png",
      "/img/icon/16.png",
      "/img/icon/17.png",
      "/img/icon/18.png",
      "/img/icon/19.png",
      "/img/icon/20.png",
      "/img/icon/21.png",
      "/img/icon/22.png",
      "/img/icon/23.png",
      "/img/icon/24.png",
      "/img/icon/25.png",
      "/img/icon/26.png",
      "/img/icon/27.png",
      "/img/icon/28.png",
      "/img/icon/29.png",
      "/img/icon/30.png",
      "/img/icon/31.png",
      "/img/icon/32.png",
      "/img/icon/33.png",
      "/img/icon/141.png",
      "/img/icon/142.png",
      "/img/icon/143.png",
      "/img/icon/144.png",
      "/img/icon/171.png",
      "/img/icon/181.png",
      "/img/icon/191.png",
      "/img/icon/201.png",
      "/img/icon/211.png",
      "/img/icon/241.png",
      "/img/icon/251.png",
      "/img/icon/261.png",
      "/img/icon/271.png",
      "/img/icon/281.png",
      "/img/icon/291.png",
      "/img/icon/301.png",
      "/img/menu/cdbj.png",
      "/img/menu/cdwz.png",
      "/img/menu/jt.png",
      "/img/menu/wzdt.png",
      "/img/property/sz3.png",
      "/xzts.png",
      "/xzts.anim",
      "/xzjm.png",
      "/xzwz.png",
      "/img/sale/wp.png",
      "/img/sale/wpsm.png",
      "/img/property/klzb.png",
      "/img/property/dfzb.png",
      "/fg.anim",
      "/hmf.png",
      "/hmf.anim",
      "/ay.png",
      "/ay.anim",
      "/aymw.png",
      "/mffd.png",
      "/aymw.anim",
      "/ayyl.anim",
      "/ayzjm.png",
      "/yy.png",
      "/ayzjm.anim",
      "/azdl.png",
      "/azdl.anim",
      "/dlw.png",
      "/dlw.anim",
      "/dyh.png",
      "/dyh.anim",
      "/fxdl.png",
      "/fxdl.anim",
      "/hw.png",
      "/hm.anim",
      "/hq.png",
      "/hq.anim",
      "/ht.anim",
      "/mds.png",
      "/mds.anim",
      "/scem.png",
      "/scem.anim",
      "/x3.png",
      "/x3.anim",
      "/x4.png",
      "/x4.anim",
      "/xgb.png",
      "/xboss.anim",
      "/xbossx.png",
      "/zgfsboss.png",
      "/xbossx.anim",
      "/xgb.anim",
      "/xgboss.anim",
      "/xboss1.png",
      "/xboss1.anim",
      "/zg1.anim",
      "/zg2.anim",
      "/zgfs.png",
      "/zgfs1.anim",
      "/zgfs2.png",
      "/zgfs2.anim",
      "/zjboss.png",
      "/zjboss.anim",
      "/bwry.png",
      "/bwry.anim",
      "/jdhl.png",
      "/jdhl.anim",
      "/jhgs.png",
      "/jhgs.anim",
      "/ly.png",
      "/ly.anim",
      "/dfrpg.png",
      "/dfrpg.anim",
      "/ayhqgj.anim",
      "/hqgjxg.anim",
      "/img/property/kltx.png",
      "/img/property/dftx.png",
      "/fm.png",
      "/kscd.png",
      "/kscdjt.png",
      "/img/back/ckzd.png",
      "/img/back/cyzd.png",
      "/img/back/hmzd.png",
      "/img/back/sksdzd.png",
      "/img/back/yjzd.png",
      "/img/sale/mrmc.png",
      "/boss1.png",
      "/boss1.anim",
      "/xxboss1.png",
      "/xxboss1.anim",
      "/xz1.png",
      "/xz1.anim",
      "/md.png",
      "/md.anim",
      "/zgfsboss.anim",
      "/wb.png",
      "/wb.anim",
      "/img/word/0104.png",
      "/img/word/02.png",
      "/img/word/03.png",
      "/wz.png",
      "/wz.anim",
      "/np.png",
      "/np.anim",
      "/img/word/03.png",
      "/xboss.png",
      "/end.png",
      "/l.png",
      "/r.png",
      "/keys.png",
      "/1.png",
      "/2.png"
   };
   /**
    * Parallel to resourcePaths. A null entry was not loaded yet, was unloaded, or failed to load.
    */
   public static Object[] resourceCache = new Object[resourcePaths.length];
   /**
    * Starts all true. loadResource sets an entry false after a failed load and nothing here sets
    * it back, so unloading a failed id does not make it retry.
    */
   public static boolean[] resourceValid = new boolean[resourceCache.length];

   static {
      // Java initialises boolean arrays to false, so this loop is what marks every resource
      // loadable at start.
      for (int i = 0; i < resourceValid.length; i++) {
         resourceValid[i] = true;
      }
   }

   // Splits the map into half-view cells and buckets each stored actor index by position.
   public final void initGrid(int viewWidth, int viewHeight, int mapWidth, int mapHeight) {
      // Makes the next loadNearbyCells treat the view as having moved, because the grid is rebuilt
      // and every cell must be loaded afresh.
      this.lastCellX = -1;
      this.lastCellY = -1;
      // Integer halves: a view 240 wide gives cellWidth 120. A view width below 2 gives 0, and the
      // divisions below and in loadNearbyCells then throw ArithmeticException.
      this.cellWidth = viewWidth / 2;
      this.cellHeight = viewHeight / 2;
      // One extra column and row cover the remainder. A 1000 by 800 map with 120 by 160 cells
      // gives 1000/120+1 = 9 columns and 800/160+1 = 6 rows, each with 25 slots.
      this.spatialGrid = new short[mapWidth / this.cellWidth + 1][mapHeight / this.cellHeight + 1][25];

      // Java fills new short arrays with 0, which is a valid row index, so every slot is first set
      // to -1 to mark it empty.
      for (int gx = 0; gx < this.spatialGrid.length; gx++) {
         for (int gy = 0; gy < this.spatialGrid[gx].length; gy++) {
            for (int slot = 0; slot < this.spatialGrid[gx][gy].length; slot++) {
               this.spatialGrid[gx][gy][slot] = -1;
            }
         }
      }

      // Without actorData the grid stays empty; saveActor can still add actors later.
      if (this.actorData == null) {
         return;
      }

      // Tests every counted row against every cell, so the cost grows with cells times actors. The
      // ranges are half-open, so each row lands in at most one cell. A row whose x or y lies
      // outside the grid, including negative values, is not stored at all.
      for (int gx = 0; gx < this.spatialGrid.length; gx++) {
         for (int gy = 0; gy < this.spatialGrid[gx].length; gy++) {
            for (int index = 0; index < this.actorCount; index++) {
               if (this.actorData[index][1] >= gx * this.cellWidth
                  && this.actorData[index][1] < gx * this.cellWidth + this.cellWidth
                  && this.actorData[index][2] >= gy * this.cellHeight
                  && this.actorData[index][2] < gy * this.cellHeight + this.cellHeight) {
                  // Takes the first empty slot; when all 25 slots of a cell are used, the row is
                  // skipped without notice. The index is narrowed to short, so it is kept intact
                  // only for rows below 32768.
                  for (int slot = 0; slot < this.spatialGrid[gx][gy].length; slot++) {
                     if (this.spatialGrid[gx][gy][slot] == -1) {
                        this.spatialGrid[gx][gy][slot] = (short)index;
                        break;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Turns one stored row into a live actor: fetchTyped takes a free pooled actor of the row's
    * type, sets its behavior to 1 and lists it in activeActors.
    */
   private void activate(int index) {
      Actor actor = this.fetchTyped(this.actorData[index][0], 1);
      // With no free actor of that type or no free active slot, the row is not brought to life,
      // and loadNearbyCells still clears its grid slot afterwards.
      if (actor == null) {
         return;
      }
      // Kind 0 is the type that createActor also registers as Game's player, so reusing a pooled
      // one points the player at it.
      if (actor.kind == 0) {
         Game.getInstance().player = (Hero)actor;
      }

      // Recording the row index lets saveActor write back to the same row and lets findByIndex
      // find this actor later.
      actor.dataIndex = index;
      actor.loadStats(this.actorData[index]);
   }

   /**
    * Reverse of activate: copies the actor's state into its row and registers that row again in
    * the cell under the actor's current position, so it is activated again when the view returns.
    * The actor must carry a dataIndex set by activate, and the cast for column 5 requires a Hero;
    * any other actor throws ClassCastException.
    */
   public final void saveActor(Actor actor) {
      // Example: posX 250 and posY 100 with 120 by 160 cells give cell (2, 0). A negative
      // position, or one past the grid, throws ArrayIndexOutOfBoundsException.
      int gx = actor.posX / this.cellWidth;
      int gy = actor.posY / this.cellHeight;
      // kind goes back into column 0, which activate later passes to fetchTyped as the type id;
      // this matches because createActor sets kind equal to the type id.
      this.actorData[actor.dataIndex][0] = actor.kind;
      this.actorData[actor.dataIndex][1] = actor.posX;
      this.actorData[actor.dataIndex][2] = actor.posY;
      this.actorData[actor.dataIndex][3] = actor.facing;
      this.actorData[actor.dataIndex][4] = actor.tag;
      this.actorData[actor.dataIndex][5] = ((Hero)actor).action;

      // Stores the index in the first empty slot. When the cell is full, the row stays in
      // actorData but is in no cell, so loadNearbyCells never reaches it again. Calling this twice
      // with no activate between adds the index twice, and each entry is then activated into its
      // own actor.
      for (int slot = 0; slot < this.spatialGrid[gx][gy].length; slot++) {
         if (this.spatialGrid[gx][gy][slot] == -1) {
            this.spatialGrid[gx][gy][slot] = (short)actor.dataIndex;
            return;
         }
      }
   }

   // Activates the actors stored in the view's cell and its eight neighbours once the view enters a new cell.
   private void loadNearbyCells() {
      // Does no loading while GameCanvas.checkTable1() is true.
      if (GameCanvas.checkTable1()) {
         return;
      }

      // Example: a camera at (130, 0) with 120 by 160 cells gives viewX 250 and viewY 160, so
      // cellX is 2 and cellY is 1.
      this.viewX = TileMap.cameraX() + 120;
      this.viewY = TileMap.cameraY() + 160;
      this.cellX = this.viewX / this.cellWidth;
      this.cellY = this.viewY / this.cellHeight;
      // Work happens only when the view crosses into another cell; while it stays in one cell,
      // this method costs two divisions a frame.
      if (this.cellX != this.lastCellX || this.cellY != this.lastCellY) {
         this.lastCellX = this.cellX;
         this.lastCellY = this.cellY;

         // The centre cell is used without a bounds check, so the offset view point must lie on
         // the map; each neighbour below is checked first. Every activated slot is cleared, so its
         // row is activated once, until saveActor stores it again.
         for (int slot = 0; slot < this.spatialGrid[this.cellX][this.cellY].length; slot++) {
            if (this.spatialGrid[this.cellX][this.cellY][slot] != -1) {
               this.activate(this.spatialGrid[this.cellX][this.cellY][slot]);
               this.spatialGrid[this.cellX][this.cellY][slot] = -1;
            }
         }

         // Neighbours are visited left, up, up-left, up-right, right, down-right, down, down-left.
         // This order decides which rows get pooled actors first when a pool or activeActors runs
         // short.
         if (this.cellX - 1 >= 0) {
            for (int slot = 0; slot < this.spatialGrid[this.cellX - 1][this.cellY].length; slot++) {
               if (this.spatialGrid[this.cellX - 1][this.cellY][slot] != -1) {
                  this.activate(this.spatialGrid[this.cellX - 1][this.cellY][slot]);
                  this.spatialGrid[this.cellX - 1][this.cellY][slot] = -1;
               }
            }
         }

         if (this.cellY - 1 >= 0) {
            for (int slot = 0; slot < this.spatialGrid[this.cellX][this.cellY - 1].length; slot++) {
               if (this.spatialGrid[this.cellX][this.cellY - 1][slot] != -1) {
                  this.activate(this.spatialGrid[this.cellX][this.cellY - 1][slot]);
                  this.spatialGrid[this.cellX][this.cellY - 1][slot] = -1;
               }
            }
         }

         if (this.cellX - 1 >= 0 && this.cellY - 1 >= 0) {
            for (int slot = 0; slot < this.spatialGrid[this.cellX - 1][this.cellY - 1].length; slot++) {
               if (this.spatialGrid[this.cellX - 1][this.cellY - 1][slot] != -1) {
                  this.activate(this.spatialGrid[this.cellX - 1][this.cellY - 1][slot]);
                  this.spatialGrid[this.cellX - 1][this.cellY - 1][slot] = -1;
               }
            }
         }

         if (this.cellX + 1 < this.spatialGrid.length && this.cellY - 1 >= 0) {
            for (int slot = 0; slot < this.spatialGrid[this.cellX + 1][this.cellY - 1].length; slot++) {
               if (this.spatialGrid[this.cellX + 1][this.cellY - 1][slot] != -1) {
                  this.activate(this.spatialGrid[this.cellX + 1][this.cellY - 1][slot]);
                  this.spatialGrid[this.cellX + 1][this.cellY - 1][slot] = -1;
               }
            }
         }

         if (this.cellX + 1 < this.spatialGrid.length) {
            for (int slot = 0; slot < this.spatialGrid[this.cellX + 1][this.cellY].length; slot++) {
               if (this.spatialGrid[this.cellX + 1][this.cellY][slot] != -1) {
                  this.activate(this.spatialGrid[this.cellX + 1][this.cellY][slot]);
                  this.spatialGrid[this.cellX + 1][this.cellY][slot] = -1;
               }
            }
         }

         // Row bounds use spatialGrid[0].length because initGrid gives every column the same
         // number of rows.
         if (this.cellX + 1 < this.spatialGrid.length && this.cellY + 1 < this.spatialGrid[0].length) {
            for (int slot = 0; slot < this.spatialGrid[this.cellX + 1][this.cellY + 1].length; slot++) {
               if (this.spatialGrid[this.cellX + 1][this.cellY + 1][slot] != -1) {
                  this.activate(this.spatialGrid[this.cellX + 1][this.cellY + 1][slot]);
                  this.spatialGrid[this.cellX + 1][this.cellY + 1][slot] = -1;
               }
            }
         }

         if (this.cellY + 1 < this.spatialGrid[0].length) {
            for (int slot = 0; slot < this.spatialGrid[this.cellX][this.cellY + 1].length; slot++) {
               if (this.spatialGrid[this.cellX][this.cellY + 1][slot] != -1) {
                  this.activate(this.spatialGrid[this.cellX][this.cellY + 1][slot]);
                  this.spatialGrid[this.cellX][this.cellY + 1][slot] = -1;
               }
            }
         }

         if (this.cellX - 1 >= 0 && this.cellY + 1 < this.spatialGrid[0].length) {
            for (int slot = 0; slot < this.spatialGrid[this.cellX - 1][this.cellY + 1].length; slot++) {
               if (this.spatialGrid[this.cellX - 1][this.cellY + 1][slot] != -1) {
                  this.activate(this.spatialGrid[this.cellX - 1][this.cellY + 1][slot]);
                  this.spatialGrid[this.cellX - 1][this.cellY + 1][slot] = -1;
               }
            }
         }
      }
   }

   /**
    * Builds count actors of typeId in the first null row at or after typeId and stops there; if
    * every such row is already filled, nothing is built. If any createActor call fails, the whole
    * row goes back to null, so a row is either full or absent. Example: after fillPool(57, 3), row
    * 57 holds three Soldiers of kind 57; a second fillPool(57, 2) puts two more in row 58, which
    * fetchActor(57) does not read.
    */
   public final void fillPool(int typeId, int count) {
      for (int row = typeId; row < this.actorPool.length; row++) {
         if (this.actorPool[row] == null) {
            this.actorPool[row] = new Actor[count];

            for (int slot = 0; slot < this.actorPool[row].length; slot++) {
               Actor actor;
               if ((actor = this.createActor(typeId)) == null) {
                  this.actorPool[row] = null;
                  break;
               }

               this.actorPool[row][slot] = actor;
            }
            break;
         }
      }
   }

   /**
    * Drops the visible and active lists and replaces the pool with 200 empty rows, without calling
    * step() on the old actors as releaseAll does. It does nothing while GameCanvas.checkTable3()
    * is true.
    */
   public final void clear() {
      if (GameCanvas.checkTable3()) {
         return;
      }

      // The literal 50 matches the size of both lists declared above.
      for (int i = 0; i < 50; i++) {
         this.visibleActors[i] = null;
         this.activeActors[i] = null;
      }

      this.actorPool = null;
      this.actorPool = new Actor[200][];
   }

   /**
    * Calls step() on every pooled actor before dropping it, then empties both lists. The 200 rows
    * stay non-null with null slots, so fillPool, which fills only null rows, will not refill them,
    * and fetchActor finds no actor there. Any exception stops the walk part way and is printed.
    */
   public final void releaseAll() {
      try {
         for (int row = 0; row < this.actorPool.length; row++) {
            for (int slot = 0; this.actorPool[row] != null && slot < this.actorPool[row].length; slot++) {
               if (this.actorPool[row][slot] != null) {
                  this.actorPool[row][slot].step();
                  this.actorPool[row][slot] = null;
               }
            }
         }

         for (int i = 0; i < this.visibleActors.length; i++) {
            this.visibleActors[i] = null;
         }

         for (int i = 0; i < this.activeActors.length; i++) {
            this.activeActors[i] = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Hands out the first actor in row typeId whose suspended flag is false. It first places the
    * actor in the first free activeActors slot, then calls suspend() and onReset() on it. Returns
    * null when the row has no such actor or activeActors is full. A null row makes the loop's
    * length read throw NullPointerException, and a typeId outside 0 to 199 throws
    * ArrayIndexOutOfBoundsException; both are caught, printed with the id, and give null.
    */
   public final Actor fetchActor(int typeId) {
      Actor actor = null;

      try {
         for (int slot = 0; slot < this.actorPool[typeId].length; slot++) {
            if (this.actorPool[typeId] != null
               && this.actorPool[typeId][slot] != null
               && !this.actorPool[typeId][slot].suspended) {
               for (int active = 0; active < this.activeActors.length; active++) {
                  if (this.activeActors[active] == null) {
                     this.activeActors[active] = this.actorPool[typeId][slot];
                     break;
                  }

                  // Checked after the null test, so the last slot is still tried before giving up;
                  // returning here leaves the pooled actor untouched.
                  if (active == this.activeActors.length - 1) {
                     return null;
                  }
               }

               actor = this.actorPool[typeId][slot];
               // suspend() is called only after the actor is listed as active. collectVisible
               // keeps an active actor only while its suspended flag is true.
               this.actorPool[typeId][slot].suspend();
               break;
            }
         }

         if (actor != null) {
            actor.onReset();
            return actor;
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer("fetch actor error: ").append(e).append("id: ").append(typeId).toString());
      }

      return null;
   }

   /**
    * Same as fetchActor, but sets behavior to kind on success; activate passes 1.
    */
   public final Actor fetchTyped(int typeId, int kind) {
      Actor actor;
      if ((actor = this.fetchActor(typeId)) != null) {
         actor.behavior = kind;
      }
      return actor;
   }

   /**
    * Loading runs first, so actors activated this frame are already in the visible list that
    * collectVisible builds.
    */
   public final void update() {
      this.loadNearbyCells();
      this.collectVisible();
   }

   /**
    * Clears the visible list, then walks activeActors in slot order. An actor whose suspended flag
    * is true is copied in; any other is removed from activeActors, which frees its slot for
    * fetchActor. Both lists have 50 slots, so visibleCount cannot exceed the array.
    */
   public final void collectVisible() {
      for (int i = this.visibleActors.length - 1; i >= 0; i--) {
         this.visibleActors[i] = null;
      }

      this.visibleCount = 0;

      for (int i = 0; i < this.activeActors.length; i++) {
         if (this.activeActors[i] != null) {
            if (this.activeActors[i].suspended) {
               this.visibleActors[this.visibleCount++] = this.activeActors[i];
            } else {
               this.activeActors[i] = null;
            }
         }
      }

      this.sortByDepth(this.visibleActors);
   }

   // Orders actors by descending posY + direction; drawing runs from the end of the list.
   private void sortByDepth(Actor[] actors) {
      // While GameCanvas.checkTable3() is true, the list keeps slot order.
      if (GameCanvas.checkTable3()) {
         return;
      }

      int count = this.visibleCount;

      for (int i = 0; i < count; i++) {
         for (int j = i + 1; j < count; j++) {
            // Exchange sort over visibleCount entries, about n*n/2 comparisons; actors with equal
            // keys may swap order between frames. Example: A at posY 200 with direction 0 has key
            // 200, and B at posY 250 with direction -100 has key 150, so A comes first; drawing
            // from the end draws B, then A over it.
            if (actors[j].posY + actors[j].direction > actors[i].posY + actors[i].direction) {
               Actor swap = actors[j];
               actors[j] = actors[i];
               actors[i] = swap;
            }
         }
      }
   }

   /**
    * Searches only active actors whose suspended flag is true and returns the first whose tag
    * matches, in slot order, or null if none does.
    */
   public final Actor findByTag(int tag) {
      for (int i = 0; i < this.activeActors.length; i++) {
         if (this.activeActors[i] != null
            && this.activeActors[i].suspended
            && this.activeActors[i].tag == tag) {
            return this.activeActors[i];
         }
      }

      return null;
   }

   /**
    * Finds the live actor built from actorData row index, the value that activate stores in
    * dataIndex; returns null when that row is not active.
    */
   public final Actor findByIndex(int index) {
      for (int i = 0; i < this.activeActors.length; i++) {
         if (this.activeActors[i] != null
            && this.activeActors[i].suspended
            && this.activeActors[i].dataIndex == index) {
            return this.activeActors[i];
         }
      }

      return null;
   }

   /**
    * Walks the sorted list from the end, lowest depth key first, calling refresh() and then
    * onStart() on each actor. It must follow collectVisible, because it reads visibleCount entries
    * without null checks.
    */
   public final void tickActors() {
      for (int i = this.visibleCount - 1; i >= 0; i--) {
         this.visibleActors[i].refresh();
         this.visibleActors[i].onStart();
      }
   }

   /**
    * Calls drawShadow on each visible actor back to front, lowest depth key first; the Graphics
    * argument is not used here.
    */
   public final void drawActors(Renderer renderer, Graphics graphics) {
      for (int i = this.visibleCount - 1; i >= 0; i--) {
         this.visibleActors[i].drawShadow(renderer);
      }
   }

   /**
    * A second pass in the same back-to-front order, calling draw on each actor; it is skipped
    * entirely while GameCanvas.checkTable1() is true.
    */
   public final void drawOverlay(Renderer renderer, Graphics graphics) {
      if (GameCanvas.checkTable1()) {
         return;
      }

      for (int i = this.visibleCount - 1; i >= 0; i--) {
         this.visibleActors[i].draw(renderer);
      }
   }

   /**
    * Builds one actor for a type id: ids 0 to 16 make Hero objects and ids 57 to 103 make Soldier
    * objects, each with its own image ids and a kind equal to the type id. Any other id leaves
    * actor null, prints an error and returns null, which makes fillPool drop its row.
    */
   private Actor createActor(int typeId) {
      Actor actor = null;
      int[] imageIds = null;
      switch (typeId) {
         // Type 0 is the only case that also registers the actor as Game's player and sets tag 0.
         // Like every Hero case, it returns null when its images fail to load.
         case 0:
            imageIds = new int[]{0, 1};
            actor = new Hero();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 0;
            Game.getInstance().player = (Hero)actor;
            actor.tag = 0;
            break;
         case 1:
            imageIds = new int[]{0, 1};
            actor = new Hero();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 1;
            break;
         case 2:
            imageIds = new int[]{2, 3};
            actor = new Hero();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 2;
            break;
         case 3:
            imageIds = new int[]{4, 5};
            actor = new Hero();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 3;
            break;
         case 4:
            imageIds = new int[]{6, 7};
            actor = new Hero();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 4;
            break;
         case 5:
            imageIds = new int[]{8, 9};
            actor = new Hero();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 5;
            break;
         case 6:
            imageIds = new int[]{10, 11};
            actor = new Hero();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 6;
            break;
         case 7:
            imageIds = new int[]{12, 13};
            actor = new Hero();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 7;
            break;
         case 8:
            imageIds = new int[]{174, 175};
            actor = new Hero();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 8;
            break;
         case 9:
            imageIds = new int[]{193, 194};
            actor = new Hero();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 9;
            break;
         case 10:
            imageIds = new int[]{191, 192};
            actor = new Hero();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 10;
            break;
         case 11:
            imageIds = new int[]{195, 196};
            actor = new Hero();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            // The only case that changes the depth key. sortByDepth compares posY + direction, so
            // this actor is drawn beneath actors whose posY is less than its own by under 100.
            actor.direction = -100;
            actor.kind = 11;
            break;
         case 12:
            imageIds = new int[]{198, 199};
            actor = new Hero();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 12;
            break;
         case 13:
            imageIds = new int[]{198, 199};
            actor = new Hero();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 13;
            break;
         case 14:
            imageIds = new int[]{198, 199};
            actor = new Hero();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 14;
            break;
         case 15:
            imageIds = new int[]{203, 204};
            actor = new Hero();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 15;
            break;
         case 16:
            imageIds = new int[]{205, 206};
            actor = new Hero();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 16;
            break;
         // Some Soldier cases return null when their images fail; others, like the next case,
         // retry with a second image set. The retry's result is not checked, so such a type is
         // still returned and pooled when both loads fail.
         case 57:
            imageIds = new int[]{21, 22};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 57;
            break;
         case 58:
            imageIds = new int[]{44, 45};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 58;
            break;
         case 59:
            imageIds = new int[]{23, 24};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 59;
            break;
         case 60:
            imageIds = new int[]{27, 116};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 60;
            break;
         case 61:
            imageIds = new int[]{117, 118};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 61;
            break;
         case 62:
            imageIds = new int[]{138, 140};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 62;
            break;
         case 63:
            imageIds = new int[]{166, 167};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 63;
            break;
         case 64:
            imageIds = new int[]{168, 169};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 64;
            break;
         case 65:
            imageIds = new int[]{170, 171};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 65;
            break;
         case 66:
            imageIds = new int[]{172, 173};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 66;
            break;
         case 67:
            imageIds = new int[]{28, 23, 29};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 67;
            break;
         case 68:
            imageIds = new int[]{28, 23, 29};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 68;
            break;
         case 69:
            imageIds = new int[]{38, 39};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 69;
            break;
         case 70:
            imageIds = new int[]{119, 176};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 70;
            break;
         case 71:
            imageIds = new int[]{138, 177};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 71;
            break;
         case 72:
            imageIds = new int[]{36, 27, 122, 37};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 72;
            break;
         case 73:
            imageIds = new int[]{25, 27, 26};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 73;
            break;
         case 74:
            imageIds = new int[]{30, 31};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 74;
            break;
         case 75:
            imageIds = new int[]{32, 33};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 75;
            break;
         case 76:
            imageIds = new int[]{40, 41};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 76;
            break;
         case 77:
            imageIds = new int[]{42, 43};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 77;
            break;
         case 78:
            imageIds = new int[]{34, 27, 35};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            // After the images load, the raw id list goes to setFilteredIds, which keeps only the
            // ids that Spell does not mark exempt and stores them as this Soldier's actionTypes.
            // Cases without this call leave actionTypes untouched here.
            setFilteredIds(actor, new int[]{3, 4});
            actor.kind = 78;
            break;
         case 79:
            imageIds = new int[]{121, 122, 123};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{125, 126, 127};
               actor.loadImages(imageIds);
            }

            setFilteredIds(actor, new int[]{2});
            actor.kind = 79;
            break;
         case 80:
            imageIds = new int[]{119, 124};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            setFilteredIds(actor, new int[]{2});
            actor.kind = 80;
            break;
         case 81:
            imageIds = new int[]{125, 126, 127};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 81;
            break;
         case 82:
            imageIds = new int[]{128, 129};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{130, 131};
               actor.loadImages(imageIds);
            }

            actor.kind = 82;
            break;
         case 83:
            imageIds = new int[]{130, 131};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            setFilteredIds(actor, new int[]{12});
            actor.kind = 83;
            break;
         case 84:
            imageIds = new int[]{132, 133};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{121, 122, 123};
               actor.loadImages(imageIds);
            }

            actor.kind = 84;
            break;
         case 85:
            imageIds = new int[]{134, 135};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{130, 131};
               actor.loadImages(imageIds);
            }

            actor.kind = 85;
            break;
         case 86:
            imageIds = new int[]{141, 126, 142};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 86;
            break;
         case 87:
            imageIds = new int[]{143, 126, 122, 144};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 87;
            break;
         case 88:
            imageIds = new int[]{145, 146};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 88;
            break;
         case 89:
            imageIds = new int[]{147, 148};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 89;
            break;
         case 90:
            imageIds = new int[]{147, 148};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 90;
            break;
         case 91:
            imageIds = new int[]{149, 154};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 91;
            break;
         case 92:
            imageIds = new int[]{149, 155};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 92;
            break;
         case 93:
            imageIds = new int[]{156, 157};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 93;
            break;
         case 94:
            imageIds = new int[]{30, 31};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               return null;
            }

            actor.kind = 94;
            break;
         case 95:
            imageIds = new int[]{32, 159};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 95;
            break;
         case 96:
            imageIds = new int[]{160, 161};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{152, 197};
               actor.loadImages(imageIds);
            }

            setFilteredIds(actor, new int[]{3, 4});
            actor.kind = 96;
            break;
         case 97:
            imageIds = new int[]{152, 197};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            setFilteredIds(actor, new int[]{6, 7});
            actor.kind = 97;
            break;
         case 98:
            imageIds = new int[]{119, 120};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            setFilteredIds(actor, new int[]{2});
            actor.kind = 98;
            break;
         case 99:
            imageIds = new int[]{136, 137};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 99;
            break;
         case 100:
            imageIds = new int[]{138, 139};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{30, 31};
               actor.loadImages(imageIds);
            }

            actor.kind = 100;
            break;
         case 101:
            imageIds = new int[]{162, 163};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{152, 197};
               actor.loadImages(imageIds);
            }

            actor.kind = 101;
            break;
         case 102:
            imageIds = new int[]{164, 165};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{152, 197};
               actor.loadImages(imageIds);
            }

            setFilteredIds(actor, new int[]{13, 5});
            actor.kind = 102;
            break;
         case 103:
            imageIds = new int[]{208, 27, 150};
            actor = new Soldier();
            if (!actor.loadImages(imageIds)) {
               imageIds = new int[]{156, 157};
               actor.loadImages(imageIds);
            }

            setFilteredIds(actor, new int[]{10, 11});
            actor.kind = 103;
      }

      // Reached only for a type id with no case, since every failure inside a case returns
      // earlier.
      if (actor == null) {
         System.err.println("creatActor error");
      }

      return actor;
   }

   /**
    * Example: rawIds {3, 4}, where Spell marks the spell for 4 as exempt, yields actionTypes {3};
    * if both are exempt, the array is empty rather than null. The cast requires a Soldier.
    */
   private static void setFilteredIds(Actor actor, int[] rawIds) {
      Vector kept = new Vector();

      for (int i = 0; i < rawIds.length; i++) {
         // Each id is first mapped to a spell index by Spell.findSpellIndex, and only that index
         // is tested.
         if (!Spell.isExempt(Spell.findSpellIndex(rawIds[i]))) {
            kept.addElement(new Integer(rawIds[i]));
         }
      }

      // The Vector collects boxed Integers because the final count is unknown until the loop ends;
      // they are unboxed into a plain int array here.
      int[] ids = new int[kept.size()];

      for (int i = 0; i < ids.length; i++) {
         ids[i] = ((Integer)kept.elementAt(i)).intValue();
      }

      ((Soldier)actor).actionTypes = ids;
   }

   /**
    * Returns the cached image or animation for a resource id, loading it on first use. An id
    * marked invalid returns null at once, without reading the file again.
    */
   public static final Object loadResource(int index) {
      if (!resourceValid[index]) {
         return null;
      }

      if (resourceCache[index] == null) {
         String path;
         // A png goes through GfxUtil.loadImage, and a null result from it is treated below as a
         // failure.
         if ((path = resourcePaths[index]).endsWith("png")) {
            resourceCache[index] = GfxUtil.loadImage(path);
         } else if (path.endsWith("anim")) {
            // The object is cached before load runs; a thrown exception removes it again, so a
            // half-read animation is never returned.
            AnimationData animation = new AnimationData();
            resourceCache[index] = animation;

            try {
               animation.load(path);
            } catch (Exception e) {
               System.out.println(new StringBuffer("read ani error: ").append(e).append(" ").append(path).toString());
               resourceCache[index] = null;
            }
         }
      }

      // Any null here, whether from a failed image, a failed animation or a path with another
      // suffix, marks the id invalid for good.
      if (resourceCache[index] == null) {
         resourceValid[index] = false;
      }

      return resourceCache[index];
   }

   /**
    * Frees the cached object only. The next loadResource reloads it from its path, while a failed
    * id stays invalid.
    */
   public static final void unloadResource(int index) {
      resourceCache[index] = null;
   }

   /**
    * Empties every cache slot and leaves resourceValid as it is.
    */
   public static final void unloadAll() {
      for (int i = 0; i < resourceCache.length; i++) {
         unloadResource(i);
      }
   }
}

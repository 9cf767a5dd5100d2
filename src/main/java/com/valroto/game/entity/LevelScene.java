/*
 * Runs one level of a bead-chain shooting game. reset() reads the level file from assets in a
 * fixed order into lanes, bead chains, end markers, props, portals, the shooter's track, an
 * optional barrier and an exit area, and pre-renders a cropped background. While no dialog is
 * open, update() advances effects and the scorer, then follows the state field: 1 plays the star
 * intro along each lane, 2 moves chains and shots, and 3 is set by pause(). Touch handlers aim
 * with press and drag and fire on release, or send input to an open dialog. onClick handles button
 * and menu ids: pause, resume, restart, next level, main menu and exit. draw() layers background,
 * props, beads, shots, effects, title and dialog, using a matrix that maps level units to pixels
 * below a black header strip.
 */
package com.valroto.game.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.valroto.game.base.BlankScreen;
import com.valroto.game.base.Button;
import com.valroto.game.base.GameUtils;
import com.valroto.game.base.GameView;
import com.valroto.game.base.MenuPanel;
import com.valroto.game.base.Prefs;
import com.valroto.game.base.Screen;
import com.valroto.game.base.SoundManager;
import com.valroto.game.base.ThemeImages;
import com.valroto.game.base.Touchable;
import com.utu.iio.R;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

public class LevelScene extends Screen implements Touchable {
   /**
    * Selects the level file "lv/<n>.sc", the music band and the base speed; the "next" click caps
    * it at 60.
    */
   public static int levelNumber = 1;
   /**
    * 0 and 1 pick the two slower speed formulas in reset(); any other value uses the fastest.
    */
   public static int difficulty = 0;
   /**
    * Drawn in three bands: indexes below backPropCount before the beads, backPropCount up to
    * frontPropCount between bead sprites and chain drawing, and the rest after the chains.
    */
   private ImageSprite[] props;
   private int backPropCount;
   private int frontPropCount;
   /**
    * lanes, chains and markers are parallel arrays indexed by lane; each chains entry heads a list
    * of sub-chains linked through next.
    */
   private Lane[] lanes;
   private BeadChain[] chains;
   /**
    * An entry stays null when that lane ends within 24 units of lane 0's marker.
    */
   private Target[] markers;
   /**
    * Exists only when the level file lists barrier points; it is cleared once its update() returns
    * true.
    */
   private Monster barrier;
   private ShooterEntity shooter;
   private Bitmap background;
   private BallAssets res = new BallAssets();
   private List<FrameAnimation> bursts;
   private ScoreBoard scorer;
   public static int screenWidth = 360;
   public static int gameHeight;
   /**
    * Output buffer for Lane.locate; slots 0 and 1 are read as x and y, and slot 2 is passed to
    * Target.
    */
   private double[] tmp;
   private List<Shot> shots;
   private List<SlideSprite> effects;
   /**
    * Counts only frames run with no dialog open; it throttles shots and spaces the barrier's death
    * glows.
    */
   private int frameCount;
   private int baseSpeed;
   /**
    * Set when any chain's tail passes 8 units beyond its lane end; chains then run at 2176 and
    * play input is ignored.
    */
   private boolean reachedEnd;
   /**
    * Used twice: as the game-over test once reachedEnd is set, and during the bonus phase as "no
    * lane got a glow this step".
    */
   private boolean allCleared;
   /**
    * False during the opening rush of each level; becomes true once every lane has been slowed to
    * baseSpeed.
    */
   private boolean startLevel;
   /**
    * Set when the score target is met and no beads remain; it switches play to the bonus walk and
    * blocks shooting.
    */
   private boolean started;
   /**
    * 1 is the intro, 2 is play, 3 is paused by pause().
    */
   private int state;
   /**
    * Flat (lane, start, end) triples; portalEnd is the array index where the second group of
    * triples begins.
    */
   private short[] portals;
   private int portalEnd;
   private Paint bgPaint;
   private Button pauseButton;
   /**
    * Total beads over all sub-chains, recounted on every updateLevel() call.
    */
   private int activeCount;
   /**
    * Number of star steps laid along the lanes, each 18 units further along.
    */
   private int introStep;
   private int bonusStep;
   private Rect exitArea;
   private int lastTouchFrame;
   private MenuPanel dialog;
   private ThemeImages dialogTheme;
   /**
    * Number of step() calls a shot gets per frame, with a hit test after each.
    */
   private byte maxMoves = 9;
   private String title;
   /**
    * Grows by 21 units per frame once the intro ends, sliding the title off to the right.
    */
   private int titleOffset;
   /**
    * Pixels per cropped background-image pixel, vertically; props are loaded with it.
    */
   private float imageScale;
   /**
    * Units trimmed from the top of the 580-unit layout; every y read from the level file is
    * reduced by it.
    */
   private int yOffset;
   private int soundId;
   /**
    * State to restore after a pause that set state 3.
    */
   private int savedState;
   /**
    * Records on touch-down whether a touch area took the touch, so drag and release do not also
    * aim or fire.
    */
   private boolean touchHandled;
   /**
    * Header height in pixels; the playfield is drawn below it.
    */
   static int topMargin;


   /**
    * Sizes the playfield from the view, builds the unit-to-pixel matrix, then loads assets before
    * the first reset() because chains and the shooter are built from res.
    */
   public LevelScene(GameView view, BlankScreen sc) {
      super(view);
      this.state = 1;
      this.shots = new ArrayList<>();
      this.scorer = new ScoreBoard(this.res);
      this.tmp = new double[3];
      this.bursts = new ArrayList<>();
      this.effects = new ArrayList<>(32);
      this.bgPaint = new Paint();
      this.bgPaint.setColor(0xFF000000);
      this.dialogTheme = new ThemeImages(1);
      topMargin = (int)(50.0F * GameUtils.scale);
      int vH = viewHeight - topMargin;
      this.active = true;
      // Horizontal scale keeps 360 units across; a 1080-pixel-wide view gives 3.0.
      this.scale = (float)viewWidth * 1.0F / (float)screenWidth;
      float unitHeight = (float)vH / this.scale;
      // The playfield height is clamped to 500..580 units and centred in the 580-unit level layout
      if(unitHeight < 500.0F) {
         gameHeight = 500;
         this.yOffset = 580 - gameHeight >> 1;
      } else if(unitHeight > 580.0F) {
         gameHeight = 580;
         this.yOffset = 0;
      } else {
         gameHeight = (int)Math.ceil((double)unitHeight);
         // Minus binds tighter than shift, so this is (580 - gameHeight) / 2. A 1600-pixel area at
         // scale 3.0 gives unitHeight 533.3, gameHeight 534 and yOffset 23.
         this.yOffset = 580 - gameHeight >> 1;
      }

      // The vertical scale is chosen so gameHeight units exactly fill the view below the
      // header. A 1600-pixel area with gameHeight 534 gives about 3.0.
      this.scaleY = (float)vH * 1.0F / (float)gameHeight;
      this.transform = new Matrix();
      // Scaling comes before the translate, so topMargin stays in pixels and unit y = 0 lands at
      // the bottom of the header.
      this.transform.postScale(this.scale, this.scaleY);
      this.transform.postTranslate(0.0F, (float)topMargin);
      // Starts with id 999 so the setState(3) below differs from it, sets the id and loads the
      // pause image.
      this.pauseButton = new Button(999, null, null, 0, 0, 0, gameHeight - 48, null);
      this.setState((byte)3);
      this.addTouchArea(this.pauseButton);
      this.res.load();
      this.reset();
   }

   /**
    * Stores state as the button id and swaps the image for 3, 5 and 6; it returns at once when the
    * id already matches, so repeated calls load no bitmap.
    */
   private void setState(byte state) {
      if(this.pauseButton.getButtonId() != state) {
         this.pauseButton.setButtonId(state);
         switch(state) {
         case 3:
            this.pauseButton.setImage(GameUtils.loadBitmap("ui/pause.png"));
            break;
         case 5:
            this.pauseButton.setImage(GameUtils.loadBitmap("ui/back2.png"));
            break;
         case 6:
            this.pauseButton.setImage(GameUtils.loadBitmap("ui/ok.png"));
         }
      }

   }

   /**
    * Lane positions are fixed-point with 6 fraction bits, so a shift by 6 turns a bead index into
    * path units. Each bead is matched against the portal triples for its lane.
    */
   private void drawSprites(Canvas canvas, List<Ball> beads, int laneIdx) {
      for(int i = 0; i < beads.size(); ++i) {
         Ball bead = beads.get(i);
         int index = bead.getIndex() >> 6;
         short minIndex = 0;
         short maxIndex = 0;
         boolean inPortal = false;
         boolean isEntering = false;

         // Portal entries are stored as (lane, start, end) triples
         for(int portalIdx = 0; portalIdx < this.portals.length; portalIdx += 3) {
            if(this.portals[portalIdx] == laneIdx) {
               minIndex = this.portals[portalIdx + 1];
               maxIndex = this.portals[portalIdx + 2];
               isEntering = portalIdx < this.portalEnd;
               // A bead not yet on the path (negative index) is tested as position 0, so a portal
               // starting at 0 also covers beads still queued.
               int clamped = index < 0 ? 0 : index;
               if(clamped >= minIndex && clamped <= maxIndex) {
                  inPortal = true;
                  break;
               }
            }
         }

         // Beads in the first 4 units get a stage of 4 minus index: index 1 gives 3, index -2
         // gives 6.
         if(index < 4) {
            bead.setStage(4 - index);
         }

         // Beads inside any portal range are marked inactive.
         bead.setActive(!inPortal);
         // Drawing here happens only for beads inside a portal whose triple lies at or after
         // portalEnd, together with their parent.
         if(inPortal && !isEntering) {
            if(index - minIndex <= 2048 || (int)maxIndex - index <= 2048) {
               bead.draw(canvas);
            }

            if(bead.getParent() != null) {
               bead.getParent().draw(canvas);
            }
         }
      }

   }

   /**
    * Builds a centred confirmation panel with tag 4: "yes" sends confirmId and "no" sends
    * cancelId. At width 320 the left edge is (360 - 320) / 2 = 20.
    */
   private void showDialog(String message, int confirmId, int cancelId) {
      this.dialog = null;
      int dlgWidth = 320;
      int dlgHeight = 348;
      this.dialog = new MenuPanel(this.dialogTheme, (screenWidth - dlgWidth) / 2, (gameHeight - dlgHeight) / 2, dlgWidth, dlgHeight, this.res.fonts[6], this.res.fonts[5], message, null, 4);
      this.dialog.setLines(new String[]{"Are you sure?", "You will need to restart", "this level."});
      this.dialog.setSubItems(new String[]{"yes", "no"}, new int[]{confirmId, cancelId});
      this.dialog.setListener(this);
   }

   /**
    * Widens the rectangle by 16 units on one axis at a time, leaving the corners out. For a box
    * with x 100..200 and y 50..80, (150, 90) and (210, 60) are inside, while (210, 90) is not.
    */
   private boolean inRect(Rect area, Shot b) {
      int x = b.getPosX();
      int y = b.getPosY();
      if(x > area.left && x < area.right) {
         return y > area.top - 16 && y < area.bottom + 16;
      } else {
         return y > area.top && y < area.bottom && x > area.left - 16 && x < area.right + 16;
      }
   }

   /**
    * Returns true when the shot should be removed: it left the field by more than 16 units, hit
    * the barrier, or hit a bead or the exit area. The barrier is tested before the chains, so a
    * point touching both counts for the barrier.
    */
   private boolean moveShot(Shot b) {
      boolean result = false;

      for(int i = 0; i < this.maxMoves; ++i) {
         b.step();
         int x = b.getPosX();
         int y = b.getPosY();
         if(x < -16 || y < -16 || x > screenWidth + 16 || y > gameHeight + 16) {
            result = true;
            break;
         }

         if(this.barrier != null && this.barrier.tryHit(x, y)) {
            result = true;
            break;
         }

         if(this.checkHit(b)) {
            result = true;
            break;
         }
      }

      return result;
   }

   /**
    * Clears all per-level state, then rebuilds it from the level file.
    */
   private void reset() {
      this.shots.clear();
      this.effects.clear();
      this.bursts.clear();
      this.scorer.reset();
      this.lanes = null;
      this.chains = null;
      this.markers = null;
      this.barrier = null;
      this.startLevel = this.reachedEnd = this.allCleared = this.started = false;
      this.introStep = 0;
      if(difficulty == 0) {
         // Integer division: at level 30 the speeds are 64 + 10 = 74, 96 + 18 = 114, or 160 + 22 =
         // 182.
         this.baseSpeed = 64 + levelNumber / 3;
      } else if(difficulty == 1) {
         this.baseSpeed = 96 + levelNumber * 3 / 5;
      } else {
         this.baseSpeed = 160 + levelNumber * 3 / 4;
      }

      if(this.background != null) {
         this.background.recycle();
         this.background = null;
      }

      try {
         // Any exception, such as a missing file or a short read, is caught and printed, and
         // fields not reached keep their values from earlier in this method.
         DataInputStream stream = new DataInputStream(this.context.getAssets().open("lv/" + levelNumber + ".sc"));
         // The first byte of the file is skipped.
         stream.read();
         Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight - topMargin, Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(bitmap);
         canvas.setDrawFilter(GameUtils.drawFilter);
         Bitmap bgImage = GameUtils.loadBitmap("lv/s" + stream.readShort() + ".jpg");
         // Takes the share of the image that gameHeight covers of the 580-unit layout. A
         // 1160-pixel-high image with gameHeight 534 gives 1068 rows, cropped from row (1160 -
         // 1068) >> 1 = 46, centred the same way as yOffset.
         int srcHeight = (int)Math.ceil((double)((float)(gameHeight * bgImage.getHeight()) / 580.0F));
         if(srcHeight > bgImage.getHeight()) {
            srcHeight = bgImage.getHeight();
         }

         int srcTop = bgImage.getHeight() - srcHeight >> 1;
         canvas.drawBitmap(bgImage, new Rect(0, srcTop, bgImage.getWidth(), srcTop + srcHeight), new Rect(0, 0, viewWidth, viewHeight - topMargin), null);
         // With a 1600-pixel area and 1068 source rows this is about 1.498.
         this.imageScale = (float)(viewHeight - topMargin) * 1.0F / (float)srcHeight;
         bgImage.recycle();
         this.background = bitmap;
         byte laneCount = stream.readByte();
         this.lanes = new Lane[laneCount];
         this.chains = new BeadChain[laneCount];
         this.markers = new Target[laneCount];
         int totalPathLength = 0;

         for(int laneIdx = 0; laneIdx < laneCount; ++laneIdx) {
            short pointCount = stream.readShort();
            Point[] points = new Point[pointCount];

            for(int j = 0; j < pointCount; ++j) {
               points[j] = new Point(stream.readShort(), stream.readShort() - this.yOffset);
            }

            this.lanes[laneIdx] = new Lane(points, levelNumber);
            this.chains[laneIdx] = new BeadChain(this.res, this.lanes[laneIdx], 0);
            // Locates the lane's far end, with the length shifted into fixed-point, to place that
            // lane's end marker.
            this.lanes[laneIdx].locate((int)this.lanes[laneIdx].getLength() << 6, this.tmp);
            // Lane 0 always gets a marker; later lanes get one only if their end is not within 24
            // units of lane 0's marker, so a shared end draws once.
            if(laneIdx == 0 || !GameUtils.isNear(this.markers[0].getX(), this.markers[0].getY(), this.tmp[0], this.tmp[1], 24)) {
               this.markers[laneIdx] = new Target(points[points.length - 1], this.tmp[2]);
            }

            // totalPathLength sums the path lengths of all lanes for the score target.
            totalPathLength = (int)((float)totalPathLength + this.lanes[laneIdx].getLength());
         }

         this.scorer.setTarget(levelNumber, totalPathLength);
         // Both values are end indexes into props, not counts of separate groups.
         this.backPropCount = stream.read();
         this.frontPropCount = stream.read();
         this.props = new ImageSprite[stream.read()];

         for(int propIdx = 0; propIdx < this.props.length; ++propIdx) {
            short imageId = stream.readShort();
            // Prop positions are turned into rounded pixels here because props are drawn with the
            // identity matrix.
            int propX = (int)((double)((float)stream.readShort() * this.scale) + 0.5D);
            int propY = (int)((double)((float)(stream.readShort() - this.yOffset) * this.scaleY) + 0.5D + (double)topMargin);
            Bitmap propImage = GameUtils.loadBitmapScaled("lv/p" + imageId + ".png", this.scale, this.imageScale);
            this.props[propIdx] = new ImageSprite(propImage, propX, propY);
         }

         // Stored as triple count times 3 so drawSprites can compare it directly with array
         // indexes.
         this.portalEnd = stream.read() * 3;
         int portalCount = stream.read();
         this.portals = new short[portalCount * 3];
         int pos = 0;

         for(int k = 0; k < portalCount; ++k) {
            this.portals[pos++] = (short)stream.read();
            this.portals[pos++] = stream.readShort();
            this.portals[pos++] = stream.readShort();
         }

         // Read before the track points and passed with them to setPath.
         int pathMode = stream.read();
         Point[] trackPoints = new Point[stream.read()];

         for(int k = 0; k < trackPoints.length; ++k) {
            trackPoints[k] = new Point(stream.readShort(), stream.readShort() - this.yOffset);
         }

         // The shooter survives resets; the flash switched on at the end of the intro is turned
         // off for the new level.
         if(this.shooter == null) {
            this.shooter = new ShooterEntity(this.res);
         }

         this.shooter.setFlash(false);
         this.shooter.setPath(trackPoints, pathMode);
         int barrierPointCount = stream.read();
         if(barrierPointCount > 0) {
            this.barrier = new Monster(this.shooter);
            Point[] barrierPoints = new Point[barrierPointCount];

            for(int k = 0; k < barrierPoints.length; ++k) {
               barrierPoints[k] = new Point(stream.readShort(), stream.readShort() - this.yOffset);
            }

            this.barrier.setPath(barrierPoints);
            // A level with a barrier needs half the score.
            this.scorer.targetScore >>= 1;
         }

         this.exitArea = null;
         int areaCount = stream.read();

         // Each rectangle read replaces the previous one, so only the last area is kept; the third
         // and fourth shorts are width and height.
         for(int areaIdx = 0; areaIdx < areaCount; ++areaIdx) {
            short x = stream.readShort();
            int y = stream.readShort() - this.yOffset;
            this.exitArea = new Rect(x, y, x + stream.readShort(), y + stream.readShort());
         }

         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Music by level band: 1-5, 6-13, 14-23, 24-35, 36-49, then 50 and up.
      SoundManager.playMusic(levelNumber < 6?R.raw.s0:(levelNumber < 14?R.raw.s1:(levelNumber < 24?R.raw.s2:(levelNumber < 36?R.raw.s3:(levelNumber < 50?R.raw.s4:R.raw.s5)))));
      // Restarts the intro and shows the level title.
      this.state = 1;
      this.title = "level " + levelNumber;
   }

   /**
    * Keeps adding beads to the head of each lane's chain while its offset is above -2048, that is
    * -32 units. During the opening rush, when nextRandom(levelNumber + 36) returns below 12, the
    * colour comes from chooseColor(); otherwise any of 5 colours is chosen at random.
    */
   private void spawnBeads() {
      for(int i = 0; i < this.chains.length; ++i) {
         BeadChain chain = this.chains[i];

         while(chain.offset > -2048) {
            int color = !this.startLevel && GameUtils.nextRandom(levelNumber + 36) < 12 ? chain.chooseColor() : GameUtils.randomInt(5);
            chain.addBead(new Ball(this.res, color));
         }
      }

   }

   /**
    * Sets each chain's target speed, updates it, pops matches, counts beads, and checks for
    * failure. It then runs either the game-over check or the phase logic for start, refill and
    * completion.
    */
   private void updateLevel() {
      int moveSpeed = this.reachedEnd?2176:this.baseSpeed;
      this.activeCount = 0;

      int tail;
      for(int laneIdx = 0; laneIdx < this.chains.length; ++laneIdx) {
         BeadChain chain = this.chains[laneIdx];
         chain.targetSpeed = moveSpeed;
         tail = chain.getTail() >> 6;
         int pathLength = (int)this.lanes[laneIdx].getLength();
         // Slow down as the chain approaches the end of its path
         if(!this.reachedEnd && pathLength - tail < 512) {
            // With moveSpeed 100 the floor is 40 and the range 60: a tail 256 units from the end
            // gets 40 + 60 * 256 / 512 = 70, and a tail past the end gets 40.
            int slowRange = 3 * moveSpeed / 5;
            int slowStart = 2 * moveSpeed / 5;
            int slowDown;
            if(tail > pathLength) {
               slowDown = 0;
            } else {
               slowDown = slowRange * (pathLength - tail) / 512;
            }

            chain.targetSpeed = slowStart + slowDown;
         }

         chain.update(null);

         // Walks every sub-chain of the lane so matches are popped and beads counted in each one.
         do {
            chain.popMatches(this.bursts, this.scorer);
            this.activeCount += chain.getBeadCount();
            chain = chain.next;
         } while(chain != null);

         if(!this.reachedEnd && this.chains[laneIdx].getTail() >> 6 > (double)this.lanes[laneIdx].getLength() + 8.0D) {
            this.reachedEnd = true;
            this.shooter.randomizeSpin();
            SoundManager.playSoundOnce(SoundManager.SOUND_FAIL);
         }
      }

      if(this.reachedEnd) {
         if(!this.allCleared) {
            this.allCleared = true;

            // The game-over panel waits until every bead of every sub-chain is past its lane end;
            // while one remains, allCleared is reset and the scan repeats next frame.
            search:
            for(int laneIdx = 0; laneIdx < this.lanes.length; ++laneIdx) {
               BeadChain chain = this.chains[laneIdx];

               do {
                  if(chain.getBeadCount() > 0 && chain.offset >> 6 < this.lanes[laneIdx].getLength()) {
                     this.allCleared = false;
                     break search;
                  }

                  chain = chain.next;
               } while(chain != null);
            }

            if(this.allCleared) {
               // Tag 11 and its single "try again" item send id 12, which restarts the level.
               this.dialog = new MenuPanel(this.dialogTheme, (screenWidth - 280) / 2, (gameHeight - 296) / 2, 280, 296, this.res.fonts[6], this.res.fonts[5], "level " + levelNumber, null, 11);
               this.dialog.setLines(new String[]{"Game over.", ""});
               this.dialog.setSubItems(new String[]{"try again"}, new int[]{12});
               this.dialog.setListener(this);
               this.setState((byte)5);
            }
         }

      } else {
         int speed;
         if(!this.startLevel) {
            // Opening rush: startLevel is set optimistically and cleared again if any lane is
            // still too fast. A lane whose tail is past the lane gap decays to 4/5 of its speed;
            // otherwise it runs at 2304.
            this.startLevel = true;

            for(int laneIdx = 0; laneIdx < this.chains.length; ++laneIdx) {
               BeadChain chain = this.chains[laneIdx];
               if(chain.getTail() > this.lanes[laneIdx].gap) {
                  speed = 4 * chain.getSpeed() / 5;
               } else {
                  speed = 2304;
               }

               // With baseSpeed 74 the limit is 458: a speed of 500 decays to 400, which is under
               // the limit, so that lane snaps to 74. Lanes checked after a fast one are still
               // evaluated and set.
               if(speed > this.baseSpeed + 384) {
                  this.startLevel = false;
               } else {
                  speed = this.baseSpeed;
               }

               do {
                  chain.setSpeed(speed);
                  chain = chain.next;
               } while(chain != null);
            }

            this.spawnBeads();
            // The rolling sound started at the end of the intro is stopped once the rush is over.
            if(this.startLevel) {
               this.title = null;
               SoundManager.stopSound(this.soundId);
            }
         } else if(this.scorer.bonus < this.scorer.targetScore) {
            this.spawnBeads();
         } else if(this.activeCount == 0 && !this.started) {
            int unlockedLevel = Prefs.getInt(Prefs.levelKey, levelNumber);
            if(levelNumber + 1 > unlockedLevel) {
               Prefs.putInt(Prefs.levelKey, levelNumber + 1);
            }

            this.started = true;
            this.allCleared = false;
            this.bonusStep = 0;
         }

      }
   }

   /**
    * The first call lays 28 stars per lane at 18-unit spacing, each advanced ceil((28 - introStep)
    * / 2) times: 14 for the first and 1 for the last. Later calls add two steps per frame until a
    * step passes any lane's end; that call lights the shooter, enters state 2, starts the rolling
    * sound and returns at once.
    */
   private void spawnWave() {
      if(this.introStep == 0) {
         while(this.introStep < 28) {
            for(int laneIdx = 0; laneIdx < this.lanes.length; ++laneIdx) {
               int distance = this.introStep * 18;
               this.lanes[laneIdx].locate(distance << 6, this.tmp);
               SlideSprite star = new SlideSprite(this.res.starImage, (int)this.tmp[0], (int)this.tmp[1], 7, true);
               this.effects.add(star);

               for(int k = 28; k > this.introStep; k -= 2) {
                  star.advance();
               }
            }

            ++this.introStep;
         }

      } else {
         if(this.introStep == 30) {
            SoundManager.playSoundOnce(SoundManager.SOUND_CHIME);
         }

         for(int i = 0; i < 2; ++i) {
            int distance = this.introStep * 18;

            for(int laneIdx = 0; laneIdx < this.lanes.length; ++laneIdx) {
               this.lanes[laneIdx].locate(distance << 6, this.tmp);
               SlideSprite star = new SlideSprite(this.res.starImage, (int)this.tmp[0], (int)this.tmp[1], 7, true);
               this.effects.add(star);
               // A lane of 900 units ends the intro at step 51, at distance 918.
               if((float)distance > this.lanes[laneIdx].getLength()) {
                  this.shooter.setFlash(true);
                  this.state = 2;
                  this.soundId = SoundManager.playSound(SoundManager.SOUND_ROLLING, 10);
                  return;
               }
            }

            ++this.introStep;
         }

      }
   }

   /**
    * Tag 3 marks this as the pause menu; items send ids 100 to 103. The button switches to its
    * back image and sound effects pause.
    */
   private void showPauseMenu() {
      this.dialog = null;
      int dlgWidth = 306;
      int dlgHeight = 322;
      this.dialog = new MenuPanel(this.dialogTheme, (screenWidth - dlgWidth) / 2, (gameHeight - dlgHeight) / 2, dlgWidth, dlgHeight, this.res.fonts[6], this.res.fonts[5], "level " + levelNumber, null, 3);
      this.dialog.setItems(new String[]{"RESUME", "MAIN MENU", "SOUND " + (SoundManager.enabled?"ON":"OFF"), "QUIT"}, new int[]{100, 101, 102, 103});
      this.dialog.setListener(this);
      this.setState((byte)5);
      SoundManager.pauseSounds();
   }

   private void showResultMenu() {
      // The best score is stored per level under "bs" plus the level number and is updated before
      // the panel shows it.
      int bestScore = Prefs.getInt("bs" + levelNumber, 0);
      if(this.scorer.score > bestScore) {
         bestScore = this.scorer.score;
         Prefs.putInt("bs" + levelNumber, this.scorer.score);
      }

      this.setState((byte)5);
      this.dialog = new MenuPanel(this.dialogTheme, (screenWidth - 340) / 2, (gameHeight - 356) / 2, 340, 356, this.res.fonts[6], this.res.fonts[5], "level " + levelNumber, null, 10);
      this.dialog.setListener(this);
      // Levels below 60 offer "next" (id 11); level 60 offers "quit" (id 9).
      if(levelNumber < 60) {
         this.dialog.setSubItems(new String[]{"again", "next"}, new int[]{12, 11});
      } else {
         this.dialog.setSubItems(new String[]{"again", "quit"}, new int[]{12, 9});
      }

      this.dialog.setLines(new String[]{"Score : " + this.scorer.score, "Best Score : " + bestScore, "Max Combo : " + this.scorer.bestCombo, "Max Chain : " + this.scorer.bestChain});
   }

   /**
    * Only a pause entered through pause() sets state 3, and restoring savedState undoes it. The
    * pause menu opened from the button leaves state unchanged.
    */
   private void resumeGame() {
      this.dialog = null;
      this.setState((byte)3);
      if(this.state == 3) {
         this.state = this.savedState;
         if(SoundManager.enabled) {
            SoundManager.startMusic();
         }
      }

      if(SoundManager.enabled) {
         SoundManager.resumeSounds();
      }

   }

   @Override
   public void update() {
      // The whole update is skipped while a dialog is open, so frameCount and every animation
      // freeze behind it.
      if(this.dialog == null) {
         ++this.frameCount;

         int i;
         for(i = 0; i < this.effects.size(); ++i) {
            SlideSprite sprite = this.effects.get(i);
            // Finished effects are removed in place, and the index steps back so the next element
            // is not skipped.
            if(sprite.advance()) {
               this.effects.remove(i);
               --i;
            }
         }

         this.scorer.update();
         switch(this.state) {
         case 1:
            this.spawnWave();
            this.shooter.update();
            this.shooter.nextPoint();
            break;
         case 2:
            if(this.reachedEnd) {
               this.shooter.drift();
            } else if(this.started) {
               // Award bonus points along the unused part of each path, every other frame
               if(!this.allCleared && this.bonusStep++ % 2 == 0) {
                  this.allCleared = true;

                  for(int laneIdx = 0; laneIdx < this.lanes.length; ++laneIdx) {
                     int pos = this.lanes[laneIdx].headPos + (this.bonusStep << 11) + 384;
                     if((pos >> 6) < this.lanes[laneIdx].getLength() - 12.0) {
                        this.lanes[laneIdx].locate(pos, this.tmp);
                        SlideSprite glow = new SlideSprite(this.res.glowImage, (int)this.tmp[0], (int)this.tmp[1], 9, false);
                        this.effects.add(glow);
                        this.scorer.addScorePopup(100, (int)this.tmp[0], (int)this.tmp[1] - 20);
                        this.allCleared = false;
                        SoundManager.playSoundOnce(SoundManager.SOUND_GEM_VANISH);
                     }
                  }

                  // Finishing the walk saves the scorer and opens the results panel, which also
                  // stops further passes.
                  if(this.allCleared) {
                     this.scorer.save();
                     this.showResultMenu();
                  }
               }
            } else {
               if(this.startLevel && this.barrier != null) {
                  if(this.barrier.isDead() && this.frameCount % 3 == 0) {
                     int barrierX = this.barrier.getX();
                     int barrierY = this.barrier.getY();
                     // Once the barrier is dead, every third frame a glow appears at
                     // randomRange(0, 12) times 5 units, offset by -30 from its position.
                     int glowX = barrierX - 30 + GameUtils.randomRange(0, 12) * 5;
                     int glowY = barrierY - 30 + GameUtils.randomRange(0, 12) * 5;
                     SlideSprite burst = new SlideSprite(this.res.glowImage, glowX, glowY, 9, false);
                     this.effects.add(burst);
                     SoundManager.playSoundOnce(SoundManager.SOUND_GEM_VANISH);
                  }

                  if(this.barrier.update()) {
                     this.barrier = null;
                  }
               }

               this.shooter.update();
            }

            // Chains, shots and bursts advance in state 2 whichever branch ran above.
            this.updateLevel();

            for(i = 0; i < this.shots.size(); ++i) {
               Shot shot = this.shots.get(i);
               if(this.moveShot(shot)) {
                  this.shots.remove(i);
                  --i;
               }
            }

            // Iterates backwards so removing a finished burst does not skip the next one.
            for(i = this.bursts.size() - 1; i >= 0; --i) {
               if(this.bursts.get(i).nextFrame()) {
                  this.bursts.remove(i);
               }
            }
         }

      }
   }

   @Override
   public void onTouchDown(int x, int y, int pointerID) {
      y = (int)((float)y - (float)topMargin / this.scaleY);
      if(this.dialog != null) {
         this.handleTouch(x, y, false);
         this.dialog.selectAt(x, y, pointerID);
      } else if(this.state != 3 && !this.reachedEnd && !this.started) {
         this.touchHandled = this.handleTouch(x, y, false);
         if(!this.touchHandled) {
            this.shooter.press(x, y);
         }
      }

   }

   @Override
   public void onTouchMove(int x, int y, int pointerID, int size) {
      // Drags aim only when touch-down did not land on a touch area.
      y = (int)((float)y - (float)topMargin / this.scaleY);
      if(this.dialog != null) {
         this.handleTouch(x, y, false);
         this.dialog.hoverAt(x, y, pointerID);
      } else if(this.state != 3 && !this.reachedEnd && !this.started) {
         if(!this.touchHandled) {
            this.shooter.drag(x, y);
         }
      }
   }

   @Override
   public void draw(Canvas canvas) {
      // Draw order sets layering: background and back props in pixels, then level units for
      // markers and bead sprites, middle props, chains, front props, barrier, shots, shooter,
      // bursts, score, effects, title and dialog.
      canvas.drawColor(0xFF000000);
      canvas.drawBitmap(this.background, 0.0F, (float)topMargin, null);
      if(this.backPropCount > 0) {
         // Props were placed in pixels, so the identity matrix is restored before they are drawn.
         canvas.setMatrix(null);

         for(int i = 0; i < this.backPropCount; ++i) {
            this.props[i].draw(canvas);
         }
      }

      canvas.setMatrix(this.transform);
      canvas.setDrawFilter(GameUtils.drawFilter);

      int i;
      BeadChain chain;
      for(i = 0; i < this.chains.length; ++i) {
         chain = this.chains[i];
         if(this.markers[i] != null) {
            // The marker is passed the distance left between the chain's tail and the lane end, in
            // units.
            this.markers[i].draw(canvas, (int)(this.lanes[i].getLength() - (chain.getTail() >> 6)));
         }

         do {
            this.drawSprites(canvas, chain.getBeads(), i);
            chain = chain.next;
         } while(chain != null);
      }

      if(this.frontPropCount > this.backPropCount) {
         canvas.setDrawFilter(null);
         canvas.setMatrix(null);

         for(i = this.backPropCount; i < this.frontPropCount; ++i) {
            this.props[i].draw(canvas);
         }

         canvas.setMatrix(this.transform);
         canvas.setDrawFilter(GameUtils.drawFilter);
      }

      for(i = 0; i < this.chains.length; ++i) {
         chain = this.chains[i];

         do {
            chain.draw(canvas);
            chain = chain.next;
         } while(chain != null);
      }

      if(this.frontPropCount < this.props.length) {
         canvas.setDrawFilter(null);
         canvas.setMatrix(null);

         for(i = this.frontPropCount; i < this.props.length; ++i) {
            this.props[i].draw(canvas);
         }

         canvas.setMatrix(this.transform);
         canvas.setDrawFilter(GameUtils.drawFilter);
      }

      if(this.barrier != null) {
         this.barrier.draw(canvas);
      }

      for(i = 0; i < this.shots.size(); ++i) {
         this.shots.get(i).draw(canvas);
      }

      this.shooter.draw(canvas);

      for(i = 0; i < this.bursts.size(); ++i) {
         this.bursts.get(i).draw(canvas);
      }

      this.scorer.draw(canvas);

      for(i = 0; i < this.effects.size(); ++i) {
         (this.effects.get(i)).draw(canvas);
      }

      if(this.title != null) {
         // Centred across 360 units; a 200-unit title starts at 80.
         int titleX = screenWidth - this.res.fonts[6].getTextWidth(this.title, 0) >> 1;
         if(this.state == 1) {
            this.titleOffset = 0;
         } else {
            this.titleOffset += 21;
            titleX += this.titleOffset;
         }

         this.res.fonts[6].drawText(canvas, this.title, titleX, gameHeight / 3, 0);
      }

      if(this.dialog != null) {
         // Dims the playfield behind the dialog.
         canvas.drawColor(0xAA000000);
      }

      if(this.dialog != null) {
         this.dialog.draw(canvas);
      }

      // Under the transform, y = -topMargin / scaleY maps to pixel 0, so this black strip covers
      // the header above the playfield and is painted last over anything that spilled into it.
      canvas.drawRect(0.0F, (float)(-topMargin) / this.scaleY, (float)screenWidth, 0.0F, this.bgPaint);
   }

   /**
    * An exit-area hit bursts the shot in its own colour and never reaches the chains. Otherwise
    * the first sub-chain whose insertShot accepts the shot ends the search.
    */
   public boolean checkHit(Shot shot) {
      boolean hit = false;
      int clickX;
      int clickY;
      int i;
      BeadChain chain;
      if(this.exitArea != null && this.inRect(this.exitArea, shot)) {
         clickX = shot.getPosX();
         clickY = shot.getPosY();
         this.bursts.add(new FrameAnimation(this.res, clickX, clickY, shot.getColorIndex()));
         SoundManager.playSoundOnce(SoundManager.SOUND_BALL_CLICK);
         hit = true;
      } else {
         for(i = 0; i < this.chains.length; ++i) {
            chain = this.chains[i];

            do {
               if(chain.insertShot(shot)) {
                  SoundManager.playSoundOnce(SoundManager.SOUND_BALL_CLICK);
                  return true;
               }

               chain = chain.next;
            } while(chain != null);
         }
      }

      return hit;
   }

   @Override
   public void onClick(int clickId) {
      switch(clickId) {
      // 3 is the pause button's id in play; 5 is its id while a panel is shown.
      case 3:
         this.showPauseMenu();
         break;
      case 5:
         // From a confirmation (tag 4) this goes back to the pause menu, from the pause menu (tag
         // 3) it resumes, and from any other panel it goes to screen 3.
         if(this.dialog != null) {
            int tag = this.dialog.getTag();
            if(tag == 4) {
               this.showPauseMenu();
            } else if(tag == 3) {
               this.resumeGame();
            } else {
               SoundManager.releaseMusic();
               this.goToScreen(3);
            }
         } else {
            this.resumeGame();
         }
         break;
      case 7:
         // Exits the process directly after pausing the music.
         SoundManager.pauseMusic();
         System.exit(0);
         break;
      // 8 is the confirmation's "no", which returns to the pause menu.
      case 8:
         this.showPauseMenu();
         break;
      case 9:
         SoundManager.releaseMusic();
         this.goToScreen(3);
         break;
      case 11:
         // 11 is "next": it advances at most to level 60 and rebuilds the level; 12 restarts the
         // same level.
         levelNumber = Math.min(levelNumber + 1, 60);
         this.dialog = null;
         this.setState((byte)3);
         this.reset();
         break;
      case 12:
         this.dialog = null;
         this.setState((byte)3);
         this.reset();
         break;
      case 100:
         this.resumeGame();
         break;
      case 101:
         this.showDialog("main menu?", 9, 8);
         break;
      case 102:
         SoundManager.toggleSound();
         // The sound toggle relabels its own item in place, keeping the pause menu open.
         this.dialog.setItemLabel(clickId, "SOUND " + (SoundManager.enabled?"ON":"OFF"));
         break;
      case 103:
         this.showDialog("quit game?", 7, 8);
      }

   }

   @Override
   public void onTouchUp(int x, int y, int pointerID) {
      y = (int)((float)y - (float)topMargin / this.scaleY);
      if(this.dialog != null) {
         if(!this.handleTouch(x, y, true)) {
            this.dialog.clickAt(x, y, pointerID);
         }
      } else if(!this.touchHandled || !this.handleTouch(x, y, true)) {
         if(!this.reachedEnd && !this.started) {
            if(this.state == 2 && this.frameCount - this.lastTouchFrame > 3) {
               Shot shot = this.shooter.shoot(x, y);
               if(shot != null) {
                  SoundManager.playSoundOnce(SoundManager.SOUND_FIREBALL);
                  this.lastTouchFrame = this.frameCount;
                  this.shots.add(shot);
                  // With few beads left, load the shooter with a colour still on the board
                  if(this.activeCount > 0 && this.activeCount < 12) {
                     // Picks one bead at random across all sub-chains by subtracting counts. With
                     // counts 5 and 4, index 7 skips the first chain and takes index 2 of the
                     // second.
                     int beadIndex = GameUtils.randomInt(this.activeCount);

                     search:
                     for(int laneIdx = 0; laneIdx < this.chains.length; ++laneIdx) {
                        BeadChain chain = this.chains[laneIdx];

                        do {
                           if(beadIndex < chain.getBeadCount()) {
                              this.shooter.setColor(chain.getColor(beadIndex));
                              break search;
                           }

                           beadIndex -= chain.getBeadCount();
                           chain = chain.next;
                        } while(chain != null);
                     }
                  }
               }
            }

            this.touchHandled = false;
         } else if(this.dialog != null && this.dialog.contains(x, y)) {
            this.dialog = null;
            if(this.started) {
               ++levelNumber;
            }

            this.reset();
         }
      }

   }

   @Override
   public void onBackPressed() {
      if(this.dialog == null) {
         this.showPauseMenu();
      } else {
         this.onClick(5);
      }

   }

   @Override
   public void pause() {
      // The guard keeps a second pause from overwriting savedState with 3, so resumeGame()
      // restores the state from before the first pause.
      if(this.state != 3) {
         this.savedState = this.state;
         this.state = 3;
         SoundManager.pauseMusic();
         SoundManager.pauseSounds();
         if(this.dialog == null) {
            this.showPauseMenu();
         }
      }

   }
}

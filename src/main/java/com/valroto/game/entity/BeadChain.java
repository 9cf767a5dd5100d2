/*
 * Moves beads along a Lane as a series of chains linked through next. Each chain keeps its beads
 * ordered from the rearmost (list index 0, lowest path index) to the frontmost, spaced 2048 index
 * units (32 path units) apart. update is called on the first chain with null and recurses down
 * next, passing the chain just handled as the chain behind. A chain whose rear comes within one
 * spacing of that chain's front is merged into it. insertShot attaches a fired ball to a bead as
 * its parent, update slides the ball into the row over several frames and marks it hit, and
 * popMatches then removes runs of three or more same-group beads.
 */
package com.valroto.game.entity;

import android.graphics.Canvas;

import com.valroto.game.base.GameUtils;
import com.valroto.game.base.SoundManager;

import java.util.ArrayList;
import java.util.List;

public class BeadChain {
  public BeadChain next;
  private int frame;
  private int speed;
  public int offset;
  private int lastHit;
  private BallAssets assets;
  private Lane path;
  public int targetSpeed;
  public int accel;
  private List<Ball> beads;
  private double[] pos;
  
  public BeadChain(BallAssets s, Lane lane, int offset) {
    this.beads = new ArrayList<>();
    this.speed = 0;
    this.targetSpeed = this.speed;
    this.accel = 24;
    this.pos = new double[3];
    this.assets = s;
    this.path = lane;
    this.offset = offset;
  }
  
  /**
   * Scans from index + 8 up to min(32, index + range) for the first step whose point at base +
   * step * 64 lies more than 24 px (576 is 24 squared) from (x, y), else returns the limit; with
   * index 10 and range 6 the limit is 16 and the scan starts at 18, so 16 is returned.
   */
  private int findGap(int index, float x, float y, int base, int range) {
    int limit = Math.min(32, index + range);
    index += 8;
    while (index <= limit) {
      this.path.locate((index << 6) + base, this.pos);
      double d = this.pos[0] - x;
      double d2 = this.pos[1] - y;
      if (d * d + d2 * d2 > 576.0) {
        return index;
      }
      index++;
    }
    return limit;
  }
  
  public int getBeadCount() {
    return this.beads.size();
  }
  
  public void setSpeed(int i) {
    this.speed = i;
  }
  
  /**
   * A ball flying in is drawn right after its own bead, so it appears over that bead.
   */
  public void draw(Canvas canvas) {
    for (int i = 0; i < this.beads.size(); i++) {
      Ball ball = this.beads.get(i);
      if (ball.isActive()) {
        ball.draw(canvas);
        if (ball.getParent() != null) {
          ball.getParent().draw(canvas);
        }
      }
    }
  }
  
  /**
   * Each later bead goes one spacing behind the current rear at list index 0, which keeps offset
   * equal to the rear bead's index.
   */
  public void addBead(Ball ball) {
    if (this.beads.size() == 0) {
      this.offset = ball.getIndex();
    } 
    else {
      offset -= 2048;
      ball.setIndex(offset);
    }
    this.beads.add(0, ball);
    this.path.locate(ball.getIndex(), pos);
    ball.setPose(pos[0], pos[1], pos[2]);
  }
  
  public void update(BeadChain beadchain) {
    Ball ball;
    int index;
    double d;
    double d2;
    double d3;
    int k;
    
    
    // increase frame counter by 1
    this.frame++;
    
    // if this bead chain is empty
    while (this.beads.size() == 0) {
      // case there is no following chain
      if (this.next == null) {
        this.offset = 0;
        break;
      }     
      
      // case a following chain exists: take it over
      else {
        // add all beads to this chain
        this.beads.addAll(next.beads);
        // An empty chain takes over the next chain's beads, offset and motion and unlinks it,
        // repeating while that chain was empty too.
        this.offset = this.next.offset;
        // set speed to next's speed
        this.speed = this.next.speed;
        this.targetSpeed = this.next.targetSpeed;
        this.accel = this.next.accel;
        this.next = this.next.next;
      }
    }
    
    // if beads size > 0 and offset moved < -4096
    if (this.beads.size() > 0 && this.offset < -4096) {
      // remove the foremost bead
      this.beads.remove(0);
      // A rear bead more than two spacings before the path start is dropped, and offset moves up
      // to the new rear.
      this.offset += 2048;
    }
    
    // if there is a preceding chain
    if (beadchain != null) {
      // case crossed max speed
      if (targetSpeed > 48) {
        this.targetSpeed = 48;
      }
      // If the front bead of the chain behind is past 384 and shares this chain's rear group, this
      // chain runs back toward it; otherwise a negative target is cleared.
      if (this.beads.size() > 0 && beadchain.beads.size() > 0 && beadchain.beads.get(beadchain.beads.size() - 1).getIndex() > 384 && this.beads.get(0).getGroup() == beadchain.beads.get(beadchain.beads.size() - 1).getGroup()) {
        this.targetSpeed = -1792;
        this.accel = 80;
      }
      else if (this.targetSpeed < 0) {
        this.targetSpeed = 0;
      }
    }
    
    this.offset += this.speed;
    
    // for all beads in this chain
    for (int beadIdx = 0; beadIdx < this.beads.size(); beadIdx++) {
      // get the parent bead
      Ball parentBall = this.beads.get(beadIdx).getParent();
      
      // if not null
      if (parentBall != null) {        
        // rotate the ball
        parentBall.rotate();
        // case where the parent ball's direction is not straight
        if (parentBall.getDirection() != 0 && beadIdx < this.beads.size() - 1) {
          // While a ball goes in after a bead that is not the front one, the rear is pulled back
          // 256 units per frame.
          offset = offset - 256;
          
          // if current chain's speed is 0
          if (this.speed == 0) {
            int beadIdx2;
            // for all previous items in group
            for (beadIdx2 = 0; beadIdx2 < beadIdx; beadIdx2++) {
              this.beads.get(beadIdx2).advanceFrame(-1);
            }
            // for all post items in group
            for (beadIdx2 = beadIdx + 1; beadIdx2 < this.beads.size(); beadIdx2++) {
              this.beads.get(beadIdx2).advanceFrame(1);
            }
          }
          
        }
        
        break; // only the first bead with a parent is handled
      }
    }
    
    boolean stuck = false;
    // if there is a non-empty preceding chain
    if (beadchain != null && beadchain.beads.size() > 0) {
      Ball b2 = beadchain.beads.get(beadchain.beads.size() - 1);
      
      index = b2.getIndex();
      // get where collided
      if (this.offset - index <= 2048) {
        // The rear is snapped one spacing ahead of the front bead of the chain behind, and that
        // bead is marked hit so popMatches checks it.
        this.offset = index + 2048;
        int gap = beadchain.getSpeed() - this.speed;
        if (gap > 64 || gap < -64) {
          SoundManager.playSoundOnce(SoundManager.SOUND_CHIME);
        }
        // set flag that item have stuck in path 
        stuck = true;
        b2.setHit(true);
      }
    }
    int nextIndex = this.offset;
    
    for (int beadIdx = 0; beadIdx < this.beads.size(); beadIdx++) {
      // get beads of this group index
      Ball ball2 = this.beads.get(beadIdx);
      // set bead's index
      ball2.setIndex(nextIndex);
      // get its parent
      Ball parentBall = ball2.getParent();
      if (parentBall != null) {
        // parent with direction 0
        if (parentBall.getDirection() == 0) {
          // Direction 0 inserts before its bead, aiming at the bead's own slot, or one spacing
          // behind for the rear bead.
          int slot = nextIndex;
          if (beadIdx == 0) {
            slot -= 2048;
          }
          path.locate(slot, pos);
          // progress shrinks by 12 per frame: from 30 it reads 18, then 6, then -6, so the ball
          // joins on the third frame.
          double progress = parentBall.getProgress() - 12.0;

          if (progress < 1.0) {
            ball2.setParent(null);
            // case is first bead and not stuck to the preceding chain
            if (beadIdx == 0 && !stuck) {
              nextIndex -= 2048;
              this.offset = nextIndex;
            }
            parentBall.setIndex(nextIndex);
            this.beads.add(beadIdx, parentBall);
            parentBall.setHit(true);
          } else {
            d = pos[0] - parentBall.getX();
            d2 = pos[1] - parentBall.getY();
            d3 = Math.sqrt(d * d + d2 * d2);
            // The ball is placed on the line from the slot to its position, progress away from the
            // slot, rounded by adding 0.5.
            parentBall.setX((float)(pos[0] - d * progress / d3 + 0.5));
            parentBall.setY((float)(pos[1] - d2 * progress / d3 + 0.5));
            k = findGap(parentBall.getGap(), parentBall.getX(), parentBall.getY(), (beadIdx == 0 ? nextIndex - 2048 : nextIndex), 6);
            parentBall.setGap(k);
            
            if (beadIdx > 0) {
              // The bead is pushed forward by the gap, opening room for the ball behind it.
              nextIndex += (k << 6);
              ball2.setIndex(nextIndex);
            }
            
            parentBall.setProgress(progress);
          }
        } else {
          nextIndex += 2048;
          path.locate(nextIndex, pos);
          double progress = parentBall.getProgress();

          progress -= 12.0;
          if (progress < 1.0) {
            ball2.setParent(null);
            // Pre-incrementing skips the inserted ball, so the 2048 step below places the
            // following bead two spacings past this one.
            this.beads.add(++beadIdx, parentBall);
            parentBall.setIndex(nextIndex);
            parentBall.setHit(true);
          } else {
            d = pos[0] - parentBall.getX();
            d2 = pos[1] - parentBall.getY();
            d3 = Math.sqrt(d * d + d2 * d2);
            parentBall.setX((float)(pos[0] - d * progress / d3 + 0.5));
            parentBall.setY((float)(pos[1] - d2 * progress / d3 + 0.5));
            // The gap grows 8 per frame up to 32, and the next bead lands at this bead's index +
            // 2048 + k * 64.
            k = parentBall.getGap() + 8;
            if (k > 32) {
              k = 32;
            }
            parentBall.setGap(k);
            parentBall.setProgress(progress);
            
            nextIndex += (k * 64);
            continue;
          }
        }
      }
      
      nextIndex += 2048; // 32 * 64
    }
    
    int dir = 0;
    // For |speed| of at least 70, dir is |speed| / 128 with speed's sign and at least 1, so 300
    // gives 2 and -100 gives -1; slower nonzero speeds step only on even frames.
    if (this.speed != 0) {
      if (this.speed >= 70 || this.speed <= -70) {
        int i1 = this.speed > 0 ? this.speed : -this.speed;
        i1 /= 128;
        if (i1 == 0) {
          i1 = this.speed == 0 ? 0 : (this.speed > 0 ? 1 : -1);
        } else if (this.speed <= 0) {
          i1 = -i1;
        }

        dir = i1;
      } else if (frame % 2 == 0) {
        dir = this.speed > 0 ? 1 : -1;
      }
    }

    // used to locate beads
    for (int k2 = 0; k2 < this.beads.size(); k2++) {
      int animation;
      ball = this.beads.get(k2);
      index = ball.getIndex();
      // Beads within 4 path units of the end, or at or before the start, get a stage equal to
      // their depth into that zone.
      path.locate((index < 0 ? 0 : index), pos);
      k = index >> 6;
      if (k > path.getLength() - 4.0) {
        animation = (int)(k - path.getLength() + 4.0);
        ball.setStage(animation);
      } else if (k <= 0) {
        animation = -k;
        ball.setStage(animation);
      } else {
        ball.reset();
      }

      ball.setPose(pos[0], pos[1], pos[2]);
      ball.advanceFrame(dir > 2 ? 2 : dir);
    }

    // speed moves toward targetSpeed without overshooting: from 0 toward -1792 with accel 80,
    // capped to 48, it becomes -48.
    if (this.accel > 48 && Math.abs(this.speed) < 128) {
      this.accel = 48;
    }

    if (this.speed < this.targetSpeed) {
      this.speed += this.accel;
      if (this.speed > this.targetSpeed) {
        this.speed = this.targetSpeed;
      }
    } else if (this.speed > this.targetSpeed) {
      this.speed -= this.accel;
      if (this.speed < this.targetSpeed) {
        this.speed = this.targetSpeed;
      }
    }

    // After a touch, the chain behind takes this chain's beads and link; speeds above 128 in size
    // carry at 80 percent, so -500 becomes -400.
    BeadChain predecessor = this;
    if (stuck) {
      beadchain.beads.addAll(this.beads);
      predecessor = beadchain;
      if (this.speed != 0) {
        if (Math.abs(this.speed) <= 128) {
          beadchain.speed = this.speed;
        } else {
          beadchain.speed = this.speed * 8 / 10;
        }
      }

      beadchain.targetSpeed = 0;
      beadchain.accel = 112;
      beadchain.next = this.next;
      if (beadchain.offset < 0) {
        beadchain.accel += 32;
      }
    }

    if (this.next != null) {
      this.next.update(predecessor);
    }

  }
  
  /**
   * For the first hit bead whose same-group run has at least three beads, the run is scored, the
   * beads ahead move to a new chain, and the tail is removed; for [A, B, B, B, C] hit at 2,
   * hitIndex is 4, l is 0 and matchCount is 3.
   */
  public void popMatches(List<FrameAnimation> bursts, ScoreBoard scoreBoard) {
    for (int i = 0; i < this.beads.size(); i++) {
      Ball firstBall = this.beads.get(i);
      if (firstBall.isHit()) {
        firstBall.setHit(false);
        int hitIndex = i + 1;
        while (hitIndex < this.beads.size()) {
          if (this.beads.get(hitIndex).getGroup() != firstBall.getGroup()) {
            break;
          }
          hitIndex++;
        }

        int l = i - 1;
        while (l >= 0) {
          if (this.beads.get(l).getGroup() != firstBall.getGroup()) {
            break;
          }
          l--;
        }

        int matchCount = hitIndex - l - 1;
        if (matchCount > 2) {
          scoreBoard.registerMatch(firstBall.getGroup(), matchCount, (int)firstBall.getX(), (int)firstBall.getY() - 32);
          if (hitIndex < this.beads.size()) {
            final BeadChain beadChain = new BeadChain(this.assets, this.path, this.beads.get(hitIndex).getIndex());
            
            for (int k = hitIndex; k < this.beads.size(); k++) {
              beadChain.beads.add(this.beads.get(k));
            }

            beadChain.next = this.next;
            this.next = beadChain;

            if (this.speed < 0) {
              // The split part moves on: speed 40 gives 120, and -200 gives -84.
              beadChain.speed = this.speed / 2 + 16;
            } else {
              beadChain.speed = this.speed + 64 + 16;
            }

            beadChain.targetSpeed = 0;
            beadChain.accel = this.accel;
            if (this.accel > 64) {
              beadChain.accel /= 2;
            }
          }

          boolean stopIteration = true;
          if (l < 0) {
            if (hitIndex < this.beads.size()) {
              this.offset = this.beads.get(hitIndex).getIndex();
              i = hitIndex - 1;
              stopIteration = false;
            }

            if (this.beads.size() - matchCount > 0) {
              this.speed += 64;
            }

          } else if (Math.abs(this.speed) < 64) {
            this.speed -= 128;
          }

          // remove the items
          for (int m = this.beads.size() - 1; m > l; m--) {
            Ball ball = this.beads.get(m);
            if (m < hitIndex) {
              bursts.add(new FrameAnimation(this.assets, (int)ball.getX(), (int)ball.getY(), ball.getGroup()));
            }

            this.beads.remove(m);
            this.path.headPos = ball.getIndex();
          }

          if (stopIteration) {
            return;
          }
        }
      }
    }

  }
  
  /**
   * A hit needs an active bead past index 0 within 32 px; the nearer neighbouring slot decides
   * which bead the new ball follows, or direction 0 before the rear bead.
   */
  public boolean insertShot(Shot shot) {
    int posX = shot.getPosX();
    int posY = shot.getPosY();
    int index = 0;

    while (index < this.beads.size()) {
      Ball ball = this.beads.get(index);
      if (ball.isActive() && ball.getIndex() > 0) {
        float x1 = ball.getX() - (float)posX;
        float y1 = ball.getY() - (float)posY;
        float dist2 = x1 * x1 + y1 * y1;
        
        if (-32.0F <= x1 && x1 <= 32F && -32F <= y1 && y1 <= 32F) {
          // if inside
          if (dist2 <= 1024) {
            Ball newBall = new Ball(this.assets, shot.getColorIndex());
            newBall.setPosition(posX, posY);
            
            this.path.locate(ball.getIndex() - 2048, this.pos);
            double x2 = pos[0] - (double)posX;
            double distY = pos[1] - (double)posY;
            
            this.path.locate(ball.getIndex() + 2048, this.pos);
            double x3 = pos[0] - (double)posX;
            double y3 = pos[1] - (double)posY;
            double lenX2 = x2 * x2 + distY * distY;
            double lenX3 = x3 * x3 + y3 * y3;
            
            // lenX2 is the distance to the slot before, lenX3 to the slot after
            if (lenX2 < lenX3) {
              if (index == 0) {
                newBall.setDirection(0);
                newBall.setProgress(Math.sqrt(lenX2));
              } else {
                --index;
                ball = this.beads.get(index);
                newBall.setDirection(1);
                newBall.setProgress(Math.sqrt((double)dist2));
              }
            } else {
              newBall.setDirection(1);
              newBall.setProgress(Math.sqrt(lenX3));
            }

            ball.setParent(newBall);
            this.lastHit = 0;
            return true;
          }
        }
      }

      ++index;
    }

    return false;
  }
  
  public int getSpeed() {
    return this.speed;
  }
  
  public int getColor(int i) {
    return this.beads.get(i).getGroup();
  }
  
  /**
   * Returns the front index of the last non-empty chain, or 0 when every chain is empty.
   */
  public int getTail() {
    BeadChain beadchain = this;
    int i = 0;

    do {
      if (beadchain.beads.size() > 0) {
        i = beadchain.beads.get(beadchain.beads.size() - 1).getIndex();
      }

      beadchain = beadchain.next;
    } while (beadchain != null);

    return i;
  }
  
  public List<Ball> getBeads() {
    return this.beads;
  }
  
  /**
   * Counts beads matching the rear bead's group; past five, each match may switch to nextRandom(5)
   * when nextRandom(2) returns 0.
   */
  public int chooseColor() {
    int sameColorCount = 1;
    int colorToReturn;
    
    if (this.beads.size() > 0) {
      colorToReturn = this.beads.get(0).getGroup();
      
      for (int j = 1; j < this.beads.size(); j++) {
    	  
    	if (this.beads.get(j).getGroup() == colorToReturn) {
          sameColorCount++;
          if (sameColorCount > 5) {
            int r = GameUtils.nextRandom(2);
            if (r == 0) {
              colorToReturn = GameUtils.nextRandom(5);
              break;
            }
          }
        }
        
      }
    } else {
      colorToReturn = GameUtils.nextRandom(5);
    }
    
    return colorToReturn;
  }
  
}

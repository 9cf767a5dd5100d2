/*
 * Models an enemy that slides along a straight segment, throws a spinning projectile at the
 * shooter and takes hits. update runs a state machine on the byte state: 4 waits, 3 moves, 1 and 2
 * play a throw on one side or the other, and 5 is dead. update returns true once the death timer
 * runs out. setPath must be called before update or draw, because it sets the endpoints, the
 * facing angle and the starting position. draw rotates every part about the current position by
 * that angle.
 */
package com.valroto.game.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import com.valroto.game.base.GameUtils;

public class Monster {
	private Bitmap[] frames;
	private Bitmap body;
	private Bitmap hpBar;
	/**
	 * The monster starts in state 4 with timer 0, so the first update makes a decision at once.
	 */
	private byte state = 4;
	private ShooterEntity shooter;
	private Matrix matrix = new Matrix();
	private int speed = 8;
	private int posX;
	private int posY;
	private int startX;
	private int startY;
	private int endX;
	private int endY;
	private int angle;
	private int length;
	/**
	 * progress is the distance from the start point along the segment and stays between 0 and
	 * length.
	 */
	private int progress;
	private int timer;
	private byte direction;
	private int hp = 16;
	/**
	 * Set to 8 on a hit and counted down once per draw, not per update; the hit frame is shown
	 * while it is above 0.
	 */
	private byte flashTimer;
	/**
	 * The percent chance that a decision attacks. Each declined attack adds a fifth (25, 30, 36,
	 * 43), and setting up a throw resets it to 25.
	 */
	private int aggression = 25;
	private byte waitCount;
	private boolean flying;
	private int shotX;
	private int shotY;
	private int stepX;
	private int stepY;
	private byte attackCount;
	private int spinAngle;

	public Monster(ShooterEntity shooter) {
		this.shooter = shooter;
		frames = new Bitmap[5];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = GameUtils.loadBitmap("monster/b0_" + i + ".png");
		}
		body = GameUtils.loadBitmap("monster/s0.png");
		hpBar = GameUtils.loadBitmap("monster/hp.png");
	}

	/**
	 * Counts 1 and 2 swing the body bitmap by 16 and 26 degrees, with the sign reversed on the
	 * flipped side. Count 3 draws only the arm frame, because the body is then drawn as the flying
	 * projectile.
	 */
	private void drawAttackFrames(Canvas canvas, int count, boolean mirror) {
		switch (count) {
		case 0:
			drawPart(canvas, body, -54, 36, 0, mirror);
			drawPart(canvas, frames[2], -27, 36, 0, mirror);
			break;
		case 1:
			drawPart(canvas, body, -58, 42, mirror ? -16 : 16, mirror);
			drawPart(canvas, frames[3], -48, 34, 0, mirror);
			break;
		case 2:
			drawPart(canvas, body, -58, 28, mirror ? -26 : 26, mirror);
			drawPart(canvas, frames[4], -54, 19, 0, mirror);
			break;
		case 3:
			drawPart(canvas, frames[4], -54, 19, 0, mirror);
			drawPart(canvas, frames[4], -54, 19, 0, mirror);
			break;
		}
	}

	/**
	 * Offsets are in the monster's own frame. The part is placed at position plus offset,
	 * optionally flipped vertically about the position, then rotated about it by the path angle
	 * plus rot, so the same offsets work for any segment direction.
	 */
	private void drawPart(Canvas canvas, Bitmap bitmap, int px, int py, int rot, boolean mirror) {
		matrix.setTranslate(posX + px, posY + py);
		if (mirror) {
			matrix.postScale(1, -1, posX, posY);
		}
		matrix.postRotate(angle + rot, posX, posY);
		canvas.drawBitmap(bitmap, matrix, null);
	}

	public void draw(Canvas canvas) {
		Bitmap b;
		if (flashTimer > 0) {
			flashTimer--;
			b = frames[1];
		} else {
			b = frames[0];
		}
		// The same frame is drawn twice, once flipped about the position, forming both halves from
		// one bitmap.
		drawPart(canvas, b, -b.getWidth() / 2, -b.getHeight() + 1, 0, true);
		drawPart(canvas, b, -b.getWidth() / 2, -b.getHeight(), 0, false);
		switch (state) {
		// State 1 animates the unflipped side and state 2 the flipped side, while the other side
		// stays in pose 0.
		case 1:
			drawAttackFrames(canvas, attackCount, false);
			drawAttackFrames(canvas, 0, true);
			break;
		case 2:
			drawAttackFrames(canvas, 0, false);
			drawAttackFrames(canvas, attackCount, true);
			break;
		default:
			drawAttackFrames(canvas, 0, false);
			drawAttackFrames(canvas, 0, true);
			break;
		}

		// One segment is drawn per 4 hp, spaced 16 units apart: full hp of 16 puts four segments
		// at offsets 40, 24, 8 and -8.
		for (int i = 0; i < hp; i += 4) {
			drawPart(canvas, hpBar, 40 - i * 4, -56, 0, false);
		}

		if (flying) {
			matrix.setTranslate(shotX - body.getWidth() / 2, shotY - body.getHeight() / 2);
			matrix.postRotate(angle + spinAngle, shotX, shotY);
			canvas.drawBitmap(body, matrix, null);
		}
	}

	public void setPath(Point[] path) {
		startX = path[0].x;
		startY = path[0].y;
		endX = path[1].x;
		endY = path[1].y;
		// This is the segment angle in degrees minus 90, normalized to 0..359. The tests below
		// choose between it and the opposite facing, based on which side of x = 180 or y = 290
		// both endpoints lie. Subtracting 180 can leave the angle negative, which rotation
		// accepts.
		angle = (int) (Math.atan2(endY - startY, endX - startX) * 180 / Math.PI - 90);
		angle = (angle + 360) % 360;
		if (startX > 180 && endX > 180) {
			if (angle > 180)
				angle -= 180;
		} else if (startX < 180 && endX < 180) {
			if (angle < 180)
				angle -= 180;
		} else if (startY < 290 && endY < 290) {
			if (angle > 90 && angle < 270)
				angle -= 180;
		} else {
			if (angle < 90 || angle > 270)
				angle -= 180;
		}
		length = (int) Math.sqrt((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY));
		progress = length / 2;
		updatePosition();
	}

	private void updatePosition() {
		// Integer interpolation, which needs length above zero, that is, distinct endpoints.
		posX = startX + (endX - startX) * progress / length;
		posY = startY + (endY - startY) * progress / length;
	}

	public boolean update() {
		if (timer > 0) {
			timer--;
		}
		switch (state) {
		case 4:
			if (timer == 0) {
				waitCount = 0;
				// If a projectile is still flying, chooseTarget does nothing, so state stays 4
				// with timer 0 and the roll repeats on the next update.
				if (GameUtils.nextRandom(100) < aggression) {
					chooseTarget();
				} else {
					aggression += aggression / 5;
					startRetreat();
				}
			}
			break;
		case 3:
			if (timer == 0) {
				// waitCount counts the moves chained since the last wait and widens the bound
				// passed to nextRandom, so continuing the chain needs this draw to come up 0.
				if (GameUtils.nextRandom(waitCount + 2) == 0) {
					waitCount++;
					if (GameUtils.nextRandom(100) < aggression) {
						chooseTarget();
					} else {
						aggression += aggression / 5;
						startRetreat();
					}
				} else {
					startIdle();
				}
			} else {
				progress = progress + direction * speed;
				updatePosition();
			}
			break;
		case 2:
		case 1:
			// attackCount goes 1, 2, 3 over three updates, which draw shows as throw poses. The
			// update that takes it past 3 launches the projectile and leaves the throw state.
			if (++attackCount > 3) {
				flying = true;
				if (GameUtils.nextRandom(3) == 0) {
					startIdle();
				} else {
					startRetreat();
				}
			}
			break;
		case 5:
			// Reached 36 updates after the killing hit.
			if (timer <= 0) {
				return true;
			}
			break;
		}
		if (flying) {
			// The projectile spins 30 degrees per update. It is dropped beyond a 32-unit margin
			// around the level, or within 54 units of the shooter, where the cheap box test runs
			// before the squared-distance test.
			spinAngle += 15 * 2;
			shotX += stepX;
			shotY += stepY;
			if (shotX < -32 || shotX > LevelScene.screenWidth + 32 || shotY < -32
					|| shotY > LevelScene.gameHeight + 32) {
				flying = false;
			} else {
				int dx = shotX - shooter.getX();
				int dy = shotY - shooter.getY();
				if (Math.abs(dx) < 54 && Math.abs(dy) < 54 && dx * dx + dy * dy < 54 * 54) {
					shooter.startSpin();
					flying = false;
				}
			}
		}
		return false;
	}

	public boolean tryHit(int x, int y) {
		// Hits are ignored while dead, and for the first four draws after a hit, since flashTimer
		// must fall from 8 to below 4.
		if (state != 5 && flashTimer < 4) {
			int dx = posX - x;
			int dy = posY - y;
			if (Math.abs(dx) < 54 && Math.abs(dy) < 54 && dx * dx + dy * dy < 54 * 54) {
				flashTimer = 8;
				flying = false;
				// Four hits kill from the starting 16 hp.
				if ((hp -= 4) <= 0) {
					hp = 0;
					state = 5;
					timer = 3 * 12;
				} else {
					startRetreat();
				}
				return true;
			}
		}
		return false;
	}

	private void startIdle() {
		state = 4;
		timer = GameUtils.randomRange(16, 32);
	}

	private void startRetreat() {
		state = 3;
		// Picks a random distance between a quarter and half of length, in a random direction. A
		// move that would leave 0..length is reversed, and because it is at most half of length,
		// the reversed move stays inside. For example, with length 200 and progress 180, a move of
		// 70 becomes -70, giving timer 70/8 = 8 updates that travel 64.
		int dl = GameUtils.randomRange(length / 4, length / 2) * (GameUtils.nextRandom(2) == 0 ? -1 : 1);
		if (progress + dl > length || progress + dl < 0) {
			dl = -dl;
		}
		timer = Math.abs(dl / speed);
		direction = (byte) (dl > 0 ? 1 : -1);
	}

	private void chooseTarget() {
		if (!flying) {
			aggression = 25;
			double a = angle * Math.PI / 180 + Math.PI;
			// two launch points behind the monster; the one closer to the player is used
			int x1 = (int) (posX + 72 * Math.cos(a + Math.PI / 7));
			int y1 = (int) (posY + 72 * Math.sin(a + Math.PI / 7));
			int x2 = (int) (posX + 72 * Math.cos(a - Math.PI / 7));
			int y2 = (int) (posY + 72 * Math.sin(a - Math.PI / 7));
			int ox = shooter.getX();
			int oy = shooter.getY();
			// The closer point is thrown by the flipped side (state 2), the other by the unflipped
			// side (state 1).
			if ((x1 - ox) * (x1 - ox) + (y1 - oy) * (y1 - oy) < (x2 - ox) * (x2 - ox) + (y2 - oy) * (y2 - oy)) {
				shotX = x1;
				shotY = y1;
				state = 2;
			} else {
				shotX = x2;
				shotY = y2;
				state = 1;
			}
			attackCount = 0;
			int dx = ox - shotX;
			int dy = oy - shotY;
			// The aim is fixed at the shooter's current position, and the +1 keeps dist above
			// zero. For example, dx 300 and dy 400 give dist 501 and a step of (8, 11), a little
			// under 15 per update.
			int dist = (int) Math.sqrt(dx * dx + dy * dy) + 1;
			stepX = 15 * dx / dist;
			stepY = 15 * dy / dist;
			spinAngle = 0;
		}
	}

	public int getX() {
		return posX;
	}

	public int getY() {
		return posY;
	}

	public boolean isDead() {
		return state == 5;
	}

}

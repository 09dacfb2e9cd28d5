/*
 * Simulates and draws a tennis ball on a court seen in perspective. hit and launchServe fire the
 * ball from a racer toward a randomly shifted target. They fit a path that crosses the net line at
 * a chosen height and predict where it lands, for the target marker. update then moves the ball in
 * fixed point units on every second tick, bouncing it off walls, net and ground, and calls settle
 * when a shot ends. settle scores through Match and resets the ball, and draw repaints ball and
 * shadow over the areas they covered last frame.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class Ball {

	/**
	 * Added, times 100, to velZ on each physics step, in both landingPoint and update, so the
	 * predicted and flown arcs match.
	 */
	static int gravity = -1;

	/**
	 * Velocities are in fine units per physics step, the same units as fineX, fineY and fineZ.
	 */
	int velX;

	int velY;

	int velZ;

	/**
	 * Fine coordinates are position coordinates times 100, and update rounds them back into posX,
	 * posY and posZ. y is 0 at the net line.
	 */
	int fineX;

	int fineY;

	int fineZ;

	/**
	 * Set by launchServe and cleared by the next hit. It selects the serve boxes in isOutOfBounds
	 * and the serve rules in settle.
	 */
	boolean serving;

	/**
	 * Screen rectangle the sprite covered on the previous draw, kept so the next draw can paint
	 * over it.
	 */
	short[] ballBounds;

	short[] shadowBounds;

	/**
	 * Counts up to 100 and wraps. update runs physics on even values and interpolation on odd
	 * ones.
	 */
	int tick;

	/**
	 * Screen offsets from the screen center, set by update and read by draw.
	 */
	int ballX;

	int ballY;

	Match game;

	/**
	 * Court spot of the first bounce, or null before it. isOutOfBounds treats null as in.
	 */
	int[] bounceSpot;

	int[] landing;

	int frame;

	/**
	 * Ground contacts since the last hit or serve.
	 */
	byte bounces;

	/**
	 * Height the path is fitted to at the net line. update lets the ball through the net only when
	 * this is at least 9.
	 */
	int apex = 0;

	/**
	 * 0 when no shot is live, 1 when the player hit last, 2 when the opponent did.
	 */
	byte side;

	int shadowX;

	int shadowY;

	/**
	 * Movement per physics step in position units. Odd ticks add half of it so the ball is drawn
	 * between steps.
	 */
	int stepX;

	int stepY;

	int stepZ;

	int posX;

	int posY;

	int posZ;

	public Ball(Match game) {
		this.landing = new int[2];
		this.serving = false;
		this.ballBounds = new short[4];
		this.shadowBounds = new short[4];
		this.bounceSpot = new int[2];
		this.game = game;
		this.reset();
	}

	final void hit(int x, int y, int z, Racer shooter, int[] target) {
		this.game.playEffect();
		if (this.game.isPlayer(shooter)) {
			this.side = 1;
			this.game.playerHits++;
		} else {
			this.side = 2;
		}

		this.posX = x;
		this.posY = y;
		this.posZ = z;
		this.fineX = this.posX * 100;
		this.fineY = this.posY * 100;
		this.fineZ = this.posZ * 100;
		// Power comes from wanderOffset, capped at 10. A lastAction of 6 forces full power on an
		// apex base of 19. Otherwise power over 10 gives base 21, 6 to 10 gives 24 and up to 5
		// gives 29.
		int power = shooter.wanderOffset;
		int baseApex;
		if (shooter.lastAction == 6) {
			baseApex = 19;
			power = 10;
		} else if (power > 10) {
			baseApex = 21;
			power = 10;
		} else if (power > 5) {
			baseApex = 24;
		} else {
			baseApex = 29;
		}

		byte sideCheck;
		byte skill;
		// The skill stat depends on checkSide: a negative result reads stats[2], zero reads
		// stats[0] and positive reads stats[1].
		if ((sideCheck = shooter.checkSide()) < 0) {
			skill = shooter.stats[2];
		} else if (sideCheck == 0) {
			skill = shooter.stats[0];
		} else {
			skill = shooter.stats[1];
		}

		// aim error grows with power and shrinks with skill
		int spread = Match.roundDiv((10 - shooter.stats[0] + (10 - skill)) * power, 1);
		// Each target coordinate moves by spread in a random direction. Example: stats[0] 7, skill
		// 5 and power 4 feed (3 + 5) * 4 = 32 to roundDiv.
		target[0] = this.game.canvas.randomInt(2) == 0 ? target[0] + spread : target[0] - spread;
		target[1] = this.game.canvas.randomInt(2) == 0 ? target[1] + spread : target[1] - spread;
		int shotApex = baseApex - Match.roundDiv(power * shooter.stats[0], 1);
		// Very strong or very weak shots may fall to apex 8. That fails update's apex >= 9 test,
		// so the ball drops at the net, and lower skill widens the chance.
		if ((power >= 9 || power <= 1) && this.game.canvas.randomInt(100) <= 11 - skill) {
			shotApex = 8;
		}

		// Key 56 clears inFront to ask for a lob, which uses a high apex of 70 - power. The hit
		// sets inFront back, so the next shot is a normal one unless 56 is pressed again.
		if (!shooter.inFront) {
			shotApex = 70 - power;
		}

		this.apex = shotApex;
		shooter.inFront = true;
		// The fitted path starts at the hit point, crosses y 0 at height shotApex and reaches the
		// target's y at height 0.
		long[] coeffs = this.computeCoeffs(y, z, 0L, shotApex, target[1], 0L);
		// x speed is the y speed scaled by the ratio of x distance to y distance, so both reach
		// the target together.
		this.stepX = (target[0] - x) * Math.abs((int) coeffs[0]) / Math.abs(target[1] - y);
		this.velX = this.stepX / 100;
		this.velY = Match.roundDiv(coeffs[0], 2);
		this.velZ = Match.roundDiv(coeffs[1], 2);
		this.stepX /= 10000;
		this.stepY = Match.roundDiv(coeffs[0], 4);
		this.stepZ = Match.roundDiv(coeffs[1], 4);
		// landingPoint clears showTarget, so the marker is switched on only after it returns.
		this.landing = this.landingPoint(this.velX, this.velY, this.velZ, this.fineX, this.fineY, this.fineZ);
		this.game.offsets = projectToScreen(this.landing[0], this.landing[1], 0);
		this.game.showTarget = true;
		this.bounceSpot = null;
		shooter.wanderOffset = 0;
		if (this.game.isPlayer(shooter)) {
			shooter.setAimDefaults(false, true);
		}

		// A serve returned before it bounced is settled through the noBounce path while serving is
		// still true.
		if (this.serving && this.bounces == 0) {
			this.settle(false, false, true);
		}

		this.serving = false;
		this.bounces = 0;
	}

	// Fits a parabola through (y0,z0), (y1,z1), (y2,z2) and returns the start velocities.
	final long[] computeCoeffs(long y0, long z0, long y1, long z1, long y2, long z2) {
		int g = gravity;
		// Both callers pass y1 as 0, so a y2 of 0 would make the divisor (y1 - y2) zero.
		if (y2 == 0L) {
			y2 = 1L;
		}

		long speed;
		// speed works as the scaled time to reach (y1, z1). Its sign is dropped, the y distance
		// over it gives velocityY, and velocityZ is the z distance over it plus the drop gravity
		// causes on the way.
		if ((speed = Match.sqrtLong(20000L * ((z1 - z0) * (y2 - y0) - (z2 - z0) * (y1 - y0)) * (y1 - y0)
				/ (g * (y2 - y0) * (y1 - y2))) * 100L) <= 0L) {
			speed = -1L * speed;
		}

		long velocityY = (y1 - y0) * 100000000L / speed;
		long velocityZ = ((z1 - z0) * 100000000L - g * speed * speed / 2L) / speed;
		return new long[] { velocityY, velocityZ };
	}

	final int[] landingPoint(int vx, int vy, int vz, int x, int y, int z) {
		// Steps the path with the same gravity rule as update until the ball is at or below the
		// ground. The loop runs at least once.
		do {
			vz += gravity * 100;
			z += vz;
			x += vx;
			y += vy;
		} while (z > 0);

		// The last step ends below ground, and backX is the x distance covered there. Example: z
		// -300, vz -600 and vx 400 give backX 200, which is subtracted because vx is positive.
		int backX = Math.abs(z * vx / vz);
		this.game.showTarget = false;
		this.game.needsRedraw = false;
		int landX;
		if (vx > 0) {
			landX = Match.roundDiv(x - backX, 2);
		} else {
			landX = Match.roundDiv(x + backX, 2);
		}

		int backY = Math.abs(z * vy / vz);
		int landY;
		if (vy > 0) {
			landY = Match.roundDiv(y - backY, 2);
		} else {
			landY = Match.roundDiv(y + backY, 2);
		}

		return new int[] { landX, landY };
	}

	final void draw(Graphics graphics) {
		// Higher balls use a higher shadow frame number: posZ over 120 uses 4, over 80 uses 3,
		// over 50 uses 2, else 1. The ball itself always uses frame 0.
		this.frame = 0;
		if (this.posZ > 120) {
			this.frame = 4;
		} else if (this.posZ > 80) {
			this.frame = 3;
		} else if (this.posZ > 50) {
			this.frame = 2;
		} else {
			this.frame = 1;
		}

		int centerX = GameCanvas.screenWidth / 2;
		int centerY = GameCanvas.screenHeight / 2 + 2;
		// Old and new rectangles are merged before painting the backdrop, so one paint erases last
		// frame's sprite and clears the new spot. The shadow is drawn first so the ball lands over
		// it.
		short[] newShadowBounds = new short[4];
		short[] newBallBounds = new short[4];
		this.game.canvas.computeVectorBounds(centerX + this.shadowX, centerY - this.shadowY, this.game.ballSprites,
				this.frame, newShadowBounds);
		Match.unionBounds(this.shadowBounds, newShadowBounds);
		this.game.paintBackdrop(graphics, this.shadowBounds);
		this.game.canvas.computeVectorBounds(centerX + this.ballX, centerY - this.ballY, this.game.ballSprites, 0,
				newBallBounds);
		Match.unionBounds(this.ballBounds, newBallBounds);
		this.game.paintBackdrop(graphics, this.ballBounds);
		this.game.canvas.drawVectorSprite(graphics, this.game.ballSprites, centerX + this.shadowX,
				centerY - this.shadowY, this.frame, 0);
		this.game.canvas.drawVectorSprite(graphics, this.game.ballSprites, centerX + this.ballX,
				centerY - this.ballY, 0, 0);
		// The new rectangles become the areas to erase on the next draw.
		this.ballBounds = newBallBounds;
		this.shadowBounds = newShadowBounds;
	}

	final void reset() {
		// Parks the ball at -300 on every axis with no speed. Side 0 keeps update from calling
		// settle until the next shot.
		this.side = 0;
		this.posX = -300;
		this.posY = -300;
		this.posZ = -300;
		this.fineX = this.posX * 100;
		this.fineY = this.posY * 100;
		this.fineZ = this.posZ * 100;
		this.stepZ = this.stepY = this.stepX = 0;
		this.velZ = this.velY = this.velX = 0;
		this.bounces = 0;
	}

	final boolean isOutOfBounds(int[] spot) {
		if (spot == null) {
			return false;
		} else {
			if (this.serving) {
				// During a serve the ball must land in a 45 by 60 box on the receiving half. The
				// server's facingRight flag picks which side of x = 0 that box lies on.
				if (this.side == 2) {
					if (this.game.opponent.facingRight) {
						if (spot[0] < 0 || spot[0] > 45 || spot[1] > 0 || spot[1] < -60) {
							return true;
						}
					} else if (spot[0] < -45 || spot[0] > 0 || spot[1] > 0 || spot[1] < -60) {
						return true;
					}
				} else if (this.game.player.facingRight) {
					if (spot[0] < -45 || spot[0] > 0 || spot[1] > 60 || spot[1] < 0) {
						return true;
					}
				} else if (spot[0] < 0 || spot[0] > 45 || spot[1] > 60 || spot[1] < 0) {
					return true;
				}
			} else if (this.side == 2) {
				if (spot[0] < -47 || spot[0] > 47 || spot[1] > 0 || spot[1] < -114) {
					return true;
				}
			} else if (spot[0] < -47 || spot[0] > 47 || spot[1] > 114 || spot[1] < 0) {
				return true;
			}

			return false;
		}
	}

	final void settle(boolean out, boolean net, boolean noBounce) {
		this.game.showTarget = false;
		// Maps a points count to the called score, so 2 points shows 30.
		int[] scoreNames = new int[] { 0, 15, 30, 40, 45 };
		// server is whichever racer hit last, chosen by side.
		Racer server = this.side == 2 ? this.game.opponent : this.game.player;
		boolean wasServing = this.serving;
		int showScore = 1;
		// With no flag set the round ends through finishRound(true), and a player serve adds to
		// counts[4].
		if (!out && !net && !noBounce) {
			if (this.serving && this.side == 1) {
				this.game.counts[4]++;
			}

			this.game.finishRound(true);
		} else {
			if (this.side == 1) {
				this.game.counts[3]++;
			}

			// Out and net animations play only outside serves, and a serve taken before its bounce
			// plays animation 16.
			if (out) {
				if (!this.serving) {
					this.game.animateScore(6, null);
				}
			} else if (net) {
				if (!this.serving) {
					this.game.animateScore(8, null);
				}
			} else if (noBounce && this.serving) {
				this.game.animateScore(16, null);
			}

			// On a serve, no bounce ends the round. Otherwise the server gains a fault: the first
			// flips the server's facingRight and hides the score, and the second ends the round.
			if (wasServing) {
				if (noBounce) {
					this.game.finishRound(false);
				} else {
					server.serveCount++;
				}

				if (server.serveCount == 1) {
					server.facingRight = !server.facingRight;
					this.game.animateScore(9, null);
					showScore = 0;
					if (this.side == 1) {
						this.game.counts[1]++;
					}
				} else if (server.serveCount == 2) {
					this.game.finishRound(false);
					this.game.animateScore(10, null);
				}
			} else {
				this.game.finishRound(false);
			}
		}

		// 3 all plays animation 3, and 4 against 3 is an advantage. 4 all takes both back to 3. A
		// racer wins on reaching 5, or on reaching 4 two ahead, as from 3-2 to 4-2. winner is 1
		// for the player and -1 for the opponent.
		int winner = 0;
		if (this.game.player.points == 3 && this.game.opponent.points == 3) {
			this.game.animateScore(3, null);
			showScore = 0;
		} else if (this.game.player.points == 4 && this.game.opponent.points == 3) {
			if (this.game.isRightTurn) {
				this.game.animateScore(4, null);
			} else {
				this.game.animateScore(5, null);
			}

			// For a player lead, animation 14 plays when isRightTurn is false, and the opponent
			// branch below mirrors this.
			if (!this.game.isRightTurn) {
				this.game.animateScore(14, null);
			}

			this.game.checkMatchPoint((byte) 1);
			showScore = 0;
		} else if (this.game.opponent.points == 4 && this.game.player.points == 3) {
			if (this.game.isRightTurn) {
				this.game.animateScore(5, null);
			} else {
				this.game.animateScore(4, null);
			}

			if (this.game.isRightTurn) {
				this.game.animateScore(14, null);
			}

			this.game.checkMatchPoint((byte) -1);
			showScore = 0;
		} else if (this.game.opponent.points == 4 && this.game.player.points == 4) {
			this.game.opponent.removePoint();
			this.game.player.removePoint();
			this.game.animateScore(3, null);
			showScore = 0;
		} else if (this.game.opponent.points != 5 && (this.game.opponent.points != 4
				|| this.game.opponent.points - this.game.player.points <= 1)) {
			if (this.game.player.points != 5
					&& (this.game.player.points != 4 || this.game.player.points - this.game.opponent.points <= 1)) {
				// A racer at 3 against fewer than 3 also gets checkMatchPoint with its sign.
				if (this.game.player.points == 3 && this.game.opponent.points < 3) {
					if (!this.game.isRightTurn) {
						this.game.animateScore(14, null);
					}

					this.game.checkMatchPoint((byte) 1);
				} else if (this.game.opponent.points == 3 && this.game.player.points < 3) {
					if (this.game.isRightTurn) {
						this.game.animateScore(14, null);
					}

					this.game.checkMatchPoint((byte) -1);
				}
			} else {
				winner = 1;
				showScore = 0;
			}
		} else {
			winner = -1;
			showScore = 0;
		}

		if (showScore != 0) {
			// With isRightTurn true the player's score is listed first, otherwise the opponent's.
			if (this.game.isRightTurn) {
				this.game.animateScore(-1,
						new int[] { scoreNames[this.game.player.points], scoreNames[this.game.opponent.points] });
			} else {
				this.game.animateScore(-1,
						new int[] { scoreNames[this.game.opponent.points], scoreNames[this.game.player.points] });
			}
		}

		// applyMove gets 0 while the game goes on. reset then sets side 0, so update cannot settle
		// the same shot twice.
		this.game.applyMove((byte) winner);
		this.reset();
	}

	// Projects a court position to screen coordinates.
	static final int[] projectToScreen(int x, int y, int z) {
		int[] result = new int[2];
		// 330 squared plus 943 squared is about 1,000,000, so sin and cos form a rotation pair in
		// thousandths. depth is the rotated y and height, divided by a perspective term that grows
		// with y.
		long sin = 330L;
		long cos = 943L;
		long distance = 740579L;
		long depth = (y * sin + z * (1000000L - sin * sin) / cos) * distance / (distance + y * cos - z * sin);
		long eye = 33L;
		long near = 46L;
		long far = 52L;
		// x is scaled by a factor that falls linearly as depth rises, so the court narrows with
		// distance.
		long offset = near * eye * 1000L / (far - near);
		result[0] = Match.roundDiv(x * ((eye * 1000L - depth + offset) * near * 1000L / (offset + eye * 1000L)) / far, 3);
		result[1] = Match.roundDiv(depth, 3);
		return result;
	}

	final void update(boolean live) {
		int finished = 0;
		boolean net = false;
		boolean out = false;
		// 100 and 0 are both even, so the wrap gives two physics steps in a row once per cycle.
		if (++this.tick > 100) {
			this.tick = 0;
		}

		if (this.tick % 2 == 0) {
			// A ball resting on the ground gets no gravity, so it stays at height 0.
			if (this.fineZ != 0 || this.velZ != 0) {
				this.velZ += gravity * 100;
				this.fineZ += this.velZ;
			}

			// Reaching a side wall before any bounce is out, and with at most one bounce it ends
			// the rally. The ball rebounds at half speed, and any speed still pointing into the
			// wall is set to 0.
			if (this.fineX < -11000) {
				if (this.bounces <= 1) {
					finished = 1;
				}

				if (this.bounces < 1) {
					out = true;
				}

				this.velX = -this.velX;
				this.velX /= 2;
				if (this.velX <= 0) {
					this.velX = 0;
				}

				this.fineX = -11000;
			} else if (this.fineX > 11000) {
				if (this.bounces <= 1) {
					finished = 1;
				}

				if (this.bounces < 1) {
					out = true;
				}

				this.velX = -this.velX;
				this.velX /= 2;
				if (this.velX >= 0) {
					this.velX = 0;
				}

				this.fineX = 11000;
			} else {
				this.fineX += this.velX;
			}

			// crossing the net line
			if (Math.abs(this.fineY) < Math.abs(this.velY)) {
				// Only a ball still on its hitter's half is tested. It passes if the apex is at
				// least 9 and it is above height 2. Otherwise it stops at y 0 with velY set to 1
				// back toward the hitter, and x and z speed cut to a third. On the next step the
				// |velY| == 1 case lets that ball creep back instead of hitting the net again.
				if (this.side == 1 && this.fineY <= 0 || this.side == 2 && this.fineY >= 0) {
					if (this.apex >= 9 && this.posZ > 2 || Math.abs(this.velY) == 1) {
						this.fineY += this.velY;
					} else {
						if (live) {
							net = true;
							finished = 1;
						}

						this.fineY = 0;
						this.velY = -this.velY / Math.abs(this.velY);
						this.velZ /= 3;
						this.velX /= 3;
					}
				} else {
					this.fineY += this.velY;
				}
			} else if (this.fineY < -15000) {
				if (this.bounces <= 1) {
					finished = 1;
				}

				if (this.bounces < 1) {
					out = true;
				}

				this.velY = -this.velY;
				this.velY /= 2;
				if (this.velY <= 0) {
					this.velY = 0;
				}

				this.fineY = -15000;
			} else if (this.fineY > 15000) {
				if (this.bounces <= 1) {
					finished = 1;
				}

				if (this.bounces < 1) {
					out = true;
				}

				this.velY = -this.velY;
				this.velY /= 2;
				if (this.velY >= 0) {
					this.velY = 0;
				}

				this.fineY = 15000;
			} else {
				this.fineY += this.velY;
			}

			// Each ground touch counts a bounce, and a second bounce ends the rally. A speed of at
			// most one gravity step stops the ball; otherwise it rebounds at two thirds of its
			// vertical speed.
			if (this.fineZ <= 0) {
				if (++this.bounces > 1) {
					finished = 1;
				}

				this.game.showTarget = false;
				if (Math.abs(this.velZ) <= Math.abs(gravity * 100)) {
					this.fineZ = 0;
					this.velZ = 0;
				} else {
					// Only the first bounce records bounceSpot, moved back to ground level as in
					// landingPoint, and a spot that is out ends the rally.
					if (this.bounces == 1) {
						this.bounceSpot = new int[2];
						int backX = Math.abs(this.fineZ * this.velX / this.velZ);
						this.game.showTarget = false;
						this.game.needsRedraw = false;
						if (this.velX > 0) {
							this.bounceSpot[0] = Match.roundDiv(this.fineX - backX, 2);
						} else {
							this.bounceSpot[0] = Match.roundDiv(this.fineX + backX, 2);
						}

						int backY = Math.abs(this.fineZ * this.velY / this.velZ);
						if (this.velY > 0) {
							this.bounceSpot[1] = Match.roundDiv(this.fineY - backY, 2);
						} else {
							this.bounceSpot[1] = Match.roundDiv(this.fineY + backY, 2);
						}

						if (out = isOutOfBounds(this.bounceSpot)) {
							finished = 1;
						}

						if (this.serving && Math.abs(this.velY) > 10) {
							// Example: velY 2000 gives speed 3000 and a serveSpeed of 70 + 60 plus a
							// random term bounded by 6.
							int speed = this.velY * 3 / 2;
							if (Math.abs(speed) > 6000) {
								speed = 6000;
							}

							this.game.serveSpeed =
									70 + Math.abs(speed) * 2 / 100 + this.game.canvas.randomInt(Math.abs(speed) * 2 / 1000);
							this.game.needsRedraw = false;
						}
					}

					this.velZ = -1 * this.velZ;
					this.velZ = this.velZ * 2 / 3;
					this.fineZ = 0;
					// mode 1 slows x and y speed to 80 percent on each bounce, and mode 2 raises
					// them to 120 percent.
					if (this.game.mode == 1) {
						this.velX = this.velX * 80 / 100;
						this.velY = this.velY * 80 / 100;
					} else if (this.game.mode == 2) {
						this.velX = this.velX * 120 / 100;
						this.velY = this.velY * 120 / 100;
					}
				}
			}

			this.posX = Match.roundDiv(this.fineX, 2);
			this.posY = Match.roundDiv(this.fineY, 2);
			this.posZ = Match.roundDiv(this.fineZ, 2);
			this.stepX = Match.roundDiv(this.velX, 2);
			this.stepY = Match.roundDiv(this.velY, 2);
			this.stepZ = Match.roundDiv(this.velZ, 2);
			// The shadow is drawn at ground level, moved a third of the height toward lower y. The
			// ball's screen x comes from the ground point and its screen y from the raised one.
			int[] shadow = projectToScreen(this.posX, this.posY - this.posZ / 3, 0);
			this.shadowX = shadow[0];
			this.shadowY = shadow[1];
			this.ballX = projectToScreen(this.posX, this.posY, 0)[0];
			this.ballY = projectToScreen(this.posX, this.posY, this.posZ)[1];
		} else {
			// odd ticks draw the ball half a step ahead
			int midZ = this.posZ + this.stepZ / 2;
			int midX = this.posX + this.stepX / 2;
			int midY = this.posY + this.stepY / 2;
			int[] shadow = projectToScreen(midX, midY - midZ / 3, 0);
			this.shadowX = shadow[0];
			this.shadowY = shadow[1];
			this.ballX = projectToScreen(midX, midY, 0)[0];
			this.ballY = projectToScreen(midX, midY, midZ)[1];
		}

		// With live false, net contact is not flagged and nothing is settled. Side 0 after reset
		// also skips settle.
		if (finished != 0 && this.side != 0 && live) {
			this.settle(out, net, false);
		}
	}

	/**
	 * Starts a serve like hit but leaves playerHits and inFront alone. Its spread uses stats[0],
	 * stats[1] and servePower.
	 */
	final void launchServe(int startX, int startY, int startZ, Racer shooter, int[] target) {
		this.serving = true;
		this.game.playEffect();
		if (this.game.isPlayer(shooter)) {
			this.side = 1;
		} else {
			this.side = 2;
		}

		this.posX = startX;
		this.posY = startY;
		this.posZ = startZ;
		this.fineX = this.posX * 100;
		this.fineY = this.posY * 100;
		this.fineZ = this.posZ * 100;
		int spread = Match.roundDiv((10 - shooter.stats[0] + (10 - shooter.stats[1])) * shooter.servePower, 1);
		target[0] = this.game.canvas.randomInt(2) == 0 ? target[0] + spread : target[0] - spread;
		target[1] = this.game.canvas.randomInt(2) == 0 ? target[1] + spread : target[1] - spread;
		int shotApex = 19 - Match.roundDiv(shooter.servePower * shooter.stats[0], 1);
		// A serve at power 9 or more may fall to apex 8 and catch the net. The chance rises as
		// stats[1] drops and as the x distance from start to target moves away from 55. Example:
		// start x 10 and target x 40 add |30 - 55| = 25 to the threshold.
		if (shooter.servePower >= 9
				&& this.game.canvas.randomInt(100)
				<= 11 - shooter.stats[1] + Math.abs(Math.abs(target[0] - this.posX) - 55)) {
			shotApex = 8;
		}

		this.apex = shotApex;
		// Same fit as in hit: across y 0 at height shotApex, then down at the target's y.
		long[] coeffs = this.computeCoeffs(startY, startZ, 0L, shotApex, target[1], 0L);
		this.stepX = (target[0] - startX) * Math.abs((int) coeffs[0]) / Math.abs(target[1] - startY);
		this.velX = this.stepX / 100;
		this.velY = Match.roundDiv(coeffs[0], 2);
		this.velZ = Match.roundDiv(coeffs[1], 2);
		this.stepX /= 10000;
		this.stepY = Match.roundDiv(coeffs[0], 4);
		this.stepZ = Match.roundDiv(coeffs[1], 4);
		this.landing = this.landingPoint(this.velX, this.velY, this.velZ, this.fineX, this.fineY, this.fineZ);
		this.game.offsets = projectToScreen(this.landing[0], this.landing[1], 0);
		this.game.showTarget = true;
		shooter.wanderOffset = 0;
		this.bounces = 0;
		this.bounceSpot = null;
	}
}

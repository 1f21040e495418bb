/**
 * Models one game object whose movement, lifetime and drawing depend on its kind: 1 is the ship, 2
 * a trail piece the ship spawns, 30 to 51 objects passing it, and 100 to 102 background icons
 * scrolled by the owner's layer steps. Positions are fixed point scaled by 256 and become pixels
 * against the owner's camera in draw. init must run before reset, setAnimation or setAnimations,
 * since it creates the animator. Each tick updateMovement reads and changes shared state on the
 * owner and on GameCanvas.actors, whose slot 0 is the reference other kinds follow.
 */
final class Sprite {
	byte kind, def;
	boolean active;
	private boolean ready;
    int[] animations;

	int posX, posY, startX, expireTime;
	FrameAnimator animation;
	/**
	 * state holds values tested by equality or mask: 8192 with bit 1 for the damaging variant, 16
	 * for the scripted run in updateMovement, and 33554436 once the ship's timer has run out.
	 */
	int health, timer, speed, velocityX, velocityY, state;
	private int lastState, hoverY;
	short dragX, gravity, spriteWidth, spriteHeight, phase;
	boolean flipped, thrustPending, diving, moving;
	int powerLevel, specialActive;
	private final GameCanvas owner;

	Sprite(GameCanvas game) {
		this.owner = game;
	}

	final void setSpriteSize(int width, int height) {
		this.spriteWidth = (short) width;
		this.spriteHeight = (short) height;
	}

	final void setAnimations(int[] animations) {
		this.animations = animations;
		this.animation.start(animations[0], true, false);
		this.state = 0;
	}
	
	final void init() {
		animation = new FrameAnimator(this.owner);
		animation.reset();
	}

	/**
	 * Coordinates are scaled by 256 and health starts at 165000. Only kind 1 gets a size here;
	 * other kinds keep the slot's previous size unless the caller sets one, as the trail spawn
	 * does.
	 */
	final void reset(int kind, int slot, int x, int y) {
		this.phase = 0;
		this.kind = (byte) kind;
		this.state = 0;
		this.posX = x << 8;
		this.posY = y << 8;
		this.startX = posX;
		this.speed = 0;
		this.flipped = false;
		this.state = 0;
		this.timer = 6;
		this.expireTime = 0;
		this.velocityX = 0;
		this.speed = 0;
		this.velocityY = 0;
		this.gravity = 0;
		this.dragX = 0;
		this.active = true;
		this.ready = true;
		if (kind == 1) {
			setSpriteSize(35, 24);
		}
		this.moving = false;
		this.health = 165000;
	}

	final void setAnimation(int newFrameIndex, boolean setAnimLooping, int newState) {
		animation.start(newFrameIndex, setAnimLooping, false);
		this.state = newState;
	}

	final void draw() {
        if (!this.ready) {
            return;
        }
		// kinds 100-102 are drawn as single icons instead of animations
		if (this.kind >= 100 && this.kind <= 102) {
			byte level = this.owner.worldIndex;
			int iconId;
			// Kind 100 always uses icon 828 and kind 101 the current world's entry in stageIcons;
			// kind 102 reaches the return and is not drawn.
			if (this.kind == 100) {
				iconId = 828;
			} else {
				if (this.kind != 101) {
					return;
				}
				iconId = this.owner.stageIcons[level];
			}

            // Icons ignore the horizontal camera; y subtracts cameraY before the shift, then the
            // layer's own vertical offset.
            int x = this.posX >> 8;
            int y = this.posY - this.owner.cameraY >> 8;
            if (this.kind == 100) {
				y -= this.owner.skyShiftY;
			} else if (this.kind == 101) {
				y -= this.owner.layerShiftY;
			}

            this.owner.drawSprite(iconId, x, y);
		} else {
            // Both camera offsets are shifted separately, so posX 25600 with cameraX2 12800 draws
            // at x 50.
            this.animation.draw((this.posX >> 8) - (this.owner.cameraX2 >> 8), 0 + (this.posY >> 8) -
                    (this.owner.cameraY >> 8), this.flipped);
		}
	}

	final void takeDamage(int dmg) {
		// Damage applies only in phase 0 and never on level 16; health is clamped at 0.
		if (this.phase == 0 && this.owner.currentLevel != 16) {
			this.owner.healthFlash = -200;
			this.health -= dmg;
		}
		if (this.health < 0) {
			this.health = 0;
		}
	}
	
	/**
	 * Starts hover state 4096 around y, heading up or down at random at 5120; updateMovement keeps
	 * it within 2560 of y.
	 */
	final void startHover(boolean enabled, int y) {
		this.state = 4096;
		this.moving = true;
		this.gravity = 0;
		this.hoverY = y;
		if (this.owner.nextRandom() % 2 == 1) {
			this.velocityY = -5120;
		} else {
			this.velocityY = 5120;
		}
	}

	
	final void updateMovement(int deltaTicks)
    {
        if (animation.playing) {
            animation.update(deltaTicks, false);
        }
		if (this.kind == 1) {
			this.owner.trailAnimation.update(deltaTicks, false);

			if (this.state != 33554436) {
				// Spawns a trail piece only once trailTimer has run out and healthFlash is
				// non-zero or state is 16; 200 is then added, so a timer at -16 becomes 184. A
				// full board spawns nothing.
				if (this.owner.trailTimer > 0 || this.owner.healthFlash == 0 && this.state != 16) {
					if (this.owner.trailTimer > 0) {
						this.owner.trailTimer -= deltaTicks;
					}
				} else {
					// spawn a type 2 sprite at the ship's position
					this.owner.trailTimer += 200;
                    Board board = this.owner.board;
					int x = this.posX >> 8;
					int y = this.posY >> 8;
                    int index;
					if ((index = board.findFreeSlot(2)) >= 0) {
                        GameCanvas.actors[index].reset(2, index, x, y);
						GameCanvas.actors[index].gravity = 34;
						GameCanvas.actors[index].dragX = 225;
						GameCanvas.actors[index].setSpriteSize(0, 0);
                        GameCanvas.actors[index].animation.start(3491, true, false);
						GameCanvas.actors[index].timer = 1;
						GameCanvas.actors[index].velocityY = GameCanvas.actors[0].velocityY / 2;
						GameCanvas.actors[index].velocityX = GameCanvas.actors[0].velocityX / 2;
					}
				}

				if (this.state != 16) {
					this.owner.distanceTravelled = this.posX >> 14;
				}

				// Any non-zero phase turns gravity off; phase 1 plays animation 6 once and moves
				// to 2, so this runs on one tick only.
				if (this.phase != 0) {
					GameCanvas.actors[0].gravity = 0;
					if (this.phase == 1) {

                        this.setAnimation(this.animations[6],
								false, 0);
						this.phase = 2;
					}
                } else if ((this.state & 8192) == 8192){
					if ((this.state & 1) == 1) {
						this.takeDamage(deltaTicks * 10);
						if (this.lastState != this.state) {
							this.setAnimation(this.animations[8], true, this.state);
						}
					} else if (this.lastState != this.state) {
						this.setAnimation(this.animations[7], false,
								this.state);
					}

					this.gravity = 0;
					this.speed = 35;
					this.diving = false;
					this.thrustPending = false;
				} else {
					this.gravity = 25 + 9;
					this.speed = 70;
					// With posY under half of groundY the cap is a fixed 58880; lower down it is
					// the gap to the ground plus 12800, so 2560 above ground gives 15360.
					if (this.posY < this.owner.groundY >> 1) {
						this.owner.speedCap = 1024 * 45 + 12800;
					} else {
						this.owner.speedCap = this.owner.groundY - this.posY + 12800;
					}

                    boolean atLimit;
                    // Above the cap, and unless diving, velocityY is reduced by 180 per tick unit;
                    // it is also clamped to twice the cap.
                    if (this.velocityY <= this.owner.speedCap || this.diving) {
                        atLimit = true;
                    }
                    else {
                        atLimit = false;
                    }

					if (!atLimit) {
						this.velocityY -= deltaTicks * 180;
					}

					if (this.velocityY > this.owner.speedCap << 1) {
						this.velocityY = this.owner.speedCap << 1;
					}

                    // pick the frame and state matching the vertical velocity
					int frameSlot = 0;
					int newState = -1;
					// 10000 << 1 is 20000 and 5000 << 1 is 10000, so 15000 picks slot 1 and state
					// 4 and -25000 picks slot 4 and state 2; nothing restarts when the state
					// already matches, and state 16 survives the switch.
					if (this.velocityY > 10000 << 1) {
						if (this.state != 8) {
							frameSlot = 2;
							newState = 8;
                            this.setSpriteSize(40, 22);
						}
					} else if (this.velocityY > 5000 << 1) {
						if (this.state != 4) {
							frameSlot = 1;
							newState = 4;
                            this.setSpriteSize(40, 20);
						}
					} else if (this.velocityY < -10000 << 1) {
						if (this.state != 2) {
							frameSlot = 4;
							newState = 2;
							this.setSpriteSize(28, 30);
                        }
                    } else if (this.velocityY < -5000 << 1) {
						if (this.state != 1) {
							frameSlot = 3;
							newState = 1;
                            this.setSpriteSize(30, 24);
						}
					} else if (this.state != 0) {
						frameSlot = 0;
						newState = 0;
                        this.setSpriteSize(35, 24);
                    }

                    if (newState != -1) {
                        if (this.state == 16) {
                            newState = 16;
                        }

                        this.setAnimation(this.animations[frameSlot], true, newState);
                    }
                }
            }

            // State 16 runs a scripted move picked by achievement bits 1, 4, and 2 or 8, with
            // level 16 handled apart; each sets bit 16 once the ship leaves the screen, and with
            // none of them set timer drops to 0.
            if (this.state == 16) {
				if (this.owner.currentLevel == 16) {
					if ((this.owner.achievements & 1) == 1) {
						this.velocityY = -34;
						this.speed += 30;
						if (this.posX > this.owner.cameraX2
								+ (this.owner.screenWidth + 20 << 8)) {
							this.owner.achievements |= 1 << 4;
						}
					} else {
						this.velocityY += 7680;
						if (this.posY > this.owner.cameraY
								+ (this.owner.screenHeight << 8)) {
							this.owner.achievements |= 1 << 4;
						}
					}
				} else if ((this.owner.achievements & 4) == 4) {
					this.velocityY -= 7680;
					if (this.posY < this.owner.cameraY) {
						this.owner.achievements |= 1 << 4;
					}
                } else if ((this.owner.achievements & 2) == 2 || (this.owner.achievements & 8) == 8) {
					this.velocityY = -34;
					this.speed += 30;
					if (this.posX > this.owner.cameraX2 + (this.owner.screenWidth << 8)) {
						this.owner.achievements |= 1 << 4;
					}
				} else {
					this.timer = 0;
                }
			}

			if (this.state == 33554436) {
				if (this.owner.elapsedTime >= this.expireTime) {
					this.active = false;
					this.owner.achievements |= 1 << 4;
				}
            } else {
				// Going below groundY ends the ship except on level 16; zero health only sets
				// diving, which skips the braking above the speed cap.
				if (this.posY > this.owner.groundY) {
					if (this.owner.currentLevel != 16) {
						this.timer = 0;
					}
                }

				if (this.health <= 0) {
					this.diving = true;
                }
				// Runs once, as the state then stays 33554436: progress is reported, motion stops,
				// posY is clamped to groundY and the ship expires 3000 later.
				if (this.timer <= 0) {
					this.owner.updateProgress(false);
                    if (this.owner.currentLevel != 16) {
						this.animation.start(this.animations[5], true, false);
                    }

					this.state = 33554436;
					this.phase = 0;
					this.speed = 0;
					this.startX = this.posX;
					this.velocityY = 0;
					this.moving = false;

					if (this.posY > this.owner.groundY) {
						this.posY = this.owner.groundY;
					}

					this.expireTime = this.owner.elapsedTime + 3000;
				}
				this.lastState = this.state;
			}
        } else if (this.kind >= 30 && this.kind <= 51) {

            if (this.state == 256) {
				this.posX += this.speed * deltaTicks;
            } else if (this.state == 512 || this.state == 1024) {
				this.posX += this.speed * deltaTicks;

				// A 512 object falling 100 pixels behind actors[0] turns into 1024: speed becomes
				// -speed plus the reference speed, it drops 20 pixels and flips; a 1024 object
				// ends a screen width ahead.
				if (this.posX < GameCanvas.actors[0].posX - 25600 && this.state == 512) {
					this.state = 1024;
					this.speed = -this.speed + GameCanvas.actors[0].speed;
					this.posY += 5120;
					this.flipped = true;
				}

				if (this.posX > GameCanvas.actors[0].posX + (this.owner.screenWidth << 8)
						&& this.state == 1024) {
					this.timer = 0;
				}
            } else if (this.state == 4096) {
                // Bounces within 2560 of hoverY: moving down at distance 3000 turns to -5120, and
                // at 1000 keeps 5120.
                int distance = this.posY - this.hoverY;
                if (this.velocityY > 0) {
                    if (distance > 2560) {
                        this.velocityY = -5120;
                    } else {
                        this.velocityY = 5120;
                    }
                } else if (distance < -2560) {
                    this.velocityY = 5120;
                } else {
                    this.velocityY = -5120;
                }
            }

			// 150 pixels behind actors[0] ends the object unless a 512 or 1024 bit is set, and
			// expireTime equal to elapsedTime deactivates it in this same call.
			if (this.posX < GameCanvas.actors[0].posX - 38400 && (this.state & 1536) == 0) {
				this.timer = 0;
				this.expireTime = this.owner.elapsedTime;
			}

			if (this.timer > 0) {
				// On level 16, kind 49 below or kind 50 above actors[0] within 20 pixels
				// horizontally reports progress on every such tick.
				if (this.owner.currentLevel == 16) {
                    boolean flag = false;
					if (Math.abs(this.posX - GameCanvas.actors[0].posX) < 5120) {
						if (this.kind == 49) {
							if (this.posY > GameCanvas.actors[0].posY) {
								flag = true;
							}
						} else if (this.kind == 50) {
							if (this.posY < GameCanvas.actors[0].posY) {
								flag = true;
							}
						}

						if (flag) {
							this.owner.updateProgress(false);
						}
					}
				}
			} else {
				// Ended objects fall, or rise without positive gravity, until expireTime, then
				// leave the board's placed count.
				if (this.owner.elapsedTime >= this.expireTime) {
					this.owner.board.placedCount--;
					this.active = false;
				} else {
					if (this.gravity > 0) {
						this.velocityY += deltaTicks * 250;
					} else {
						this.velocityY -= deltaTicks * 250;
					}
				}
			}
		} else {
			if (this.kind >= 100 && this.kind <= 102) {
                int px = this.posX;
				if (this.kind == 100) {
					// Kind 100 moves by farLayerStep times 16 and kind 101 by midLayerStep times
					// 256; past -200 pixels they end.
					this.posX = px - (this.owner.farLayerStep << 4);
				} else if (this.kind == 101) {
					this.posX = px - (this.owner.midLayerStep << 8);
				}
				if (this.posX < -51200 + -1 * 0) {
					this.timer = 0;
				}
				if (this.timer <= 0) {
					this.active = false;
				}

			} else if (this.kind == 2) {
                // Trail pieces end when px << 8 is below screenWidth or once actors[0] has passed
                // phase 1.
                int px = this.posX;
                px -= this.owner.cameraX2;
				if (px << 8 < this.owner.screenWidth) {
                    this.timer = 0;
				}

                if (GameCanvas.actors[0].phase > 1) {
					this.timer = 0;
				}

				if (this.timer <= 0) {
					this.active = false;
				}
			}
		}
	}
}

final class Sprite {
	byte kind, def;
	boolean active;
	private boolean ready;
    int[] frames;

	int posX, posY, startX, expireTime;
	FrameAnimator animation;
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

	final void setFrames(int[] frames) {
		this.frames = frames;
		this.animation.start(frames[0], true, false);
		this.state = 0;
	}
	
	final void init() {
		animation = new FrameAnimator(this.owner);
		animation.reset();
	}

	final void reset(int style, int defIndex, int startX, int startY) {
		this.phase = 0;
		this.kind = (byte) style;
		this.state = 0;
		this.posX = startX << 8;
		this.posY = startY << 8;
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
		if (style == 1) {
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
			if (this.kind == 100) {
				iconId = 828;
			} else {
				if (this.kind != 101) {
					return;
				}
				iconId = this.owner.stageIcons[level];
			}

            int x = this.posX >> 8;
            int y = this.posY - this.owner.cameraY >> 8;
            if (this.kind == 100) {
				y -= this.owner.skyShiftY;
			} else if (this.kind == 101) {
				y -= this.owner.layerShiftY;
			}

            this.owner.drawSprite(iconId, x, y);
		} else {
            this.animation.draw((this.posX >> 8) - (this.owner.cameraX2 >> 8), 0 + (this.posY >> 8) -
                    (this.owner.cameraY >> 8), this.flipped);
		}
	}

	final void takeDamage(int dmg) {
		if (this.phase == 0 && this.owner.currentLevel != 16) {
			this.owner.healthFlash = -200;
			this.health -= dmg;
		}
		if (this.health < 0) {
			this.health = 0;
		}
	}
	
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
            int dt = deltaTicks;
            Sprite object = this;

			object.owner.sprites.update(dt, false);

			if (object.state != 33554436) {
				if (object.owner.demoTimer > 0 || object.owner.healthFlash == 0 && object.state != 16) {
					if (object.owner.demoTimer > 0) {
						object.owner.demoTimer -= dt;
					}
				} else {
					// spawn a type 2 sprite at the ship's position
					object.owner.demoTimer += 200;
                    Board board = object.owner.board;
					int x = object.posX >> 8;
					int y = object.posY >> 8;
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

				if (object.state != 16) {
					object.owner.distanceTravelled = object.posX >> 14;
				}

				if (object.phase != 0) {
					GameCanvas.actors[0].gravity = 0;
					if (object.phase == 1) {

                        object.setAnimation(object.frames[6],
								false, 0);
						object.phase = 2;
					}
                } else if ((object.state & 8192) == 8192){
					if ((object.state & 1) == 1) {
						object.takeDamage(dt * 10);
						if (object.lastState != object.state) {
							object.setAnimation(object.frames[8], true, object.state);
						}
					} else if (object.lastState != object.state) {
						object.setAnimation(object.frames[7], false,
								object.state);
					}

					object.gravity = 0;
					object.speed = 35;
					object.diving = false;
					object.thrustPending = false;
				} else {
					object.gravity = 25 + 9;
					object.speed = 70;
					if (object.posY < object.owner.groundY >> 1) {
						object.owner.speedCap = 1024 * 45 + 12800;
					} else {
						object.owner.speedCap = object.owner.groundY - object.posY + 12800;
					}

                    boolean atLimit;
                    if (object.velocityY <= object.owner.speedCap || object.diving) {
                        atLimit = true;
                    }
                    else {
                        atLimit = false;
                    }

					if (!atLimit) {
						object.velocityY -= dt * 180;
					}

					if (object.velocityY > object.owner.speedCap << 1) {
						object.velocityY = object.owner.speedCap << 1;
					}

                    // pick the frame and state matching the vertical velocity
					int frameSlot = 0;
					int newState = -1;
					if (object.velocityY > 10000 << 1) {
						if (object.state != 8) {
							frameSlot = 2;
							newState = 8;
                            object.setSpriteSize(40, 22);
						}
					} else if (object.velocityY > 5000 << 1) {
						if (object.state != 4) {
							frameSlot = 1;
							newState = 4;
                            object.setSpriteSize(40, 20);
						}
					} else if (object.velocityY < -10000 << 1) {
						if (object.state != 2) {
							frameSlot = 4;
							newState = 2;
							object.setSpriteSize(28, 30);
                        }
                    } else if (object.velocityY < -5000 << 1) {
						if (object.state != 1) {
							frameSlot = 3;
							newState = 1;
                            object.setSpriteSize(30, 24);
						}
					} else if (object.state != 0) {
						frameSlot = 0;
						newState = 0;
                        object.setSpriteSize(35, 24);
                    }

                    if (newState != -1) {
                        if (object.state == 16) {
                            newState = 16;
                        }

                        object.setAnimation(object.frames[frameSlot], true, newState);
                    }
                }
            }

            if (object.state == 16) {
				if (object.owner.currentLevel == 16) {
					if ((object.owner.achievements & 1) == 1) {
						object.velocityY = -34;
						object.speed += 30;
						if (object.posX > object.owner.cameraX2
								+ (object.owner.screenWidth + 20 << 8)) {
							object.owner.achievements |= 1 << 4;
						}
					} else {
						object.velocityY += 7680;
						if (object.posY > object.owner.cameraY
								+ (object.owner.screenHeight << 8)) {
							object.owner.achievements |= 1 << 4;
						}
					}
				} else if ((object.owner.achievements & 4) == 4) {
					object.velocityY -= 7680;
					if (object.posY < object.owner.cameraY) {
						object.owner.achievements |= 1 << 4;
					}
                } else if ((object.owner.achievements & 2) == 2 || (object.owner.achievements & 8) == 8) {
					object.velocityY = -34;
					object.speed += 30;
					if (object.posX > object.owner.cameraX2 + (object.owner.screenWidth << 8)) {
						object.owner.achievements |= 1 << 4;
					}
				} else {
					object.timer = 0;
                }
			}

			if (object.state == 33554436) {
				if (object.owner.elapsedTime >= object.expireTime) {
					object.active = false;
					object.owner.achievements |= 1 << 4;
				}
            } else {
				if (object.posY > object.owner.groundY) {
					if (object.owner.currentLevel != 16) {
						object.timer = 0;
					}
                }

				if (object.health <= 0) {
					object.diving = true;
                }
				if (object.timer <= 0) {
					object.owner.updateProgress(false);
                    if (object.owner.currentLevel != 16) {
						object.animation.start(object.frames[5], true, false);
                    }

					object.state = 33554436;
					object.phase = 0;
					object.speed = 0;
					object.startX = object.posX;
					object.velocityY = 0;
					object.moving = false;

					if (object.posY > object.owner.groundY) {
						object.posY = object.owner.groundY;
					}

					object.expireTime = object.owner.elapsedTime + 3000;
				}
				object.lastState = object.state;
			}
        } else if (this.kind >= 30 && this.kind <= 51) {

            if (this.state == 256) {
				this.posX += this.speed * deltaTicks;
            } else if (this.state == 512 || this.state == 1024) {
				this.posX += this.speed * deltaTicks;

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

			if (this.posX < GameCanvas.actors[0].posX - 38400 && (this.state & 1536) == 0) {
				this.timer = 0;
				this.expireTime = this.owner.elapsedTime;
			}

			if (this.timer > 0) {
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

/**
 * Steps a sprite animation through its frames and draws the current frame through the shared
 * GameCanvas. start looks up the frame list for an animation id. update adds scaled time and moves
 * at most one frame per call once the current frame's duration has passed. draw renders that
 * frame, mirrored or not. Resource records pack two 16-bit values into one int, and the high half
 * is read with >> 16. reset clears only playing and skipPart, so start must run before update
 * advances frames again.
 */
final class FrameAnimator {
    boolean playing;
    short frameList;
    byte currentFrame;
    private boolean looping;
    private boolean reverse;
    private short elapsed;
    private int speed;
    private byte skipPart;

    private final GameCanvas canvas;

    FrameAnimator(final GameCanvas canvas) {
        this.canvas = canvas;
    }

    final void reset() {
        this.playing = false;
        this.skipPart = -1;
    }

    final void draw(final int x, final int y, final boolean flip) {
        final int frameId = this.canvas.getShort(this.frameList, this.currentFrame);
        if (flip) {
            this.canvas.drawSpriteMirrored(frameId, x, y, this.skipPart);
        }
        else {
            this.canvas.drawSpriteParts(frameId, x, y, this.skipPart);
        }
    }

    final void start(final int animationId, final boolean looping, final boolean reverse) {
        this.frameList = (short) (this.canvas.resourceTable[animationId] >> 16);
        this.looping = looping;
        this.reverse = reverse;
        this.playing = true;
        // Speed is 16.16 fixed point: 65536 means 1.0, so update adds delta unchanged, while 32768
        // would turn a delta of 40 into 20.
        this.speed = 65536;
        this.elapsed = 0;
        this.currentFrame = 0;
        if (this.reverse) {
            // Reverse play starts on the last frame: a list whose header holds 6 in its high half
            // starts at index 5.
            this.currentFrame = (byte)((short) (this.canvas.resourceTable[this.frameList] >> 16) - 1);
        }
    }

    final void update(final int delta, final boolean flag) {
        if (this.playing) {
            final int frameTotal = (short) (this.canvas.resourceTable[this.frameList] >> 16);
            this.elapsed += delta * this.speed >> 16;
            if (this.playing) {
                final int frame = this.canvas.getShort(this.frameList, this.currentFrame);
                final int frameTime = this.canvas.resourceTable[frame];
                if (this.elapsed >= frameTime) {
                    this.elapsed -= frameTime;
                    // Caps the time carried into the next frame, so a long stall cannot push
                    // several later frames past on consecutive updates.
                    if (this.elapsed > 500) {
                        this.elapsed = 500;
                    }
                    if (this.reverse) {
                        --this.currentFrame;
                        if (this.currentFrame < 0) {
                            this.currentFrame = (byte)(frameTotal - 1);
                            if (!this.looping) {
                                this.currentFrame = 0;
                                this.playing = false;
                            }
                        }
                    }
                    else {
                        ++this.currentFrame;
                        if (this.currentFrame >= frameTotal) {
                            this.currentFrame = 0;
                            if (!this.looping) {
                                this.currentFrame = (byte)(frameTotal - 1);
                                this.playing = false;
                            }
                        }
                    }
                }
            }
        }
        else {
            this.elapsed = 0;
        }
    }
}

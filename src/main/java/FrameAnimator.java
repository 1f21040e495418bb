final class FrameAnimator {
    boolean playing;
    short frameCount;
    byte currentFrame;
    private boolean looping;
    private boolean pingPong;
    private short elapsed;
    private int speed;
    private byte transform;

    private final GameCanvas canvas;

    private FrameAnimator(final GameCanvas canvas) {
        this.canvas = canvas;
    }

    final void reset() {
        this.playing = false;
        this.transform = -1;
    }

    final void draw(final int x, final int y, final boolean flip) {
        final int frameId = this.canvas.getShort(this.frameCount, this.currentFrame);
        if (flip) {
            this.canvas.drawSpriteMirrored(frameId, x, y, this.transform);
        }
        else {
            this.canvas.drawSpriteParts(frameId, x, y, this.transform);
        }
    }

    final void start(final int imageIndex, final boolean looping, final boolean pingPong) {
        this.frameCount = (short) (this.canvas.resourceTable[imageIndex] >> 16);
        this.looping = looping;
        this.pingPong = pingPong;
        this.playing = true;
        this.speed = 65536;
        this.elapsed = 0;
        this.currentFrame = 0;
        if (this.pingPong) {
            this.currentFrame = (byte)((short) (this.canvas.resourceTable[this.frameCount] >> 16) - 1);
        }
    }

    final void update(final int delta, final boolean flag) {
        if (this.playing) {
            final int frameTotal = (short) (this.canvas.resourceTable[this.frameCount] >> 16);
            this.elapsed += delta * this.speed >> 16;
            if (this.playing) {
                final int frI = this.canvas.getShort(this.frameCount, this.currentFrame);
                final int frT = this.canvas.resourceTable[frI];
                if (this.elapsed >= frT) {
                    this.elapsed -= frT;
                    if (this.elapsed > 500) {
                        this.elapsed = 500;
                    }
                    if (this.pingPong) {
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

    FrameAnimator(final GameCanvas canvas, final Marker marker) {
        this(canvas);
    }
}

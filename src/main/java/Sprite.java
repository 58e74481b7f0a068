/**
 * Light weight representation of animation data
 * Animation data is kept in region defined per sequence and frames layed out
 * on the same base row. Each frame may have partial references to tiles from
 * global frame images
 */
public final class Sprite {

    /**
     * Offset in data of the current frame's duration entry.
     */
    private int dataOffset;
     /**
     * All sprite sequences of animation data
     */
    public short[] data;
    /**
     * Number of values stored per frame part
     */
    private static int stride = 3; // part, x offset, y offset
    /**
     * Current sequence: the id halved, which is the index of the frame count in data.
     */
    public int sequence;
    /**
     * Current frame within the sequence
     */
    public int frameIndex;
    /**
     * Time on current frame
     */
    public int elapsed;
    /**
     * Duration to display this frame
     */
    public int frameDuration;
    /**
     * number of frames in a sequence
     */
    public int frameCount;
    /**
     * Partial images per frame
     */
    public int partCount;
    /**
     * Set when a sequence is started
     */
    public boolean hasSequence;
    /**
     * Animation is running.
     */
    public boolean playing;
    /**
     * Forever repeat mode
     */
    public boolean loop;
    public boolean reverse;
    /**
     * Bounding box
     */
    public int minX, minY, maxX, maxY;

    /**
     * Create new sprite
     */
    public Sprite() {
        data = GameScreen2.animSequences;
        playing = false;
        hasSequence = false;
    }

    /**
     * Load this frame values into member variable
     */
    public void loadFrame() {
        // Layout from sequence: frame count, then per frame a duration, a part count and that many
        // (part, x, y) triples. The walk starts from frame 0 on every load.
        dataOffset = sequence + 1;
        // skip to the frame
        frameDuration = data[dataOffset + 0];
        partCount = data[dataOffset + 1];
        for (int i = 0; i < frameIndex; i++) {
            // jump to next frame's frameDuration, partCount
            dataOffset += data[dataOffset + 1] * stride + 2;
            frameDuration = data[dataOffset + 0];
            partCount = data[dataOffset + 1];
        }
    }

    /**
     * Animate sprite to the next frame of the sequence
     */
    public final void advance(int delta) {
        if (!playing) {
            return;
        }
        // A frame changes only on the call after elapsed exceeds its duration.
        if (elapsed > frameDuration) {
            if (reverse) {
                prevFrame();
            } else {
                nextFrame();
            }
        }
        elapsed += delta;
    }

    /**
     * Step forward to next frame
     */
    public final void nextFrame() {
        frameIndex++;
        if (frameIndex >= frameCount) {
            if (loop) {
                frameIndex = 0;
            } else {
                // Without loop, the last frame is held and playback stops.
                frameIndex = frameCount - 1;
                playing = false;
            }
        }
        elapsed = 0;
        loadFrame();
    }

    /**
     * Step backwards to previous frame
     */
    public final void prevFrame() {
        frameIndex--;
        if (frameIndex < 0) {
            if (loop) {
                frameIndex = frameCount - 1;
            } else {
                frameIndex = 0;
                playing = false;
            }
        }
        elapsed = 0;
        loadFrame();
    }

    /**
     * Switch to a new sequence identifier
     * Optionally start at 0
     */
    public final void play(int sequenceId, boolean restart, boolean doloop) {
        if (restart) {
            // Sequence ids are doubled data indices; >> 1 gives the index.
            sequence = sequenceId >> 1;
            frameCount = data[sequence];
            if (reverse) {
                frameIndex = frameCount - 1;
            } else {
                frameIndex = 0;
            }
            elapsed = 0;
        } else if ((sequence == sequenceId >> 1)) {
            if (frameIndex >= frameCount) {
                frameIndex = 0;
            } else if (frameIndex < 0) {
                frameIndex = frameCount - 1;
            }
        } else {
            sequence = sequenceId >> 1;
            frameCount = data[sequence];
            if (reverse) {
                frameIndex = frameCount - 1;
            } else {
                frameIndex = 0;
            }
            elapsed = 0;
        }

        hasSequence = true;
        // Playback always resumes and the frame is reloaded, even when the sequence is unchanged.
        playing = true;
        loop = doloop;
        loadFrame();
    }

    /**
     * Just draw this sprite at given location.
     */
    public final void paint(int x, int y, GameScreen2 di) {
        // Bounds are relative to x, y; with no parts they keep these sentinel values.
        minX = 99999;
        minY = 99999;
        maxX = -99999;
        maxY = -99999;
        for (int i = 0; i < partCount; i++) {
            // get part number and offset
            short partNum = data[dataOffset + 2 + (i * stride) + 0];
            short partX = data[dataOffset + 2 + (i * stride) + 1];
            short partY = data[dataOffset + 2 + (i * stride) + 2];
            di.drawFrame(partNum, x + partX, y + partY);
            int partWidth = di.getFrameWidth(partNum);
            int partHeight = di.getFrameHeight(partNum);
            int partRight = partX + partWidth;
            int partBottom = partY + partHeight;
            if (partX < minX) {
                minX = partX;
            }
            if (partRight > maxX) {
                maxX = partRight;
            }
            if (partY < minY) {
                minY = partY;
            }
            if (partBottom > maxY) {
                maxY = partBottom;
            }
        }
    }
}

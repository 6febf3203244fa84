/*
 * Builds and paints one frame's display list. Each call gathers the live sprites and the ten tween
 * slots into one array and updates every entry. Invisible entries are deactivated and type-2
 * entries are drawn at once. The rest are insertion-sorted into sorted, which is painted in list
 * order, so later entries cover earlier ones. The arrays are reused across frames and only grown;
 * clearAll drops them together with the sprites.
 */
import javax.microedition.lcdui.Graphics;

public abstract class DrawableSprite {
    public short type = 0;
    /**
     * Per-frame scratch list; it is grown when the sprite count outgrows it and never shrunk.
     */
    private static DrawableSprite[] objects;
    /**
     * Draw list left by the last drawAll; only the first sortedCount entries belong to it.
     */
    static DrawableSprite[] sorted; 
    static int sortedCount; 
    private static int listLength; 

    abstract void update(int clipX, int clipY);

    abstract void deactivate();

    abstract void paint(Graphics g, int clipX, int clipY);

    abstract void drawDirect(Graphics g, int clipX, int clipY);

    abstract int getDepth();

    abstract boolean isVisible();

    abstract boolean isFloating();

    public static void drawAll(Graphics g, int clipX, int clipY) {
        // The ten extra places hold the Tween.tweens copy appended after the live sprites.
        int capacity = PlayerCharacter.spriteCount + 10;
        if (objects == null || objects.length < capacity) {
            objects = null;
            objects = new DrawableSprite[capacity];
            sorted = new DrawableSprite[capacity];
        }
        listLength = capacity;
        int liveCount = PlayerCharacter.spriteCount;
        System.arraycopy(Sprite.spriteList, 0, objects, 0, liveCount);
        System.arraycopy(Tween.tweens, 0, objects, liveCount, 10);
        sortedCount = 0;
        for (int i = 0; i < listLength; i++) {
            DrawableSprite entry;
            // Type-5 entries are skipped entirely: they are not updated, drawn or deactivated.
            if ((entry = objects[i]) != null && entry.type != 5) {
                entry.update(clipX, clipY);
                if (entry.isVisible()) {
                    if (entry.type != 2) {
                        // find the insertion point that keeps sorted in draw order
                        int idx;
                        // The resulting order is type 3 first (newest at the front), then the rest
                        // by ascending depth, then type 1 (newest first). Example: with depths
                        // [10, 20], a new non-floating entry of depth 20 lands at index 2, after
                        // the equal one; a floating one lands at index 1, before it.
                        for ( idx = 0; idx < sortedCount; idx++) {
                            int goesAfter;   
                            if (entry.type == 3) { 
                                goesAfter = sorted[idx].type == 3 ? 0L < 0L ? 1
                                        : 0
                                        : 0;
                            } else if (sorted[idx].type == 3) {  
                                goesAfter = 1;
                            } else if (sorted[idx].type != 1) {  
                                if (entry.type == 1) { 
                                    goesAfter = 1;
                                } else if (entry.isFloating()) { 
                                    goesAfter = sorted[idx].getDepth() < entry
                                            .getDepth() ? 1 : 0;
                                } else if (sorted[idx].getDepth() <= entry
                                        .getDepth()) {
                                    goesAfter = 1;
                                } else {
                                    goesAfter = 0;
                                }
                            } else { 
                                goesAfter = 0;
                            }
                            if (goesAfter == 0) {
                                break;
                            }
                        }
                        // Shifts the tail one place right; capacity covers this because at most
                        // every copied entry is inserted.
                        System.arraycopy(sorted, idx, sorted, idx + 1, sortedCount
                                - idx);
                        sorted[idx] = entry;
                        sortedCount++;
                    } else {
                        // Type-2 entries bypass sorting, so everything painted from sorted below
                        // appears over them.
                        entry.drawDirect(g, clipX, clipY);
                    }
                } else {
                    entry.deactivate();
                }
            }
        }
        GameCanvas.clearFsFlags();
        // Sorted entries are painted only after every entry has been updated, between clearing the
        // canvas flags and Sprite.endFrame.
        for (int i = 0; i < sortedCount; i++) {
            sorted[i].paint(g, clipX, clipY);
        }
        Sprite.endFrame();
    }

    public static void clearAll() {
        Sprite.clearSprites();
        // Nulling both arrays makes the next drawAll allocate fresh ones.
        objects = null;
        sorted = null;
    }
}

/*
 * Shared constants for colors, soft-key codes (matching the -6/-7 checks against
 * RpgCanvas.pendingKey) and the 176x208 screen size used by TileMap's drawing.
 */
package unnamed;

public interface UiConstants {

    // === 颜色常量 ===
    int colorBlue      = 3952255;
    int colorCream     = 16494867;
    int colorBrown     = 4274466;
    int colorHighlight = 15448511;
    int colorShadow    = 8161164;
    int colorFrame     = 12169125;
    int colorPanel     = 10608633;
    int colorDarkGreen = 7297864;

    // === 软键码 ===
    int keyLeftSoft  = -6;            // 左软键
    int keyRightSoft = -7;            // 右软键

    // === 屏幕尺寸 ===
    int screenWidth  = 176;
    int screenHeight = 208;

    boolean flagDisabled = false;
}

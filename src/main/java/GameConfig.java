/**
 * Holds a single static flag, returnToMenu, which starts false.
 */
final class GameConfig {
    static boolean returnToMenu;
}

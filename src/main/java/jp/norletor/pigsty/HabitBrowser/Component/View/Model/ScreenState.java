/*
 * Mutable holder for the screen's orientation, fullscreen, keyboard and inversion flags and its
 * usable width and height, all starting false or zero.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.Model;

public class ScreenState {
    // 横or縦
    public boolean isPortrait = false;
    public boolean isLandscape = false;
    // フルスクリーンモード
    public boolean isFullscreen = false;
    public boolean isShowKeyboard = false;
    // 回転モード
    public boolean isInverted = false;
    // 表示可能領域
    public int enableWidth = 0;
    public int enableHeight = 0;
}
